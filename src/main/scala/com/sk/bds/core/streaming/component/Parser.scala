/*
 * Turns a stream of raw text records into a stream of Spark Rows. The parser type picks CSV, JSON,
 * GROK or a user-supplied mapper class loaded from a jar. Each branch extracts its typed
 * properties from the JSON config, fills the shared Schema with column names, types and table
 * name, then wraps every micro-batch in a transform. When a monitoring key is set, each batch adds
 * start and end timestamps and a per-row count of 1 to the three accumulators under that key.
 * getSchema returns that schema, so it carries the columns only after parseStream has run.
 */
package com.sk.bds.core.streaming.component

import java.text.SimpleDateFormat
import java.util.Date

import com.sk.bds.core.streaming.schema.{RowHandler, Schema}
import com.sk.bds.core.streaming.udc.UserDefineMapper
import com.sk.bds.core.streaming.config.parser.{CsvProperties, GrokProperties, JsonProperties, UserDefinedProperties}
import com.sk.bds.core.streaming.util.{ColumnParser, FileLoader}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.util.AccumulatorV2
import org.json4s.{DefaultFormats, JValue, jvalue2extractable}

import scala.collection.mutable

/**
  * CSV, JSON, GROK, USER-DEFINED Parser
  * Spark Streaming Parser
  *
  */

class Parser (
               ss: SparkSession,
               monitoringKey: String,
               throughput: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]],
               startTime: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]],
               endTime: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]]) extends Serializable {

  /**
   * Shared by all branches: parseStream calls createSchema and setTableName on this one instance,
   * and the JSON and user-defined readers and the GROK handler read it back.
   */
  val schema = new Schema()

  /**
    * type 및 parserProperties  properties에 따른 Parsing 처리 수행
    *
    * @param stream input data stream
    * @return preprocessed data stream
    */
  def parseStream(parserType: String, properties: JValue, stream: DStream[String]): DStream[Row] = {
    // Implicit formats needed by every properties.extract call below.
    implicit val formats = DefaultFormats

    // Matching ignores case, so "csv" or "Grok" select the same branches as the upper-case names.
    parserType.toUpperCase() match {
      /**
        * CSV Parser
        */
      case "CSV" =>
        val csvProperties  = properties.extract[CsvProperties]

        val c: Array[String] = ColumnParser.getColumnNames(csvProperties.columns)
        val t: Array[String] = ColumnParser.getColumnTypes(csvProperties.columns)
        // Indices are optional in the config; a missing value becomes an empty array and is then
        // filled below.
        var i: Array[Int] = csvProperties.indices.getOrElse(Array())
        val d: String = csvProperties.delimiter

        // Indices가 없는 경우, 0 .. N-1로 생성
        if (i.length == 0) {
          // Defaults to positional indices, e.g. three columns give Array(0, 1, 2).
          c.zipWithIndex.foreach { case (_, cnt) =>
            i = i :+ cnt
          }
        }

        schema.createSchema(c, t)
        schema.setTableName(csvProperties.tableName)

        // The transform body runs once per micro-batch when that batch's RDD is built, so the
        // timestamps mark batch setup, not row processing.
        stream.transform(r => {
          if(monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          val result = RowHandler.parseRecord(r, t, i, d)
          if(monitoringKey == null) {
            result
          } else {
            endTime.add((monitoringKey, System.currentTimeMillis))

            // The counter is added inside map, so it increments once for each row as the rows are
            // computed.
            result.map(x => {
              throughput.add((monitoringKey, 1L))
              x
            })
          }
        })

      /**
        * JSON Parser
        */
      case "JSON" =>
        val jsonProperties  = properties.extract[JsonProperties]

        val c: Array[String] = ColumnParser.getColumnNames(jsonProperties.columns)
        val t: Array[String] = ColumnParser.getColumnTypes(jsonProperties.columns)

        schema.createSchema(c, t)
        schema.setTableName(jsonProperties.tableName)

        stream.transform(r =>{
          if(monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          // Reads each batch's strings as JSON with the configured schema.
          val jsonDf: DataFrame = ss.read.schema(schema.getSchema).json(r)
          if(monitoringKey == null) {
            jsonDf.rdd
          } else {
            endTime.add((monitoringKey, System.currentTimeMillis))

            jsonDf.rdd.map(x => {
              throughput.add((monitoringKey, 1L))
              x
            })
          }

        })

      /**
        * GROK Parser
        */
      case "GROK" =>

        val grokProperties  = properties.extract[GrokProperties]

        val c: Array[String] = ColumnParser.getColumnNames(grokProperties.columns)
        val t: Array[String] = ColumnParser.getColumnTypes(grokProperties.columns)
        val path: String = grokProperties.patternPath
        val p: Array[String] = grokProperties.patterns

        // Pattern definitions are read once here when the stream is set up, then captured by the
        // per-batch closure.
        val defined: String = FileLoader.load(path)

        schema.createSchema(c, t)
        schema.setTableName(grokProperties.tableName)

        stream.transform(r =>{
          if(monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          val result = RowHandler.parseGrokColumn(schema, r, c, t, defined, p)
          if(monitoringKey == null) {
            result
          } else {
            endTime.add((monitoringKey, System.currentTimeMillis))
            result.map(x => {
              throughput.add((monitoringKey, 1L))
              x
            })
          }
        })

      /**
        * User-Defined Parser
        */
      case "USER-DEFINED" =>
        val userDefinedProperties  = properties.extract[UserDefinedProperties]

        val c: Array[String] = ColumnParser.getColumnNames(userDefinedProperties.columns)
        val t: Array[String] = ColumnParser.getColumnTypes(userDefinedProperties.columns)
        val cls: String = userDefinedProperties.className
        val jar: String = userDefinedProperties.jarPath
        // Arguments are optional; with none, init receives an empty array.
        val a: Array[String] = userDefinedProperties.args.getOrElse(Array())

        if (a.length > 0){
          println("  |-  [UserDefineParser] Properties : " + a.mkString(" "))
        } else {
          println("  |-  [UserDefineParser] Properties : None")
        }

        schema.createSchema(c, t)
        schema.setTableName(userDefinedProperties.tableName)

        stream.transform(r => {
          if(monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }

          // One mapper per partition
          val jsonRdd = r.mapPartitions(raws => {

            /** Apply Mapper **/
            val mapper = new UserDefineMapper(jar, cls)  // Object 생성
            // Stays null if init or mapping throws, so a failed partition yields no records
            // instead of failing the batch.
            var mapRes: List[String] = null

            try {
              mapper.init(a)
              // The whole partition is materialised with toList before mapping; mapper results
              // equal to "{}" are dropped.
              mapRes = raws.toList.map(raw => mapper.map(raw)).filter(x => x != "{}") // mapping

            } catch {  // mapping 예외처리
              case e: Exception =>
                // Timestamp with milliseconds, e.g. 20240131235959123 for 23:59:59.123 on 31
                // January 2024.
                val formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS")
                println("[UserDefineParser ERROR] Unknown Error. Check External Application.")
                println("[UserDefineParser ERROR] Date: " + formatter.format(new Date()))
                println("[UserDefineParser ERROR] Caused by:")
                println(e.getMessage)

            } finally { // clear mapper
              // Runs on success and on failure, so each per-partition mapper gets clear called
              // once.
              mapper.clear()
            }

            if (mapRes == null) Iterator.empty else mapRes.iterator

          })

          // Mapper output is treated as JSON text and read with the configured schema.
          val jsonDf: DataFrame = ss.read.schema(schema.getSchema).json(jsonRdd)

          if(monitoringKey == null) {
            jsonDf.rdd
          } else {
            endTime.add((monitoringKey, System.currentTimeMillis))
            jsonDf.rdd.map(x => {
              throughput.add((monitoringKey, 1L))
              x
            })
          }

        })

      /**
        * Default
        */
      case _ =>
        // Unrecognised types return null rather than a stream, so callers must check the result
        // before using it.
        println("Unknown Parser")
        null
    }
  }

  /**
   * Returns the shared schema; it holds columns and a table name only after parseStream has been
   * called.
   */
  def getSchema() : Schema = schema
}
