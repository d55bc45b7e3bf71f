/*
 * Immutable settings record holding a table name, a delimiter, optional integer indices and
 * columns as an unparsed json4s JValue tree.
 */
package com.sk.bds.core.streaming.config.parser

import org.json4s.JValue

case class CsvProperties(
                          tableName: String,
                          delimiter: String,
                          indices: Option[Array[Int]],
                          columns: JValue
                        )
