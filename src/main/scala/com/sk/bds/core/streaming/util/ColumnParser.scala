package com.sk.bds.core.streaming.util

import org.json4s._

// Columns are given as a JSON list of "name" or "name:type" entries
object ColumnParser {

  implicit val formats = DefaultFormats

  def getColumnNames(columProp : org.json4s.JValue ) : Array[String]={
    // A null property yields an empty array rather than failing on extract.
    if(columProp == null) Array()
    else {
      var columnNames : Array[String] = Array()

      columProp.extract[List[String]].foreach(c=>{
        // Only the text before the first colon is kept, so "id:int" becomes "id".
        columnNames = columnNames :+ c.split(":")(0)
      })
      columnNames
    }
  }

  // Entries without an explicit type default to "string"
  def getColumnTypes(columProp : org.json4s.JValue) : Array[String]={
    if(columProp == null) Array()
    else {
      var columnTypes : Array[String] = Array()

      columProp.extract[List[String]].foreach(c=>{
        val parsed = c.split(":")
        if(parsed.length > 1)
          // Anything after a second colon is dropped: "id:int:x" gives "int".
          columnTypes = columnTypes :+ parsed(1)
        else
          columnTypes = columnTypes :+ "string"
      })
      columnTypes
    }
  }
}
