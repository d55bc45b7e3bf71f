/*
 * Builds and holds a Spark StructType from parallel arrays of column names and type strings, plus
 * a table name. createSchema or setSchema must run before the add, lookup and string methods,
 * which all read the stored schema. Each add method rebuilds the whole StructType with new fields
 * in front or at the end.
 */
package com.sk.bds.core.streaming.schema

import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, LongType, StringType, StructField, StructType}

class Schema() extends Serializable {

  private var schema: StructType = _
  private var tableName: String = null

  /**
   * t(i) is read at each index of c, so a t shorter than c throws and extra entries in t are
   * ignored. Matching is case-sensitive, so "Int" becomes StringType.
   */
  def createSchema(c: Array[String], t: Array[String]): Unit = {

    var column = Array[StructField]()

    for((col,i)<- c.zipWithIndex){
      t(i) match {
        case "int" => column :+= StructField(col, IntegerType, nullable = true)
        case "integer" => column :+= StructField(col, IntegerType, nullable = true)
        case "long" => column :+= StructField(col, LongType, nullable = true)
        case "float" => column :+= StructField(col, FloatType, nullable = true)
        case "double" => column :+= StructField(col, DoubleType, nullable = true)
        case _ => column :+= StructField(col, StringType, nullable = true)
      }
    }
    schema = StructType(column)
  }

  /**
   * With isFirst the non-nullable Long field goes to index 0, shifting every existing getIndex
   * result by one.
   */
  def addTimestamp(isFirst: Boolean, colNm: String): Unit = {
    var column = schema.toArray

    if(isFirst)
      column +:= StructField(colNm, LongType, nullable = false)
    else
      column :+= StructField(colNm, LongType, nullable = false)

    schema = StructType(column)
  }

  def addSeq(isFirst: Boolean, colNm: String): Unit = {
    var column = schema.toArray

    if(isFirst)
      column +:= StructField(colNm, LongType, nullable = false)
    else
      column :+= StructField(colNm, LongType, nullable = false)

    schema = StructType(column)
  }

  def addFields(nc: Array[String], t: Array[String]): Unit = {

    var column : Array[StructField] = schema.toArray
    for((key,i)<- nc.zipWithIndex){
       t(i) match {
        case "int" => column :+= StructField(key, IntegerType, nullable = true)
        case "integer" => column :+= StructField(key, IntegerType, nullable = true)
        case "long" => column :+= StructField(key, LongType, nullable = true)
        case "float" => column :+= StructField(key, FloatType, nullable = true)
        case "double" => column :+= StructField(key, DoubleType, nullable = true)
        case _ => column :+= StructField(key, StringType, nullable = true)
    }
  }
    schema = StructType(column)
  }

  def getSchema(): StructType = schema

  def setSchema(other : Schema): Unit = {
    tableName = other.getTableName()
    schema = other.getSchema()
  }

  /**
   * Spark's fieldIndex throws IllegalArgumentException for an absent name.
   */
  def getIndex(c: String): Int = {
    schema.fieldIndex(c)
  }

  def getColNames(): String = {

    var column = schema.fieldNames
    var str = ""
    for(f<-column){
      str+= f+","
    }
    // Drops the trailing comma, so fields a and b give "a,b". An empty schema gives substring(0,
    // -1), which throws.
    str.substring(0, str.length-1)
  }

  def getColTypes(): String = {

    var types = schema.iterator
    var str = ""
    for(t<-types){
      // IntegerType yields "integer", which createSchema maps back to IntegerType.
      str+= t.dataType.typeName+","
    }
    str.substring(0, str.length-1)

  }

  def getTableName(): String = tableName
  def setTableName(tbl: String): Unit = {tableName = tbl}
}
