/*
 * Immutable writer settings in which both the table name and the integer window may be absent.
 */
package com.sk.bds.core.streaming.config.writer

case class SparkSqlProperties(table: Option[String], window: Option[Int])
