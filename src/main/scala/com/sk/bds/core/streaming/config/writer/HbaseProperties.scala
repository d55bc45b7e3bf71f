/*
 * Holds HBase writer connection settings: ZooKeeper quorum, client port and znode parent.
 */
package com.sk.bds.core.streaming.config.writer

/**
 * Only the connection fields are required; table, key columns, column families and the Phoenix
 * flag are Options, where None marks them absent.
 */
case class HbaseProperties(
                            zkQuorum: String,
                            clientPort: Int,
                            znodeParent: String,
                            table: Option[String],
                            keyColumns: Option[Array[String]],
                            colFamily: Option[Array[String]],
                            usePhoenix: Option[Boolean]
                          )
