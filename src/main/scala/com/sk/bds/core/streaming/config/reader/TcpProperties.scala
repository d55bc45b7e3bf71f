/*
 * Immutable host-and-port pair, shaped like FlumeProperties but a separate type that never equals
 * it.
 */
package com.sk.bds.core.streaming.config.reader

case class TcpProperties(host: String, port: Int)
