/*
 * Builds a Spark text stream from Kafka, Flume or a TCP socket, picked by a case-insensitive
 * reader type. Its settings come from a JSON value extracted into the matching properties case
 * class. Unknown types print a message and return null.
 */
package com.sk.bds.core.streaming.component

import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.flume.FlumeUtils
import org.apache.spark.streaming.kafka.KafkaUtils
import org.json4s.{DefaultFormats, JValue}
import com.sk.bds.core.streaming.config.reader.{FlumeProperties, KafkaProperties, TcpProperties}

class Reader(sc:StreamingContext) extends Serializable{
  def createStream(readerType:String,properties:JValue):DStream[String]={

    implicit val formats = DefaultFormats
    readerType.toUpperCase match{
      case "KAFKA"=>

        val props=properties.extract[KafkaProperties]
        // Each comma-separated topic gets numThread consumer threads, defaulting to 1; for
        // example, "a,b" with no numThread gives Map(a -> 1, b -> 1).
        val topicMap =(props.topics.split(",") map (_ -> props.numThread.getOrElse(1))).toMap
        // one Kafka receiver per requested receiver, unioned into a single stream
        val kafkaStreams=(1 to props.numReceiver.getOrElse(1) ).map{
          // Only the message value is kept, and the key is dropped.
          _=>KafkaUtils.createStream(sc,props.zkQuorum,props.group,topicMap).map(_._2)
        }
        sc.union(kafkaStreams)

      case "FLUME"=>
        val props=properties.extract[FlumeProperties]
        val flumeStream = FlumeUtils.createStream(sc,props.host,props.port)
        // Event body bytes are decoded with the platform default charset.
        flumeStream.map(e=>new String(e.event.getBody.array()))
      case "TCP"=>
        val props=properties.extract[TcpProperties]
        sc.socketTextStream(props.host,props.port)
      case _ =>
        println("Unknown Reader")
        null
    }

  }

}
