/*
 * Carries JDBC writer settings: url and driver are required, while credentials and table are
 * optional.
 */
package com.sk.bds.core.streaming.config.writer

case class JdbcProperties(
                           url: String,
                           driver: String,
                           user: Option[String],
                           password: Option[String],
                           table: Option[String]
                         )
