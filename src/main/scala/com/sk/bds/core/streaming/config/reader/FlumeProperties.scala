/*
 * Immutable value pairing a host string with an integer port, compared by field values.
 */
package com.sk.bds.core.streaming.config.reader

case class FlumeProperties(host: String, port: Int)
