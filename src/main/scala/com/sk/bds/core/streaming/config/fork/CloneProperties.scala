/*
 * Carries target branch names; case-class equality compares this Array by reference.
 */
package com.sk.bds.core.streaming.config.fork

case class CloneProperties(val targetBranches: Array[String])
