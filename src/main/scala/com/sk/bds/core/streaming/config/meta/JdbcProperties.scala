/*
 * Immutable value holding a JDBC driver, URL and table, where user and password may each be
 * absent.
 */
package com.sk.bds.core.streaming.config.meta

case class JdbcProperties(driver: String, url: String, dbTable: String, user: Option[String], password: Option[String])
