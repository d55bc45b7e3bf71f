/*
 * Minimal settings record: a table name plus columns as a raw JValue.
 */
package com.sk.bds.core.streaming.config.parser

import org.json4s.JValue

case class JsonProperties(
                           tableName: String,
                           columns: JValue
                         )
