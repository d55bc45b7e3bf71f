/*
 * Immutable record of a meta entry's id, type and table name, with its other settings kept as raw
 * JSON.
 */
package com.sk.bds.core.streaming.config

import org.json4s.JValue

case class MetaTable(
                      metaId: String,
                      metaType: String,
                      metaTable: String,
                      properties: JValue
                    )
