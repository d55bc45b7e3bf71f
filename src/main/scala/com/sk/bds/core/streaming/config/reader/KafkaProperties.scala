/*
 * Immutable value of three strings plus two integer settings, either of which may be None.
 */
package com.sk.bds.core.streaming.config.reader

case class KafkaProperties(zkQuorum: String, group: String, topics: String, numThread: Option[Int], numReceiver: Option[Int])
