package com.sk.bds.core.streaming.component

import org.apache.spark.sql.types.{ StringType, StructField, StructType }
import org.apache.spark.sql.{ Row, SparkSession }
import com.redislabs.provider.redis._
import org.apache.spark.SparkContext
import org.json4s.JsonAST.JValue
import org.json4s._

import com.sk.bds.core.streaming.config.meta.{ JdbcProperties, PhoenixProperties, RedisProperties }

class Meta(sc: SparkContext, ss: SparkSession) extends Serializable {

  /**
   * Load external table as dataframe and register it as a temp view
   * @param targetTable The name of target table
   * @param tableType Table type which contains redis/phoenix/jdbc
   * @param properties Custom properties for each table type
   */
  def loadTable(targetTable: String, tableType: String, properties: JValue) = {
    implicit val formats = org.json4s.DefaultFormats
    tableType.toUpperCase() match {
      case "REDIS" => {
        val p = properties.extract[RedisProperties]
        val keyPattern = p.keyPattern
        // fromRedisKV takes this RedisConfig implicitly.
        implicit val redisConfig = new RedisConfig(new RedisEndpoint(p.host, p.port))
        // fromRedisKV method with keyPattern parameter which return RDD[(String, String)]
        val kvRDD = sc.fromRedisKV(keyPattern)
        // The row order (key, value) must match the field order of redisSchema below.
        val rowRDD = kvRDD.map(p => Row(p._1, p._2))
        val redisSchema = StructType(
          Array(
            StructField("key", StringType, true),
            StructField("value", StringType, true)))
        val redisDF = ss.createDataFrame(rowRDD, redisSchema)
        // Replaces any view with the same name, so the last load for a targetTable wins.
        redisDF.createOrReplaceTempView(targetTable)

        println("[Table] Created: " + targetTable)
        // count() forces a full read of the source; without it nothing is fetched until the view
        // is queried.
        println("[Table] Records: " + redisDF.count())
      }
      case "PHOENIX" => {
        val p = properties.extract[PhoenixProperties]
        val zkUrl = p.zkUrl
        val dbTable = p.dbTable
        // load from phoenix by the way of phoenix-spark integration
        val phoenixDF = ss.read.format("org.apache.phoenix.spark").options(
          Map(
            "table" -> dbTable,
            "zkUrl" -> zkUrl)).load
        phoenixDF.createOrReplaceTempView(targetTable)
        println("[Table] Created: " + targetTable)
        println("[Table] Records: " + phoenixDF.count())
      }
      case "JDBC" => {
        val p = properties.extract[JdbcProperties]
        val driver = p.driver
        val url = p.url
        val dbTable = p.dbTable
        // A missing user or password is sent as an empty string rather than left out.
        val user = p.user.getOrElse("")
        val password = p.password.getOrElse("")
        // Load from relationial databases via jdbc
        val jdbcDF = ss.read.format("jdbc").options(
          Map(
            "driver" -> driver,
            "url" -> url,
            "dbtable" -> dbTable,
            "user" -> user,
            "password" -> password)).load
        jdbcDF.createOrReplaceTempView(targetTable)
        println("[Table] Created: " + targetTable)
        println("[Table] Records: " + jdbcDF.count())
      }
      // No view is registered, so targetTable stays undefined for later queries.
      case _ => println("Unknown Table Type")
    }
  }
}
