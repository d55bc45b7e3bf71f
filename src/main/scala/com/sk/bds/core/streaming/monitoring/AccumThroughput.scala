/*
 * Spark accumulator that sums Long counts per string key across tasks; merge feeds the other
 * accumulator's entries through the same add.
 */
package com.sk.bds.core.streaming.monitoring

import scala.collection.mutable

class AccumThroughput extends org.apache.spark.util.AccumulatorV2[(String, Long),mutable.HashMap[String, Long]]{

  private val _map:mutable.HashMap[String,Long] = mutable.HashMap()

  override def reset(): Unit = {
    _map.clear()
  }

  // adds the value to the running total of its key
  override def add(v: (String, Long)): Unit = {
    val (k1,v1) = v
    // A key already present gets the sum, so ("a",5) then ("a",3) leaves a->8; a new key is stored
    // as given.
    _map += (_map.find(_._1 == k1).map{case(k2,v2) => k2->(v1+v2)}
      .getOrElse(v)
      )
  }

  override def merge(other: org.apache.spark.util.AccumulatorV2[(String, Long), mutable.HashMap[String, Long]]): Unit = {
    other.value.foreach(add(_))
  }

  override def copy(): org.apache.spark.util.AccumulatorV2[(String, Long), mutable.HashMap[String, Long]] = {
    val newAcc = new AccumThroughput()
    // The copy fills a map of its own.
    _map.foreach(newAcc.add(_))
    newAcc
  }

  override def isZero: Boolean = _map.isEmpty

  override def value: mutable.HashMap[String, Long] = _map

}
