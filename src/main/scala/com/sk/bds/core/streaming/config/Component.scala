/*
 * One component's optional id, subtype and group, plus raw JSON properties for later typed
 * extraction.
 */
package com.sk.bds.core.streaming.config

import org.json4s.JValue

case class Component(componentId:Option[String],
                     subType:String,
                     group:String,
                     properties: JValue
                      )
