/*
 * Immutable value holding a Redis host, an integer port and a key pattern string.
 */
package com.sk.bds.core.streaming.config.meta

case class RedisProperties(host: String, port: Int, keyPattern: String)
