/*
 * Runs one flow for the whole test class. It reads TCP lines on port 19131, parses them as CSV
 * into id and name, and fans them out to a Spark SQL view, two Kafka topics, two Redis writers, an
 * HDFS directory, a PostgreSQL table and a user-defined mapper. The companion object clears Redis
 * and the table, then starts the flow once before all tests and stops it after them. Every test
 * therefore sees rows 7,alpha and 8,beta and may send more. Each test hands await a condition that
 * re-reads its sink, since rows land in later batches.
 */
package com.sk.bds.core.streaming

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import java.time.Duration
import java.util.{Collections, Properties}

import com.sk.bds.core.streaming.Harness._
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

object WritersTest {
  val input = new LineServer(19131)
  val hdfsDir: String = Files.createTempDirectory("hdfs-writer").toString + "/out"
  val mapperLog: String = file("")
  val jdbcUrl = "jdbc:postgresql://127.0.0.1:5432/streaming"
  lazy val redis = new Jedis("127.0.0.1", 6379)
  def writer(subType: String, props: String): String = comp("WRITER", subType, props)

  @BeforeAll def startFlow(): Unit = {
    // Evaluated only for its effect, so the Kafka server is in place before the Kafka writers use
    // Servers.brokers.
    Servers.kafka
    // Flushing Redis and dropping wrows keeps keys and rows from earlier runs out of the checks,
    // which expect ids 7 and 8 first.
    redis.flushDB()
    val db = DriverManager.getConnection(jdbcUrl, "streaming", "streaming")
    db.createStatement.execute("DROP TABLE IF EXISTS wrows")
    db.close()
    start(flow(Seq(branch("w", tcp(19131), csv("wt", "\"id:int\",\"name\""),
      writer("SPARKSQL", """"table":"latest","window":3000"""),
      writer("KAFKA", s""""topic":"outjson","brokerList":"${Servers.brokers}""""),
      writer("KAFKA", s""""topic":"outcsv","brokerList":"${Servers.brokers}","format":"csv""""),
      writer("REDIS", """"host":"127.0.0.1","port":6379,"keyColumns":["id","name"]"""),
      writer("REDIS", """"host":"127.0.0.1","port":6379"""),
      writer("HDFS", s""""path":"$hdfsDir""""),
      writer("JDBC", s""""url":"$jdbcUrl","driver":"org.postgresql.Driver","user":"streaming","password":"streaming","table":"wrows""""),
      writer("USER-DEFINED", s""""jarPath":"$mapperJar","className":"Mapper","args":["k","W-","$mapperLog"]""")))))
    input.send("7,alpha", "8,beta")
    // Tests begin only once the flow prints that batching has started.
    awaitPrinted("[Batch] Started")
  }

  @AfterAll def stopFlow(): Unit = stop()
}

class WritersTest {
  import WritersTest._

  @Test def sparkSqlViewHoldsTheLatestRows(): Unit = {
    input.send("9,gamma")
    // Querying the view throws until it exists, so a failure counts as no rows.
    await("the view")(Try(sql("select * from latest")).getOrElse(Nil).contains("9,gamma"))
  }

  @Test def kafkaRecordsAsJsonAndCsv(): Unit = {
    for ((topic, record) <- Seq("outjson" -> """{"id":7,"name":"alpha"}""", "outcsv" -> "7,alpha")) {
      val props = new Properties()
      props.put("bootstrap.servers", Servers.brokers)
      props.put("group.id", "reader")
      // With no committed offsets for group reader, earliest makes the consumer read records
      // written before it subscribed.
      props.put("auto.offset.reset", "earliest")
      props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
      props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
      val consumer = new KafkaConsumer[String, String](props)
      consumer.subscribe(Collections.singletonList(topic))
      var seen = Seq[String]()
      // Values are gathered across polls, since a single poll may return none of the records yet.
      await(record)({ seen ++= consumer.poll(Duration.ofMillis(500)).asScala.map(_.value); seen.contains(record) })
      consumer.close()
    }
  }

  @Test def redisKeysFromKeyColumnsOrWriteTime(): Unit = {
    await("redis keys")(redis.get("7:alpha") == "7,alpha")
    assertEquals("8,beta", redis.get("8:beta"))
    // The Redis writer without keyColumns makes keys of thirteen digits, a colon and a number;
    // this pattern separates them from the id:name keys.
    def generated = redis.keys("*").asScala.filter(_.matches("\\d{13}:\\d+")).map(redis.get)
    await("generated keys")(generated.contains("7,alpha") && generated.contains("8,beta"))
  }

  @Test def hdfsWriterAppendsCsvPartFilesPerBatch(): Unit = {
    // listFiles gives null while the directory does not exist yet, which Option turns into no
    // lines.
    def lines = Option(new File(hdfsDir).listFiles).toSeq.flatten.filter(_.getName.startsWith("part-"))
      .flatMap(f => Source.fromFile(f).getLines.toList)
    await("the first batch's file")(lines.contains("7,alpha"))
    input.send("10,delta")
    await("the next batch's file")(lines.contains("10,delta"))
    // Row 7 must still be present after the next batch, so each batch adds a part file rather than
    // replacing earlier ones.
    assertTrue(lines.contains("7,alpha"))
  }

  @Test def jdbcRowsAppendedToTable(): Unit = {
    // Only the first two rows by id are compared, because other tests send rows 9 and 10, which
    // may also reach the table.
    await("the rows")(jdbcRows(jdbcUrl + "?user=streaming&password=streaming", "SELECT id, name FROM wrows ORDER BY id")
      .take(2) == Seq("7,alpha", "8,beta"))
  }

  @Test def userDefinedWriterGetsEveryRowOnce(): Unit = {
    def logged = Files.readAllLines(Paths.get(mapperLog)).asScala
    await("the mapper log")(logged.contains("""{"id":8,"name":"beta"}"""))
    // The pause lets later batches run, so a row handed to the mapper twice would show as a second
    // log line.
    Thread.sleep(2500)
    assertEquals(1, logged.count(_ == """{"id":7,"name":"alpha"}"""))
  }
}
