/*
 * Immutable settings naming a jar path and class, with optional string args compared by reference.
 */
package com.sk.bds.core.streaming.config.writer

case class UserDefinedProperties(jarPath: String, className: String, args: Option[Array[String]])
