/*
 * Split filter settings: the column to split, its delimiter, and output columns as raw JSON.
 */
package com.sk.bds.core.streaming.config.filter

import org.json4s.JValue

case class SplitProperties(targetColumn: String,
                           delimiter: String,
                           newColumns: JValue)
