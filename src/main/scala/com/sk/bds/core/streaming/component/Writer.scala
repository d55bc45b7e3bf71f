/*
 * Sends each micro-batch of a Row stream to one sink, picked by a type name in any letter case,
 * with settings read from JSON into a per-sink properties class. writeStream only registers
 * foreachRDD output actions, so it has to run before the streaming context starts. When
 * monitoringKey is non-null, each batch adds a start time, an end time and one throughput count
 * per record to the three accumulators under that key. KafkaSink holds a producer factory rather
 * than a producer, so it can be broadcast and each executor opens its own producer on first use.
 */
package com.sk.bds.core.streaming.component

import java.text.SimpleDateFormat
import java.util.{Date, Properties}

import com.redislabs.provider.redis.{RedisConfig, RedisEndpoint, toRedisContext}
import com.sk.bds.core.streaming.config.writer.{ElasticsearchProperties, HbaseProperties, HdfsProperties, JdbcProperties, KafkaProperties, PhoenixProperties, RedisProperties, SparkSqlProperties, UserDefinedProperties}
import com.sk.bds.core.streaming.schema.{RowHandler, Schema}
import com.sk.bds.core.streaming.udc.UserDefineMapper
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.sql.{Row, SaveMode, SparkSession}
import org.apache.spark.streaming.Milliseconds
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.util.AccumulatorV2
import org.elasticsearch.spark.rdd.EsSpark
import org.json4s.{DefaultFormats, JValue, jvalue2extractable}

import scala.collection.mutable.HashMap

/**
 * The three accumulators take (key, value) pairs and are only fed when monitoringKey is non-null.
 * interval is the default SPARKSQL window, used as milliseconds.
 */
class Writer(ss:SparkSession, interval: Int,
             monitoringKey: String,
             throughput: AccumulatorV2[(String, Long), HashMap[String, Long]],
             startTime: AccumulatorV2[(String, Long), HashMap[String, Long]],
             endTime: AccumulatorV2[(String, Long), HashMap[String, Long]]) extends Serializable {

  /**
   * Unrecognised writer types fall through to the last case and print each batch to stdout.
   */
  def writeStream(writerType:String,properties: JValue,schema:Schema,stream:DStream[Row]): Unit = {
    // Needed by every extract call below to map the JSON onto the properties classes.
    implicit val formats = DefaultFormats

    // Upper-casing makes the match case-insensitive, so "kafka" and "Kafka" both pick the KAFKA
    // branch.
    writerType.toUpperCase() match {

      case "ELASTICSEARCH" =>
        val props = properties.extract[ElasticsearchProperties]
        val esOptions =
          Map(
            "es.nodes" -> props.master,
            "es.index.auto.create" -> "true"
          )

        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {startTime.add((monitoringKey, System.currentTimeMillis))}
          val df = ss.createDataFrame(rdd,schema.getSchema)

          // The resource is "index/key", and each row goes as one JSON document.
          EsSpark.saveJsonToEs(df.toJSON.rdd, props.index + "/" + props.key, esOptions)
          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            // Throughput comes from a second pass over the batch: the map adds 1 per row and
            // count() forces it to run, so a 500-row batch adds 500 under the key. The end time is
            // taken before this pass, so the pass is not in the measured span.
            df.rdd.map(x => {
              throughput.add((monitoringKey, 1))
              x
            }).count()
          }
        })

      case "PHOENIX" =>
        val props = properties.extract[PhoenixProperties]

        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          // A failed batch is logged and dropped, not rethrown. Its end time and throughput are
          // never recorded.
          try {
            val df = ss.createDataFrame(rdd,schema.getSchema)

            df.write
              .format("org.apache.phoenix.spark")
              .mode(SaveMode.Overwrite)
              .options(Map("table" -> props.table.getOrElse(schema.getTableName), "zkUrl" -> props.zkUrl))
              .save()

            if (monitoringKey != null) {
              endTime.add((monitoringKey, System.currentTimeMillis))
              df.rdd.map(x => {
                throughput.add((monitoringKey, 1))
                x
              }).count()
            }
          } catch {
            case e: Exception =>
              val formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS")
              println("[PhoenixWriter ERROR] Cannot Write RDD to Phoenix.")
              println("[PhoenixWriter ERROR] Date: " + formatter.format(new Date()))
              println("[PhoenixWriter ERROR] Caused by:")
              println(e.getMessage())
              // This runs on the executors, so the record dump goes to executor stdout, not to the
              // driver log.
              rdd.foreach(x => {
                println("[PhoenixWriter ERROR] RDD Record: " + x.toString())
              })
          }
        })
      case "HBASE" =>
        val props = properties.extract[HbaseProperties]

        // Built once on the driver. hbase.mapred.outputtable is the table TableOutputFormat writes
        // to.
        val hbaseConf = HBaseConfiguration.create()
        hbaseConf.set("hbase.zookeeper.quorum", props.zkQuorum)
        hbaseConf.setInt("hbase.zookeeper.property.clientPort", props.clientPort)
        hbaseConf.set("zookeeper.znode.parent", props.znodeParent)
        hbaseConf.set("hbase.mapred.outputtable", props.table.getOrElse(schema.getTableName))
        val usePhoenix = props.usePhoenix.getOrElse(false)
        // Missing keyColumns or colFamily become empty arrays before they go to
        // RowHandler.convertHbase.
        val keyColumn = props.keyColumns.getOrElse(Array[String]())
        val colFamily = props.colFamily.getOrElse(Array[String]())

        val hadoopConf = new Configuration(hbaseConf)
        // saveAsNewAPIHadoopDataset reads this class name, so the converted pairs are written
        // through TableOutputFormat.
        hadoopConf.set("mapreduce.outputformat.class", classOf[TableOutputFormat[String]].getName)
        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          try {
            val pair = RowHandler.convertHbase(schema, rdd, keyColumn, colFamily, usePhoenix)
            pair.saveAsNewAPIHadoopDataset(hadoopConf)
            if (monitoringKey != null) {
              endTime.add((monitoringKey, System.currentTimeMillis))
              // Throughput counts the source rows, not the converted pairs.
              rdd.map(x => {
                throughput.add((monitoringKey, 1))
                x
              }).count()
            }
          } catch {
            case e: Exception =>
              val formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS")
              println("[HBaseWriter ERROR] Cannot Write RDD to HBase.")
              println("[HBaseWriter ERROR] Date: " + formatter.format(new Date()))
              println("[HBaseWriter ERROR] Caused by:")
              println(e.getMessage())
              rdd.foreach(x => {
                println("[HBaseWriter ERROR] RDD Record: " + x.toString())
              })
          }
        })
      case "SPARKSQL" =>
        val props = properties.extract[SparkSqlProperties]
        val tableName = props.table.getOrElse(schema.getTableName)
        // If no window is given, the batch interval is used. With interval 5000 the view holds
        // only the current batch; with window 15000 it spans the last three batches. This branch
        // records no monitoring data.
        val window = props.window.getOrElse(interval)
        println("  |-  [SparkSQL] Write table: " + tableName)
        // The window length must be a multiple of the stream's batch interval.
        stream.window(Milliseconds(window)).foreachRDD(rdd =>{
          val df = ss.createDataFrame(rdd,schema.getSchema)
          // Each slide replaces the view, so SQL queries always see the latest window.
          df.createOrReplaceTempView(tableName)
        })

      case "KAFKA" =>
        val props = properties.extract[KafkaProperties]
        val topic = props.topic.getOrElse(schema.getTableName)
        val brokerList = props.brokerList
        // Any format other than "json" gives comma-joined CSV lines.
        val format = props.format.getOrElse("json").toLowerCase()
        val config = props.config.getOrElse(null)

        val kafkaProps = new Properties()
        kafkaProps.setProperty("bootstrap.servers",brokerList)
        kafkaProps.setProperty("key.serializer","org.apache.kafka.common.serialization.StringSerializer")
        kafkaProps.setProperty("value.serializer","org.apache.kafka.common.serialization.StringSerializer")
        if(config!=null){
          // These entries are set after the defaults, so they can override even the serializers.
          val cfgMap = config.extract[Map[String, String]]
          for(cfg <- cfgMap){
            kafkaProps.setProperty(cfg._1,cfg._2)
          }
        }
        // Broadcast once. Each executor deserialises its own KafkaSink, and its producer is built
        // lazily there.
        val kafkaSink = ss.sparkContext.broadcast(KafkaSink(kafkaProps))

        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          // Output RDD can only be String, thus, Row in RDD must convert to JSON, CSV, etc.
          val output = if(format.equals("json")){
            val df = ss.createDataFrame(rdd,schema.getSchema)
            df.toJSON.rdd
          }else{  // CSV without header
            rdd.map(x => x.mkString(","))
          }
          // This runs on the executors, one send per message. Each message has its own try, so one
          // failing send does not stop the rest. Null or empty messages are skipped but still
          // counted in throughput.
          output.foreach(msg => {
            try {
              if (msg != null && msg.size > 0) {
                kafkaSink.value.send(topic,msg)
              }
              if (monitoringKey != null) {throughput.add((monitoringKey, 1))}
            } catch {
              case e: Exception =>
                val formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS")
                println("[KafkaWriter ERROR] Cannot Write to Kafka")
                println("[KafkaWriter ERROR] Date: " + formatter.format(new Date()))
                println("[KafkaWriter ERROR] Caused by:")
                println(e.getMessage())
                println("[KafkaWriter ERROR] Record: " + msg)
            }
          })
          // Unlike the other branches, the end time is taken after all sends have been issued.
          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
          }
        })
      case "REDIS" =>
        val props = properties.extract[RedisProperties]
        val keyColumn = props.keyColumns.getOrElse(Array[String]())

        val redisConfig = new RedisConfig(new RedisEndpoint(props.host,props.port))
        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {
            startTime.add((monitoringKey, System.currentTimeMillis))
          }
          // Taken once per batch on the driver, so every generated key in the batch shares this
          // prefix.
          val writeTime = System.currentTimeMillis()
          // With keyColumns ["id","type"] and a row whose id is 7 and type is "a", the key is
          // "7:a". With no key columns, the key is writeTime plus ":" plus the zipWithUniqueId id,
          // e.g. "<writeTime>:3". These ids are unique within the batch but not consecutive. The
          // value is always the row's fields joined by commas.
          val output = rdd.zipWithUniqueId().map(x => {
            // Create RedisKey
            var key = Array[String]()
            for (k <- keyColumn) {
              key = key :+ x._1(schema.getIndex(k)).toString
            }
            if(key.length > 0){
              (key.mkString(":"),x._1.mkString(","))
            }else{
              (writeTime+":"+x._2,x._1.mkString(","))
            }
          })
          // Writes each pair as a plain string key and value through spark-redis.
          ss.sparkContext.toRedisKV(output)(redisConfig)
          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            // The map returns Unit, and only the count matters. It recomputes output, including
            // zipWithUniqueId.
            output.map(x => {
              throughput.add((monitoringKey, 1))
            }).count()
          }
        })
      case "HDFS" =>
        val props = properties.extract[HdfsProperties]

        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {startTime.add((monitoringKey, System.currentTimeMillis))}
          val df = ss.createDataFrame(rdd,schema.getSchema)

          // One partition per batch means each batch appends a single CSV part file, without a
          // header, under path.
          df.repartition(1).write.mode(SaveMode.Append).csv(props.path)

          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            df.rdd.map(x => {
              throughput.add((monitoringKey, 1))
              x
            }).count()
          }
        })
      case "JDBC" =>
        val props = properties.extract[JdbcProperties]
        val jdbcProps = new Properties()
        jdbcProps.setProperty("driver", props.driver)
        // A missing user or password is sent as an empty string.
        jdbcProps.setProperty("user", props.user.getOrElse(""))
        jdbcProps.setProperty("password", props.password.getOrElse(""))

        stream.foreachRDD(rdd => {
          if (monitoringKey != null) {startTime.add((monitoringKey, System.currentTimeMillis))}
          val df = ss.createDataFrame(rdd,schema.getSchema)

          // Append adds each batch's rows to the table, which defaults to the schema's table name.
          df.write.mode(SaveMode.Append).jdbc(props.url, props.table.getOrElse(schema.getTableName), jdbcProps)

          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            df.rdd.map(x => {
              throughput.add((monitoringKey, 1))
              x
            }).count()
          }
        })

      case "USER-DEFINED" =>
        val props = properties.extract[UserDefinedProperties]
        val cls = props.className
        val jar = props.jarPath
        // Passed to every mapper's init, in every partition.
        val a = props.args.getOrElse(Array[String]())

        if(a.length > 0){
          println("  |-  [UserDefineWriter] Properties : " + a.mkString(" "))
        }else{
          println("  |-  [UserDefineWriter] Properties : None")
        }

        stream.foreachRDD(r=>{
          if (monitoringKey != null) {startTime.add((monitoringKey, System.currentTimeMillis))}
          val df = ss.createDataFrame(r,schema.getSchema)

          // A new mapper is loaded, initialised and cleared once per partition. The partition's
          // JSON rows are read into a list first, and mapped results equal to "{}" are dropped.
          val jsonRdd = df.toJSON.rdd.mapPartitions(rows => {
            val mapper = new UserDefineMapper(jar,cls)
            var mapRes:List[String] = Nil
            try{
              mapper.init(a)
              mapRes = rows.toList.map(row=>mapper.map(row)).filter(x=> x != "{}")
            } catch {
              case e: Exception =>
                val formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS")
                println("[UserDefineWriter ERROR] Unknown Error. Check External Application.")
                println("[UserDefineWriter ERROR] Date: " + formatter.format(new Date()))
                println("[UserDefineWriter ERROR] Caused by:")
                println(e.getMessage())
            }finally {
              mapper.clear()
            }
            mapRes.iterator
          })

          // jsonRdd is lazy, so count() is what runs the mappers. The else branch makes them run
          // even when monitoring is off.
          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            jsonRdd.map(x => {
              throughput.add((monitoringKey, 1))
              x
            }).count()
          } else jsonRdd.count()
        })

      case _ =>
        println("Unknown Writer -> Stdout")
        stream.foreachRDD(rdd=>{
          if (monitoringKey != null) {startTime.add((monitoringKey, System.currentTimeMillis))}
          val df = ss.createDataFrame(rdd,schema.getSchema)
          // Printed by the executors, so the output appears in their stdout.
          df.toJSON.foreach(record => println(record))
          if (monitoringKey != null) {
            endTime.add((monitoringKey, System.currentTimeMillis))
            df.rdd.map(x => {
              throughput.add((monitoringKey, 1))
            }).count()
          }
        })
    }
  }

}


/**
 * KafkaProducer is not serialisable, so only the factory is shipped. The lazy val builds one
 * producer per JVM at the first send.
 */
class KafkaSink(createProducer: () => KafkaProducer[String, String]) extends Serializable {
  lazy val producer = createProducer()
  /**
   * The Future returned by send is discarded, so this call does not wait for delivery.
   */
  def send(topic: String, value: String): Unit = producer.send(new ProducerRecord(topic, value))
}
object KafkaSink extends Serializable {
  def apply(config: Properties): KafkaSink = {
    // The closure captures only the Properties. The shutdown hook closes the producer when the
    // executor JVM exits.
    val f = () => {
      val producer = new KafkaProducer[String, String](config)
      sys.addShutdownHook {
        producer.close()
      }
      producer
    }
    new KafkaSink(f)
  }
}
