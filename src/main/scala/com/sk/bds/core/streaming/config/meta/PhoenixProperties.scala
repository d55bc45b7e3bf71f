/*
 * Immutable value pairing a zkUrl string with a target table name.
 */
package com.sk.bds.core.streaming.config.meta

case class PhoenixProperties(zkUrl: String, dbTable: String)
