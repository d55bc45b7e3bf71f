/*
 * Spark accumulator holding one Long per string key, where each add overwrites that key's value,
 * so in merge the other accumulator's entries win.
 */
package com.sk.bds.core.streaming.monitoring

import scala.collection.mutable

class AccumTime extends org.apache.spark.util.AccumulatorV2[(String, Long),mutable.HashMap[String, Long]]{

  private val _map:mutable.HashMap[String,Long] = mutable.HashMap()

  override def reset(): Unit = {
    _map.clear()
  }

  // keeps only the latest value of each key
  override def add(v: (String, Long)): Unit = {
    val (k1,v1) = v
    // The old value v2 is dropped: ("t",10) then ("t",4) leaves t->4, neither the larger nor the
    // sum.
    _map += (_map.find(_._1 == k1).map{case(k2,v2) => k2->(v1)}
      .getOrElse(v)
      )
  }

  override def merge(other: org.apache.spark.util.AccumulatorV2[(String, Long), mutable.HashMap[String, Long]]): Unit = {
    other.value.foreach(add(_))
  }

  override def copy(): org.apache.spark.util.AccumulatorV2[(String, Long), mutable.HashMap[String, Long]] = {
    val newAcc = new AccumTime()
    _map.foreach(newAcc.add(_))
    newAcc
  }

  override def isZero: Boolean = _map.isEmpty

  override def value: mutable.HashMap[String, Long] = _map
}
