/*
 * Immutable writer settings: host, port and optional key column names; equality compares that
 * array by reference.
 */
package com.sk.bds.core.streaming.config.writer

case class RedisProperties(host: String, port: Int, keyColumns: Option[Array[String]])
