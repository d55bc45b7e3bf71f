/*
 * Holds substring settings: target column names, begin and end index arrays, and untyped JSON for
 * newColumns.
 */
package com.sk.bds.core.streaming.config.filter

import org.json4s.JValue

case class SubstringProperties(targetColumns:Array[String],
                               beginIndex:Array[Int],
                               endIndex:Array[Int],
                               newColumns:JValue)
