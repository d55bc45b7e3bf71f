/*
 * Stand-in for KafkaUtils.createStream of spark-streaming-kafka-0-8, which is not served for
 * Scala 2.12. It finds the brokers through ZooKeeper at zkQuorum (/brokers/ids) and receives with
 * kafka-clients' consumer in the given group, numThread consumers per topic; each call is its own
 * receiver. A new group starts at the earliest offset.
 */
package org.apache.spark.streaming.kafka

import java.time.Duration
import java.util.{Collections, Properties}

import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.spark.storage.StorageLevel
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.ReceiverInputDStream
import org.apache.spark.streaming.receiver.Receiver
import org.json4s.{DefaultFormats, _}
import org.json4s.jackson.JsonMethods.parse

import scala.collection.JavaConverters._

object KafkaUtils {
  def createStream(ssc: StreamingContext, zkQuorum: String, groupId: String, topics: Map[String, Int],
                   storageLevel: StorageLevel = StorageLevel.MEMORY_AND_DISK_SER_2): ReceiverInputDStream[(String, String)] =
    ssc.receiverStream(new KafkaReceiver(zkQuorum, groupId, topics, storageLevel))

  /** host:port of every broker registered under /brokers/ids, joined by commas. */
  def brokers(zkQuorum: String): String = {
    implicit val formats = DefaultFormats
    val zk = CuratorFrameworkFactory.newClient(zkQuorum, new ExponentialBackoffRetry(500, 3))
    zk.start()
    try {
      zk.getChildren.forPath("/brokers/ids").asScala.map { id =>
        val endpoint = (parse(new String(zk.getData.forPath("/brokers/ids/" + id), "UTF-8")) \ "endpoints")(0).extract[String]
        endpoint.substring(endpoint.indexOf("://") + 3)
      }.mkString(",")
    } finally zk.close()
  }
}

class KafkaReceiver(zkQuorum: String, groupId: String, topics: Map[String, Int], level: StorageLevel)
  extends Receiver[(String, String)](level) {

  def onStart(): Unit = {
    val servers = KafkaUtils.brokers(zkQuorum)
    for ((topic, threads) <- topics; _ <- 1 to threads) {
      val thread = new Thread("kafka-receiver-" + topic) { override def run(): Unit = consume(servers, topic) }
      thread.setDaemon(true)
      thread.start()
    }
  }

  private def consume(servers: String, topic: String): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", servers)
    props.put("group.id", groupId)
    props.put("auto.offset.reset", "earliest")
    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    val consumer = new KafkaConsumer[String, String](props)
    try {
      consumer.subscribe(Collections.singletonList(topic))
      while (!isStopped) consumer.poll(Duration.ofMillis(200)).asScala.foreach(r => store((r.key, r.value)))
    } catch {
      case e: Exception => if (!isStopped) restart("Kafka consumer failed", e)
    } finally consumer.close()
  }

  // The consumer threads end when isStopped turns true.
  def onStop(): Unit = {}
}
