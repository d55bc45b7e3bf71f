/*
 * Applies one configured row transformation to every micro-batch of a Spark `DStream[Row]`, where
 * the transformation is picked by a case-insensitive type name and its settings are extracted from
 * JSON into typed property classes. Each branch builds a `Schema` from `schemas(index)` to
 * describe incoming rows. Branches that add columns then widen that shared array entry, and the
 * user-defined branch replaces it, so later stages reading the same index see the new layout.
 * Batch work goes to `RowHandler`, or for user-defined filters to an external mapper that works on
 * JSON strings. With a non-null monitoring key, each batch adds start and end timestamps and
 * counts output rows through the accumulators.
 */
package com.sk.bds.core.streaming.component

import java.text.SimpleDateFormat
import java.util.Date

import com.sk.bds.core.streaming.config.filter._
import com.sk.bds.core.streaming.schema.{RowHandler, Schema}
import com.sk.bds.core.streaming.udc.UserDefineMapper
import com.sk.bds.core.streaming.util.{ColumnParser, FileLoader}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.util.AccumulatorV2
import org.json4s.{DefaultFormats, JValue, jvalue2extractable}

import scala.collection.mutable

/**
 * `schemas` is shared and mutated by `filterStream`. A null `monitoringKey` turns off all three
 * accumulators, and otherwise every entry they receive is keyed by it.
 */
class Filter(ss: SparkSession,
             schemas: Array[Schema],
             monitoringKey: String,
             throughput: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]],
             startTime: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]],
             endTime: AccumulatorV2[(String, Long), mutable.HashMap[String, Long]]) extends Serializable {
  /**
   * `index` selects the `schemas` entry that describes this stream's rows. The configuration is
   * read once when the stream is built, and the returned closure then runs for every batch.
   */
  def filterStream(filterType: String, properties: JValue, index: Int, stream: DStream[Row]): DStream[Row] = {
    implicit val formats = DefaultFormats
    filterType.toUpperCase match {
      case "STRING-CONTAIN" =>
        val props = properties.extract[StringContainProperties]
        val c = props.targetColumns
        val v = props.values

        val schema = new Schema
        // Filled from `schemas(index)` before any `addFields` call, so `RowHandler` receives the
        // layout as it was before this filter.
        schema.setSchema(schemas(index))
        stream.transform(rdd => {
          // The `transform` body runs once per batch on the driver, so `startTime` and `endTime`
          // bracket the building of the result RDD.
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())
          val result = RowHandler.stringContain(schema, rdd, c, v)
          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            // The identity `map` only adds 1 to `throughput` for each row that flows through it
            // when the RDD is computed.
            result.map(x => {throughput.add(monitoringKey, 1); x})
          } else result
        })
      case "SUBSTRING" =>
        val props = properties.extract[SubstringProperties]
        val nc = ColumnParser.getColumnNames(props.newColumns)
        val nt = ColumnParser.getColumnTypes(props.newColumns)
        val c = props.targetColumns
        val b = props.beginIndex
        val e = props.endIndex

        val schema = new Schema
        schema.setSchema(schemas(index))
        // The new names and types both come from the same `newColumns` spec, so the added fields
        // line up one-to-one.
        schemas(index).addFields(nc, nt)
        stream.transform(r => {
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())
          val result = RowHandler.subString(schema, r, c, b, e, nt)
          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            result.map(x => {throughput.add(monitoringKey, 1); x})
          } else result
        })
      case "SPLIT" =>
        val props = properties.extract[SplitProperties]

        val nc = ColumnParser.getColumnNames(props.newColumns)
        val nt = ColumnParser.getColumnTypes(props.newColumns)
        val c = props.targetColumn
        val d = props.delimiter

        val schema = new Schema
        schema.setSchema(schemas(index))
        schemas(index).addFields(nc, nt)
        stream.transform(r => {
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())
          val result = RowHandler.stringSplit(schema, r, c, d, nt)
          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            result.map(x => {throughput.add(monitoringKey, 1); x})
          } else result
        })
      case "GROK" =>
        val props = properties.extract[GrokProperties]
        val nc = ColumnParser.getColumnNames(props.newColumns)
        val nt = ColumnParser.getColumnTypes(props.newColumns)
        val path = props.patternPath
        val p = props.patterns
        val c = props.targetColumn

        // Pattern definitions are loaded once on the driver when the stream is built, and reach
        // tasks by being captured in the closure.
        val defined = FileLoader.load(path)
        val schema = new Schema
        schema.setSchema(schemas(index))
        schemas(index).addFields(nc, nt)

        stream.transform(r => {
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())
          val result = RowHandler.addGrokColumn(schema, r, c, nc, nt, defined, p)
          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            result.map(x => {throughput.add(monitoringKey, 1); x})
          } else result
        })
      case "KEY-VALUE" =>
        val props = properties.extract[KeyValueProperties]
        val nc = ColumnParser.getColumnNames(props.newColumns)
        val nt = ColumnParser.getColumnTypes(props.newColumns)
        val c = props.targetColumn
        // When no delimiters are configured, pair delimiters default to `&` and `?`, and the
        // key/value delimiter defaults to `=`.
        val kd = props.keyDelimiters.getOrElse(Array[String]("&","?"))
        val vd = props.valueDelimiter.getOrElse("=")

        val schema = new Schema
        schema.setSchema(schemas(index))
        schemas(index).addFields(nc, nt)

        stream.transform(r => {
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())
          val result = RowHandler.parseKeyValue(schema, r, c, nc, nt, kd, vd)
          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            result.map(x => {throughput.add(monitoringKey, 1); x})
          } else result
        })
      case "USER-DEFINED" =>
        val props = properties.extract[UserDefinedProperties]
        // An absent `columns` setting passes null to `ColumnParser`.
        val c = ColumnParser.getColumnNames(props.columns.getOrElse(null))
        val t = ColumnParser.getColumnTypes(props.columns.getOrElse(null))
        val cls = props.className
        val jar = props.jarPath
        val a = props.args.getOrElse(Array[String]())

        if(a.length > 0) println("  |-  [UserDefineComponent] Properties: " + a.mkString(" "))
        else println("  |-  [UserDefineComponent] Properties: None")

        val schemaInput = new Schema
        val schemaOutput = new Schema
        schemaInput.setSchema(schemas(index))
        // An explicit output layout is used only if both names and types are non-empty; otherwise
        // output rows are read with the input layout.
        if(c.length > 0 && t.length > 0) schemaOutput.createSchema(c, t)
        else schemaOutput.setSchema(schemaInput)
        // Downstream stages on this index will read the mapper's output layout.
        schemas(index).setSchema(schemaOutput)

        stream.transform(r => {
          if(monitoringKey != null) startTime.add(monitoringKey, System.currentTimeMillis())

          // Rows are first interpreted with the input layout and then serialized by `toJSON` to
          // one JSON string per row.
          val df = ss.createDataFrame(r, schemaInput.getSchema)

          val jsonRdd = df.toJSON.rdd.mapPartitions(rows => {

            // Built on the executor for each partition from the jar path and class name. It is
            // initialised with `a` and always cleared in `finally`.
            val mapper = new UserDefineMapper(jar, cls)

            var mapRes: List[String] = null

            try {
              mapper.init(a)

              // `toList` materialises the whole partition before mapping. Results equal to `{}`
              // are dropped, which lets the mapper discard a row.
              mapRes = rows.toList.map(row => {
                mapper.map(row)
              }).filter(x => x != "{}")
            } catch {
              // Any `Exception` from `init` or `map` leaves `mapRes` null. The log timestamp is 17
              // digits wide, down to milliseconds.
              case e: Exception =>
                val formatter: SimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS")

                println("[UserDefineComponent ERROR] Unknown Error. Check External Application.")
                println("[UserDefineComponent ERROR] Date: " + formatter.format(new Date()))
                println("[UserDefineComponent ERROR] Caused by:")
                println(e.getMessage)
            } finally mapper.clear()

            // a failed partition yields no rows
            if(mapRes == null) Iterator.empty else mapRes.iterator
          })

          // Parsing with the output schema keeps only its fields and fills any missing ones with
          // null.
          val jsonDf = ss.read.schema(schemaOutput.getSchema).json(jsonRdd)

          if(monitoringKey != null) {
            endTime.add(monitoringKey, System.currentTimeMillis())
            jsonDf.rdd.map(x => {throughput.add(monitoringKey, 1); x})
          } else jsonDf.rdd
        })
      // Unknown types pass the stream through unchanged and leave `schemas` untouched.
      case _ =>
        println("Unknown Filter")
        stream
    }
  }
}
