/*
 * Immutable case class holding an array of condition strings and an array of target branch names.
 */
package com.sk.bds.core.streaming.config.fork

case class DevideProperties(
                           conditions: Array[String],
                           targetBranches: Array[String]
                           )
