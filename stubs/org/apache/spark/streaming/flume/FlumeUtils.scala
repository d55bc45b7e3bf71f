/*
 * Stand-in for FlumeUtils.createStream and SparkFlumeEvent of spark-streaming-flume, which is not
 * served for Scala 2.12. The receiver serves Flume's Avro source protocol (flume-ng-sdk's
 * AvroSourceProtocol over Avro's Netty server) on host:port, as an Avro sink sends to it.
 */
package org.apache.spark.streaming.flume

import java.net.InetSocketAddress

import org.apache.avro.ipc.netty.NettyServer
import org.apache.avro.ipc.specific.SpecificResponder
import org.apache.flume.source.avro.{AvroFlumeEvent, AvroSourceProtocol, Status}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.ReceiverInputDStream
import org.apache.spark.streaming.receiver.Receiver

import scala.collection.JavaConverters._

/**
 * Plain Serializable holding the event, whereas Spark's SparkFlumeEvent is Externalizable and
 * writes the event's body and headers itself.
 */
class SparkFlumeEvent extends Serializable {
  var event: AvroFlumeEvent = new AvroFlumeEvent()
}

object FlumeUtils {
  def createStream(ssc: StreamingContext, hostname: String, port: Int,
                   storageLevel: StorageLevel = StorageLevel.MEMORY_AND_DISK_SER_2): ReceiverInputDStream[SparkFlumeEvent] =
    ssc.receiverStream(new FlumeReceiver(hostname, port, storageLevel))
}

class FlumeReceiver(host: String, port: Int, level: StorageLevel) extends Receiver[SparkFlumeEvent](level) {
  @transient private var server: NettyServer = _

  def onStart(): Unit = {
    val protocol = new AvroSourceProtocol {
      override def append(event: AvroFlumeEvent): Status = appendBatch(java.util.Collections.singletonList(event))
      override def appendBatch(events: java.util.List[AvroFlumeEvent]): Status = {
        store(events.asScala.map { e => val s = new SparkFlumeEvent; s.event = e; s }.iterator)
        Status.OK
      }
    }
    server = new NettyServer(new SpecificResponder(classOf[AvroSourceProtocol], protocol), new InetSocketAddress(host, port))
    server.start()
  }

  def onStop(): Unit = if (server != null) server.close()
}
