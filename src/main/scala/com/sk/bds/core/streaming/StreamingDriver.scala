/*
 * Builds a Spark Streaming job from a flow definition given as the first argument and runs it
 * until the streaming context stops. It creates the Spark, streaming and Hive-enabled SQL
 * contexts, can start a Thrift server, and loads meta tables. It then walks each branch's
 * components in order and appends raw streams, row streams and schemas to arrays. The dstreams and
 * schemas entries for one branch share an index, and branchMap maps branch ids to that index. A
 * listener logs batch events and, after each batch, publishes monitoring rows to a temp view and
 * reloads changed rules.
 */
package com.sk.bds.core.streaming

import java.util.Date

import scala.collection.mutable.HashMap
import org.apache.spark.sql.types.{StructType, StructField, StringType, LongType}
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.hive.thriftserver._
import org.apache.spark.sql.Row
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.scheduler._
import org.json4s.DefaultFormats
import com.sk.bds.core.streaming.config._
import com.sk.bds.core.streaming.schema.{RowHandler, Schema}
import com.sk.bds.core.streaming.component.{Parser, Reader, Writer, Filter, Fork, Meta}
import com.sk.bds.core.streaming.drools.RuleManager
import com.sk.bds.core.streaming.udc.UserDefineMapper
import com.sk.bds.core.streaming.util.{FileLoader, ColumnParser}
import com.sk.bds.core.streaming.config.function._
import com.sk.bds.core.streaming.monitoring.{AccumTime, AccumThroughput}

/**
 * Spark Streaming Main Driver Class
 */
object StreamingDriver {
  def main(args : Array[String]) {
    implicit val formats = DefaultFormats

    /**
     *  Get Flow Definition
     *  Definition can be one of JSON format
     *    - json string
     *    - base64 string which prefix with ^
     *    - file path which saved the json format
     */
    var flow:Flow = null
    // The first character picks the parser: "{" means inline JSON, and "^" marks base64, which is
    // stripped before decoding. Anything else is treated as a file path. An empty args array
    // throws here.
    if (args(0).startsWith("{")) {                // raw json format
      flow = FlowDefinitionParser.fromJson(args(0))
    }
    else if (args(0).startsWith("^")) {          // base64
      flow = FlowDefinitionParser.fromBase64(args(0).substring(1))
    }
    else {
      flow = FlowDefinitionParser.fromPath(args(0))
    }

    val monitoring = flow.monitoring
    // flowId may be null; it becomes the workflow_id of every monitoring row.
    val flowId = flow.flowId.getOrElse(null)
    // Port 0 means no Thrift server is started, but the value is still passed on as the Hive port
    // setting.
    val thriftServerPort = flow.thriftServerPort.getOrElse(0)

    /**
     * Create Spark Configuration
     */
    val conf = new SparkConf()
    conf.set("spark.driver.allowMultipleContexts", "true")
    conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    conf.set("spark.sql.hive.thriftServer.singleSession", "true")
    // Registering these classes lets Kryo write them with compact ids instead of full class names.
    conf.registerKryoClasses(Array(
      classOf[UserDefineMapper], classOf[Schema], classOf[Writer], classOf[Parser],
      classOf[Meta], classOf[Fork], classOf[Reader], classOf[Filter]
    ))

    /**
      * Create Spark Context
      */
    val sparkContext = new SparkContext(conf)

    /**
      * Create Streaming Context and Spark Session
      */
    val streamingContext = new StreamingContext(sparkContext, Milliseconds(flow.interval))
    // getOrCreate reuses the SparkContext created above, so the session and the streaming context
    // share one context.
    val sparkSession = SparkSession.builder
      .appName("Spark SQL")
      .enableHiveSupport()
      .config("hive.server2.thrift.port", thriftServerPort.toString)
      .getOrCreate()
    // The singleSession setting above lets JDBC clients see this session's temp views, such as
    // "monitoring".
    if (thriftServerPort != 0) HiveThriftServer2.startWithContext(sparkSession.sqlContext)

    /**
      * Create Monitoring Utility
      */
    val accumThroughput = new AccumThroughput
    // All three accumulators are keyed by "branchId:componentId". They are registered before any
    // component can add to them inside tasks.
    val accumStartTime = new AccumTime
    val accumEndTime = new AccumTime
    sparkContext.register(accumThroughput)
    sparkContext.register(accumStartTime)
    sparkContext.register(accumEndTime)
    // These are written only by the listener callbacks, which run on the driver.
    var batchStartTime:Long = 0
    var batchEndTime:Long = 0
    // Formats epoch milliseconds as a 17-digit stamp, year through milliseconds.
    val formatter = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS")
    // Each EVENT function appends its RuleManager here, and the listener walks the list after
    // every batch.
    var rmList: Array[RuleManager] = Array()

    val driverHost = sparkContext.getConf.get("spark.driver.host")

    /**
      * Create Stream MetaData Meta Tables
      */
    val metaTables = flow.metaTables
    val meta = new Meta(sparkContext, sparkSession)
    // Meta tables are loaded before any stream is defined.
    metaTables.foreach { metaTable =>
      meta.loadTable(metaTable.metaTable, metaTable.metaType, metaTable.properties)
    }

    /**
      * Create Streaming Listener
      */
    streamingContext.addStreamingListener(new StreamingListener() {
      // The receiver callbacks only log, each after calling the default implementation.
      override def onReceiverStarted(receiverStarted: StreamingListenerReceiverStarted): Unit = {
        super.onReceiverStarted(receiverStarted)
        println("[Receiver] Started: " + receiverStarted.receiverInfo)
      }
      override def onReceiverError(receiverError: StreamingListenerReceiverError): Unit = {
        super.onReceiverError(receiverError)
        println("[Receiver] Error: " + receiverError.receiverInfo.lastError)
        println("[Receiver] Error: " + receiverError.receiverInfo.lastErrorMessage)
      }
      override def onReceiverStopped(receiverStopped: StreamingListenerReceiverStopped): Unit = {
        super.onReceiverStopped(receiverStopped)
        println("[Receiver] Stopped: " + receiverStopped.receiverInfo.lastError)
        println("[Receiver] Stopped: " + receiverStopped.receiverInfo.lastErrorMessage)
      }
      override def onBatchSubmitted(batchSubmitted: StreamingListenerBatchSubmitted): Unit = {
        super.onBatchSubmitted(batchSubmitted)
        // batchTime is the scheduled time of the batch, not the moment processing began.
        val batchTime = batchSubmitted.batchInfo.batchTime.milliseconds
        println("[Batch] Submitted: " + formatter.format(batchTime))
      }
      override def onBatchStarted(batchStarted: StreamingListenerBatchStarted): Unit = {
        super.onBatchStarted(batchStarted)
        // Because this is the scheduled batch time, total_duration also includes scheduling delay.
        // For example, batchTime 1000 and processingEndTime 1750 give a total_duration of 750.
        batchStartTime = batchStarted.batchInfo.batchTime.milliseconds
        println("[Batch] Started: " + formatter.format(batchStartTime))
      }
      override def onBatchCompleted(batchCompleted: StreamingListenerBatchCompleted): Unit = {
        super.onBatchCompleted(batchCompleted)
        // processingEndTime is an Option, and .get expects it to be set once the batch has
        // completed.
        batchEndTime = batchCompleted.batchInfo.processingEndTime.get
        val total_delay = batchCompleted.batchInfo.totalDelay
        val process_delay = batchCompleted.batchInfo.processingDelay
        val input_records = batchCompleted.batchInfo.numRecords
        val total_duration = batchEndTime - batchStartTime

        if (monitoring) {
          println("[Batch] Completed: " + formatter.format(batchEndTime))
          println("Input Records: " + input_records)
          println("Total delay: " + total_delay)
          println("Process delay: " + process_delay)

          var monList: Seq[Row] = Seq()
          // The first row describes the whole batch, so its branch and component columns are null.
          monList = monList :+ Row(flowId, null, null, batchStartTime, batchEndTime, total_duration, input_records)

          /**
            * Calculate Throughput of Component
            */
          accumThroughput.value.map { s =>
            // A key such as "b1:0_PARSER" splits into branch "b1" and component "0_PARSER". The
            // same key looks up that component's start and end times.
            val key = s._1.split(":")
            val first_exe = accumStartTime.value(s._1)
            val last_exe =  accumEndTime.value(s._1)
            val duration =  last_exe - first_exe
            monList = monList :+ Row(flowId, key(0), key(1), first_exe, last_exe, duration, s._2)
          }
          // Only the throughput counts are cleared each batch; the start and end accumulators are
          // not reset here.
          accumThroughput.reset

          val monRdd = sparkContext.parallelize(monList)
          val monSchema = StructType(
            StructField("workflow_id", StringType, false) ::
              StructField("branch_id", StringType, true) ::
              StructField("component_id", StringType, true)  ::
              StructField("start_time", LongType, true)  ::
              StructField("end_time", LongType, true)  ::
              StructField("duration", LongType, true)  ::
              StructField("throughput", LongType, true) :: Nil
          )

          val monDF = sparkSession.createDataFrame(monRdd, monSchema)
          // Replacing the view means queries against "monitoring" see only the most recently
          // completed batch.
          monDF.createOrReplaceTempView("monitoring")
        }

        /**
          *  Update Rule
          */
        rmList.foreach { rm =>
          // When a manager reports a changed rule, its DRL is reloaded from the stored path and
          // the rule session is rebuilt.
          val is_update = rm.checkRuleUpdate
          println("[Rule] Check Updated Rule: " + is_update)
          if (is_update) {
            val drl = FileLoader.load(rm.getRuleFilePath)
            rm.reloadRuleSession(drl)
          }
        }
      }
    })

    // dstreams_raw holds reader outputs in creation order. dstreams and schemas are parallel
    // arrays indexed by branch_idx.
    var dstreams_raw: Array[DStream[String]] = Array()
    var dstreams: Array[DStream[Row]] = Array()
    var schemas: Array[Schema] = Array()
    // branchFork and branchDecision are filled by Fork components. When a later branch starts, the
    // Int is read as the index of the stream to fork from and the String as a filter condition.
    var branchMap = HashMap[String, Int]()
    var branchFork = HashMap[String, Int]()
    var branchDecision = HashMap[String, String]()

    // Starts at -1 so the first branch that gets an index gets 0.
    var branch_idx = -1
    flow.branches.foreach { branch =>
      val branchId = branch.branchId

      // A branch named in branchFork begins from an earlier branch's stream instead of a reader.
      // Its FORK must therefore appear in a branch processed earlier.
      if (branchFork.contains(branchId)) { // create schema and stream data with new branch
        val branchSeq = branchFork(branchId)

        if (branchDecision.contains(branchId)) {
          val condition = branchDecision(branchId)
          // Rows are typed with the parent's schema, filtered by the condition as a SQL expression
          // string (for example "age > 30"), and turned back into an RDD.
          dstreams = dstreams :+ dstreams(branchSeq).transform { x =>
            val df = sparkSession.createDataFrame(x, schemas(branchSeq).getSchema)
            df.filter(condition).rdd
          }

          println("  |-  [Decision] Schema forked: " + schemas(branchSeq).getColNames
            + " (" +  schemas(branchSeq).getColTypes + ")")
        } else {
          // A plain fork reuses the parent's DStream object itself.
          dstreams = dstreams :+ dstreams(branchSeq)

          println("  |-  [Branch] Schema forked: " + schemas(branchSeq).getColNames
            + " (" + schemas(branchSeq).getColTypes + ")")
        }

        branch_idx += 1
        branchMap += (branchId -> branch_idx)

        // The schema is copied so that later changes in this branch leave the parent's schema
        // unchanged.
        val new_schema = new Schema
        new_schema.setSchema(schemas(branchSeq))
        schemas = schemas :+ new_schema
      }

      branch.components.zipWithIndex.foreach { case(component, idx) =>

        // Without an id, the second component of group "PARSER" becomes "1_PARSER".
        val componentId = component.componentId.getOrElse(idx + "_" + component.group)
        var monitoringKey: String = null
        // monitoringKey stays null when monitoring is off, and every timing and throughput update
        // below checks it first.
        if (monitoring) monitoringKey = branchId + ":" + componentId

        component.group.toUpperCase() match {
          case "READER" => {
            val reader = new Reader(streamingContext)
            // Only the raw stream is added here; the dstreams entry for the new index is appended
            // by the PARSER that follows.
            dstreams_raw = dstreams_raw :+ reader.createStream(component.subType, component.properties)

            branch_idx += 1
            branchMap += (branchId -> branch_idx)
          }
          case "PARSER" => {
            val parser = new Parser(sparkSession, monitoringKey, accumThroughput, accumStartTime, accumEndTime)
            // The raw stream of this branch's READER is the last one added; forked and multi-source
            // branches before it add none.
            dstreams = dstreams :+ parser.parseStream(component.subType, component.properties, dstreams_raw.last)

            val new_schema = new Schema
            new_schema.setSchema(parser.getSchema)
            println("[Table] " + new_schema.getTableName)
            println("  |-  [Parser] Schema created: " + new_schema.getColNames
              + " (" + new_schema.getColTypes + ")")
            schemas = schemas :+ new_schema
          }
          case "FILTER" => {
            // Filter receives the whole schemas array and the current index, and its result
            // replaces this branch's stream in place.
            val filter = new Filter(sparkSession, schemas, monitoringKey, accumThroughput, accumStartTime, accumEndTime)
            dstreams(branch_idx) = filter.filterStream(component.subType, component.properties, branch_idx, dstreams(branch_idx))
          }
          case "FORK" => {
            val fork = new Fork(branchFork, branchDecision)
            // No stream is created now; Fork only records entries in the shared maps, which take
            // effect when a matching branch starts.
            fork.forkStream(component.subType, component.properties, branch_idx)
          }
          case "WRITER" => {
            val writer = new Writer(sparkSession, flow.interval, monitoringKey, accumThroughput, accumStartTime, accumEndTime)
            // The writer gets a copy of the schema as it stands here, so later filters and functions
            // in this branch do not change the columns it writes.
            val schema = new Schema
            schema.setSchema(schemas(branch_idx))
            // Writers count their rows in a second pass; the cache keeps upstream components from
            // counting theirs twice.
            if (monitoring) dstreams(branch_idx).cache()
            writer.writeStream(component.subType, component.properties, schema, dstreams(branch_idx))

            println("  |-  [Writer] Write column: " + schemas(branch_idx).getColNames
              + " (" + schemas(branch_idx).getColTypes + ")")
          }
          case "FUNCTION" => {
            component.subType.toUpperCase() match {
              case "EVENT" => {

                // Extraction uses the json4s formats declared at the top of main.
                val props = component.properties.extract[DroolsProperties]
                val ruleFilePath = props.ruleFilePath
                // With no sourceBranches, the rule runs over the current branch alone.
                val sourceBranches = props.sourceBranches.getOrElse(Array(branchId))
                val entryPoints = props.entryPoints
                val tableName = props.tableName
                val newColumn = props.newColumn

                val drl = FileLoader.load(ruleFilePath)
                val rm = new RuleManager()
                if (drl != null) {
                  var unionStream: DStream[Row] = null

                  // Each source's rows are tagged with its table name and registered under the
                  // entry point at the same position. entryPoints therefore needs at least as many
                  // items as sourceBranches.
                  sourceBranches.zipWithIndex.foreach { case (branch, idx) =>
                    val branchSeq = branchMap(branch)
                    val objectName = schemas(branchSeq).getTableName

                    rm.addStreamInfo(
                      objectName,
                      entryPoints(idx),
                      schemas(branchSeq).getColNames,
                      schemas(branchSeq).getColTypes
                    )

                    val tagDstream = dstreams(branchSeq).transform { record =>
                      RowHandler.addObject(record, objectName)
                    }

                    // The first tagged stream starts the union and each later one is added to it.
                    if (idx == 0) {
                      unionStream = tagDstream
                    }
                    else {
                      unionStream = unionStream.union(tagDstream)
                    }
                  }

                  rm.createRuleSession(drl, newColumn)
                  rm.setRuleFilePath(ruleFilePath)

                  // This function runs on the driver each batch. collect() brings every row to the
                  // driver, and the rules fire after each inserted fact.
                  val eventStream = unionStream.transform { rdd =>
                    if (monitoringKey != null) accumStartTime.add((monitoringKey, System.currentTimeMillis))

                    rdd.collect().foreach { record =>
                      // The fact is keyed by the row's string form and its first column, which
                      // must be a string.
                      rm.insertFactMap(record.toString(), record.getString(0))
                      rm.fireAllRules()
                    }

                    val result = rm.getEventResults
                    // Results are cleared after being read, so the next batch starts with no
                    // events.
                    rm.deleteEventResults

                    var rows = Array[Row]()
                    if (result.length > 0) {
                      println("  |-  [Rule] Date: " + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()))
                      result.foreach { r => rows = rows :+ Row(r) }
                    }

                    if (monitoringKey != null) {
                      accumEndTime.add((monitoringKey, System.currentTimeMillis))
                      accumThroughput.add((monitoringKey, result.length))
                    }

                    // Event rows from a batch go into a single partition.
                    sparkContext.parallelize(rows, 1)
                  }

                  val new_schema = new Schema
                  new_schema.setTableName(tableName)
                  // The event stream carries one string column named by newColumn.
                  new_schema.createSchema(Array(newColumn), Array("string"))
                  println("  |-  [Rule] Event Schema created: " + new_schema.getColNames
                    + " (" + new_schema.getColTypes + ")")

                  // With several sources, the events become a new indexed branch; with one, they
                  // replace the current branch's stream and schema in place.
                  if (sourceBranches.length > 1) {
                    dstreams = dstreams :+ eventStream
                    schemas = schemas :+ new_schema

                    branch_idx += 1
                    branchMap += (branchId -> branch_idx)
                  } else {
                    dstreams(branch_idx) = eventStream
                    schemas(branch_idx).setSchema(new_schema)
                  }
                }

                // The manager is added to the list the listener checks after each batch.
                rmList = rmList :+ rm
              }
              case "SQL" => {

                val props = component.properties.extract[SqlProperties]
                val sql = props.sql
                val tableName = props.tableName
                // The columns definition is parsed into matching name and type arrays.
                val c = ColumnParser.getColumnNames(props.columns)
                val t = ColumnParser.getColumnTypes(props.columns)
                // The window is in milliseconds and defaults to the batch interval; Spark requires
                // window lengths to be multiples of the batch interval.
                val w:Int = props.window.getOrElse(flow.interval)
                // An empty list makes the SQL run over the current branch's stream only.
                val sourceBranches = props.sourceBranches.getOrElse(Array[String]())

                var unionStream: DStream[(String, Row)] = null
                // Each row is paired with its table name so it can be separated again after the
                // union.
                sourceBranches.zipWithIndex.foreach { case (branch, idx) =>
                  val branchSeq = branchMap(branch)
                  val tblName = schemas(branchSeq).getTableName

                  val tagDstream = dstreams(branchSeq).transform { record =>
                    record.map(r => (tblName, r))
                  }

                  if (idx == 0) {
                    unionStream = tagDstream
                  }
                  else {
                    unionStream = unionStream.union(tagDstream)
                  }
                }

                if (sourceBranches.length > 0) {
                  val new_schema = new Schema
                  new_schema.setTableName(tableName)
                  new_schema.createSchema(c, t)
                  schemas = schemas :+ new_schema

                  println("  |-  [Rule] SQL Schema created: " + new_schema.getColNames
                    + " (" + new_schema.getColTypes + ")")

                  // For each windowed batch, every source gets a temp view named after its table,
                  // holding only its tagged rows, and then the SQL runs. For example, sources with
                  // tables "clicks" and "users" yield views clicks and users.
                  dstreams = dstreams :+ unionStream.window(Milliseconds(w)).transform { r =>
                    if (monitoringKey != null) accumStartTime.add((monitoringKey, System.currentTimeMillis()))

                    sourceBranches.foreach { branch =>
                      val schema = new Schema
                      schema.setSchema(schemas(branchMap(branch)))
                      val tblName = schema.getTableName
                      val df = sparkSession.createDataFrame(r.filter(x => x._1 == tblName).map(_._2), schema.getSchema)
                      df.createOrReplaceTempView(tblName)
                    }

                    val res = sparkSession.sql(sql)

                    if (monitoringKey == null) res.rdd
                    else {
                      accumEndTime.add((monitoringKey, System.currentTimeMillis()))
                      // Throughput is counted per result row, as the RDD is computed.
                      res.rdd.map{x => accumThroughput.add((monitoringKey,1)); x}
                    }
                  }

                  // The joined result becomes a new index mapped to the current branch id.
                  branch_idx += 1
                  branchMap += (branchId -> branch_idx)
                } else {

                  val schema = new Schema
                  schema.setSchema(schemas(branch_idx))
                  // The schema copy is captured before the in-place change below, so the view is
                  // built with the columns the rows had before the SQL.
                  dstreams(branch_idx) = dstreams(branch_idx).window(Milliseconds(w)).transform { r =>
                    if (monitoringKey != null) accumStartTime.add((monitoringKey, System.currentTimeMillis()))

                    val df = sparkSession.createDataFrame(r, schema.getSchema)
                    df.createOrReplaceTempView(schema.getTableName)
                    val res = sparkSession.sql(sql)
                    if (monitoringKey == null) res.rdd
                    else {
                      accumEndTime.add((monitoringKey, System.currentTimeMillis()))
                      res.rdd.map { x => accumThroughput.add((monitoringKey,1)); x }
                    }
                  }

                  // The branch's schema now describes the SQL result, so the declared columns must
                  // match what the query returns.
                  schemas(branch_idx).setTableName(tableName)
                  schemas(branch_idx).createSchema(c, t)
                  println("  |-  [Rule] SQL Schema changed: " + schemas(branch_idx).getColNames
                    + " (" + schemas(branch_idx).getColTypes + ")")

                }
              }
              // Unknown function subtypes are only logged, and setup carries on.
              case _ => println("Unknown Function")
            }
          }
          // Unknown component groups are logged and skipped as well.
          case _ => println("Unknown Component")
        }
      }
    }

    // Every DStream must be defined before start, since Spark rejects new streams once the context
    // is running. awaitTermination then blocks the driver.
    streamingContext.start()
    streamingContext.awaitTermination()
  }
}
