/*
 * Holds target column names and string values as two plain string arrays.
 */
package com.sk.bds.core.streaming.config.filter

case class StringContainProperties(targetColumns:Array[String],
                                   values:Array[String])
