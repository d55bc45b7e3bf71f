/*
 * Top-level flow settings: optional id, interval, optional Thrift server port, a monitoring flag,
 * branches and metadata tables.
 */
package com.sk.bds.core.streaming.config

case class Flow(flowId:Option[String],
                interval:Int,
                thriftServerPort:Option[Int],
                monitoring:Boolean,
                branches:List[Branch],
                metaTables:List[MetaTable]
                 )
