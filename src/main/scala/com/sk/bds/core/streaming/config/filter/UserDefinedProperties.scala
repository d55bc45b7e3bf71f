/*
 * Holds a jar path and class name, plus optional string arguments and optional untyped JSON
 * columns.
 */
package com.sk.bds.core.streaming.config.filter

import org.json4s.JValue

case class UserDefinedProperties(jarPath:String,
                                 className:String,
                                 args:Option[Array[String]],
                                 columns:Option[JValue])
