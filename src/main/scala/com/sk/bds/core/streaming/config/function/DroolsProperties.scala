/*
 * Settings record with a rule file path, optional source branches, entry points, table name and
 * new column name; because the fields are arrays, case-class equality compares array references,
 * not their contents.
 */
package com.sk.bds.core.streaming.config.function

case class DroolsProperties(
                        ruleFilePath: String,
                        sourceBranches: Option[Array[String]],
                        entryPoints: Array[String],
                        tableName: String,
                        newColumn: String
                      )
