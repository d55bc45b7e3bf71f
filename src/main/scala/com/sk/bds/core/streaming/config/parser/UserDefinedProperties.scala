/*
 * Immutable settings record holding a jar path, class name, optional argument array and raw JValue
 * columns; the generated equals compares that Array by reference, not by contents.
 */
package com.sk.bds.core.streaming.config.parser

import org.json4s.JValue

case class UserDefinedProperties(
                                  tableName: String,
                                  jarPath: String,
                                  className: String,
                                  args: Option[Array[String]],
                                  columns: JValue
                                )
