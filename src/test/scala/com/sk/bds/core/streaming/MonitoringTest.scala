/*
 * Starts a flow with monitoring on, a flowId and a Thrift server port. It checks the monitoring
 * table from the Spark session and checks both that table and the SPARKSQL writer's view over Hive
 * JDBC. The writer has a 5000 ms window and stands before a SUBSTRING filter. query gives no rows
 * while the server cannot be reached, so the tests poll it.
 */
package com.sk.bds.core.streaming

import java.util.concurrent.ConcurrentLinkedQueue

import com.sk.bds.core.streaming.Harness._
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.scheduler.{StreamingListener, StreamingListenerBatchCompleted}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}


object MonitoringTest {
  val input = new LineServer(19171)

  // The SPARKSQL writer stands before a filter that adds a column, and must still write only "id".
  @BeforeAll def startFlow(): Unit = start(flow(Seq(branch("m", tcp(19171), csv("mt", "\"id:int\""),
    comp("WRITER", "SPARKSQL", """"table":"mview","window":5000"""),
    comp("FILTER", "SUBSTRING", """"targetColumns":["id"],"beginIndex":[0],"endIndex":[1],"newColumns":["d"]"""), stdout)),
    extra = """"flowId":"f1","monitoring":true,"thriftServerPort":10016"""))

  @AfterAll def stopFlow(): Unit = stop()

  def query(q: String): Seq[String] = jdbcRows("jdbc:hive2://127.0.0.1:10016", q)
}

class MonitoringTest {
  import MonitoringTest._

  /**
   * The listener only sees batches that complete after it is added. The batch holding 1 and 2 must
   * show a flow row with null branch and component plus parser, filter and writer rows, each with
   * throughput 2.
   */
  @Test def monitoringViewHasFlowComponentAndWriterRows(): Unit = {
    val views = new ConcurrentLinkedQueue[DataFrame]()
    StreamingContext.getActive.get.addStreamingListener(new StreamingListener {
      override def onBatchCompleted(batch: StreamingListenerBatchCompleted): Unit =
        views.add(SparkSession.active.table("monitoring").select("branch_id", "component_id", "throughput"))
    })
    input.send("1", "2")
    // Each view is collected once, as it comes off the queue.
    await("a view of the batch of two")(Iterator.continually(views.poll()).takeWhile(_ != null)
      .map(_.collect().map(_.mkString(","))).exists(v => Seq("null,null,2", "m,1_PARSER,2", "m,3_FILTER,2", "m,4_WRITER,2").forall(v.contains)))
  }

  @Test def thriftServerAnswersMonitoringAndWriterViews(): Unit = {
    // The flow-level row, the one with null branch_id, carries flowId f1.
    await("the monitoring view over JDBC")(query("select workflow_id from monitoring where branch_id is null") == Seq("f1"))
    input.send("3")
    await("the writer's view over JDBC")(query("select id from mview").contains("3"))
  }
}
