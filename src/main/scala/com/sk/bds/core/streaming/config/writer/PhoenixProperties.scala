/*
 * Immutable writer settings: a required zkUrl string and an optional table name.
 */
package com.sk.bds.core.streaming.config.writer

case class PhoenixProperties(zkUrl: String, table: Option[String])
