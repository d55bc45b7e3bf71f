/*
 * Key-value filter settings naming a source column, optional key and value delimiters, and output
 * columns kept as raw JSON.
 */
package com.sk.bds.core.streaming.config.filter

import org.json4s.JValue

case class KeyValueProperties(targetColumn: String,
                              keyDelimiters: Option[Array[String]],
                              valueDelimiter: Option[String],
                              newColumns: JValue)
