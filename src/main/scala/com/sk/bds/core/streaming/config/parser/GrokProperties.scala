/*
 * Immutable settings record holding a table name, a pattern file path, pattern strings and columns
 * as a raw json4s JValue.
 */
package com.sk.bds.core.streaming.config.parser

import org.json4s.JValue

case class GrokProperties(
                           tableName: String,
                           patternPath: String,
                           patterns: Array[String],
                           columns: JValue
                         )
