/*
 * Grok filter settings: pattern file path, list of patterns, the source column, and output columns
 * left as raw JSON.
 */
package com.sk.bds.core.streaming.config.filter

import org.json4s.JValue

case class GrokProperties(patternPath: String,
                          patterns: Array[String],
                          targetColumn: String,
                          newColumns: JValue)
