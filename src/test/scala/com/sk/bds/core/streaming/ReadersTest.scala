/*
 * Checks each reader type in one flow: TCP through a LineServer, Kafka through the broker from
 * Servers, Flume through an RPC client, and an unknown reader. Every branch parses CSV into its
 * own table and prints JSON rows. The last test also checks what a flow without monitoring or
 * thriftServerPort leaves out.
 */
package com.sk.bds.core.streaming

import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import com.sk.bds.core.streaming.Harness._
import org.apache.flume.api.{RpcClient, RpcClientFactory}
import org.apache.flume.event.EventBuilder
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

import scala.collection.JavaConverters._
import scala.util.Try

object ReadersTest {
  val input = new LineServer(19101)

  @BeforeAll def startFlow(): Unit = {
    // Evaluating the lazy val starts ZooKeeper and the broker before the Kafka receivers connect.
    Servers.kafka
    start(flow(Seq(
      branch("tcp", tcp(19101), csv("t", "\"id:int\",\"name\""), stdout),
      branch("kafka", comp("READER", "KAFKA", s""""zkQuorum":"${Servers.zkQuorum}","group":"g1","topics":"events","numThread":2,"numReceiver":2"""),
        csv("k", "\"kid:int\",\"kname\""), stdout),
      branch("flume", comp("READER", "FLUME", """"host":"127.0.0.1","port":19102"""), csv("f", "\"fid:int\",\"fname\""), stdout),
      branch("unknown", comp("READER", "NOPE", "")))))
  }

  @AfterAll def stopFlow(): Unit = stop()
}

class ReadersTest {
  import ReadersTest._

  @Test def tcpLinesAreParsedAndPrintedAsJson(): Unit = {
    input.send("1,alpha", "2,beta")
    awaitPrinted("""{"id":1,"name":"alpha"}""", """{"id":2,"name":"beta"}""")
  }

  /**
   * Six records spread over the two-partition topic must each print exactly once although two
   * receivers share group g1. The 3 s sleep gives any duplicate time to print before counting.
   */
  @Test def kafkaMessagesArriveOnceWithTwoReceivers(): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", Servers.brokers)
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    val producer = new KafkaProducer[String, String](props)
    (1 to 6).foreach(i => producer.send(new ProducerRecord("events", "k" + i, s"$i,m$i")))
    producer.close()
    (1 to 6).foreach(i => awaitPrinted(s"""{"kid":$i,"kname":"m$i"}"""))
    Thread.sleep(3000)
    (1 to 6).foreach(i => assertEquals(1, count(s"""{"kid":$i,"kname":"m$i"}""")))
  }

  @Test def flumeEventsArriveAsRows(): Unit = {
    var client: RpcClient = null
    // Retries until the flow's Flume receiver listens on 19102; client is assigned only when the
    // factory call succeeds.
    await("the Flume receiver")(Try(client = RpcClientFactory.getDefaultInstance("127.0.0.1", 19102)).isSuccess)
    client.appendBatch(Seq("7,seven", "8,eight").map(EventBuilder.withBody(_, UTF_8)).asJava)
    client.close()
    awaitPrinted("""{"fid":7,"fname":"seven"}""", """{"fid":8,"fname":"eight"}""")
  }

  @Test def unknownReaderIsReportedAndFlowRuns(): Unit = assertTrue(output.contains("Unknown Reader"))

  /**
   * With monitoring off no monitoring table is registered, and with no thriftServerPort a
   * connection to 10000 is refused.
   */
  @Test def withoutMonitoringNoViewAndWithoutPortNoThriftServer(): Unit = {
    input.send("3,gamma")
    awaitPrinted("""{"id":3,"name":"gamma"}""")
    assertFalse(SparkSession.active.catalog.tableExists("monitoring"))
    assertThrows(classOf[java.net.ConnectException], () => new Socket("127.0.0.1", 10000))
  }
}
