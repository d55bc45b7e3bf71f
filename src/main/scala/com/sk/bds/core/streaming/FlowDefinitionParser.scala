package com.sk.bds.core.streaming

import org.apache.commons.codec.binary.Base64
import org.json4s._
import org.json4s.jackson.JsonMethods._
import com.sk.bds.core.streaming.util.HdfsUtil
import config.Flow

/**
 * FlowDefinition Parser
 *
 */
object FlowDefinitionParser {

  /**
   * Get Flow definition from json string
   * @param jsonText json text
   */
  def fromJson(jsonText: String): Flow = {
    implicit val formats = DefaultFormats
    val json = parse(jsonText)
    println(pretty(json))
    // extract throws a MappingException when required Flow fields are missing or mistyped.
    json.extract[Flow]
  }

  /**
   * Get Flow definition from encoded arg(Base64)
   * @param arg Base64 encoded json string
   */
  def fromBase64(arg: String): Flow = {
    implicit val formats = DefaultFormats
    // new String(bytes) decodes with the platform default charset, so non-ASCII text depends on
    // the JVM setting.
    val jsonText = new String(Base64.decodeBase64(arg))
    val json = parse(jsonText)
    println(pretty(json))
    json.extract[Flow]
  }

  /**
   * Get Flow definition from local or hdfs
   * @param jsonPath json path
   */
  def fromPath(jsonPath: String): Flow = {
    implicit val formats = DefaultFormats
    var jsonString: String = null
    println(jsonPath)
    if (jsonPath.startsWith("hdfs://")) {
      jsonString = (new HdfsUtil).read(jsonPath)
    } else {
      val source = scala.io.Source.fromFile(jsonPath)
      jsonString = try source.mkString finally source.close()
    }
    val json = parse(jsonString)
    println(pretty(json))
    json.extract[Flow]
  }
}
