/*
 * Kafka writer settings; broker list is required, and config stays unparsed JSON.
 */
package com.sk.bds.core.streaming.config.writer

import org.json4s.JValue

case class KafkaProperties(topic: Option[String], brokerList: String, format: Option[String], config: Option[JValue])
