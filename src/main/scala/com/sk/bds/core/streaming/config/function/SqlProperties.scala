/*
 * Settings record with SQL text, an optional window and source branches, a table name, and columns
 * kept as a raw json4s JValue.
 */
package com.sk.bds.core.streaming.config.function

import org.json4s.JValue

case class SqlProperties(
  sql: String,
  window: Option[Int],
  sourceBranches: Option[Array[String]],
  tableName: String,
  columns: JValue
)
