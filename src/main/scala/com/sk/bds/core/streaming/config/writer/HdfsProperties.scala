/*
 * Carries one path string as a case-class value, with no validation.
 */
package com.sk.bds.core.streaming.config.writer

case class HdfsProperties(val path: String)
