package com.sk.bds.core.streaming.schema

import com.sk.bds.core.streaming.util.{GrokParser, PhoenixConverter}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.{PairRDDFunctions, RDD}
import org.apache.spark.sql.Row

import scala.collection.mutable

object RowHandler {
  // Prints a value that cannot be converted to its numeric column type; the column gets 0.
  private def convertError(component: String, record: Any, typ: String): Any = {
    println("[" + component + "] ERROR: Cannot Convert Type!")
    println("[" + component + "] RDD Record: " + record)
    typ match {
      case "long" => 0L
      case "float" => 0f
      case "double" => 0.0
      case _ => 0
    }
  }

  def parseRecord(r: RDD[String], typ: Array[String], idx: Array[Int], d: String): RDD[Row] =
  {
    r.map(s => {
      val elems = s.split(d, -1)

      var columns: Seq[Any] = Seq()
      var cnt = 0

      for (i <- idx) {
        if (elems.length > i) {
          if(elems(i).equals("")){
            typ(cnt) match {
              case "int" =>
                columns = columns :+ 0
              case "integer" =>
                columns = columns :+ 0
              case "long" =>
                columns = columns :+ 0L
              case "float" =>
                columns = columns :+ 0f
              case "double" =>
                columns = columns :+ 0.0
              case _ =>
                columns = columns :+ ""
            }
          }
          else {
            try {
              typ(cnt) match {
                case "int" =>
                  columns = columns :+ elems(i).toInt
                case "integer" =>
                  columns = columns :+ elems(i).toInt
                case "long" =>
                  columns = columns :+ elems(i).toLong
                case "float" =>
                  columns = columns :+ elems(i).toFloat
                case "double" =>
                  columns = columns :+ elems(i).toDouble
                case _ =>
                  columns = columns :+ elems(i)
              }
            }
            catch{
              case e:Exception =>
                println("[CSVParser] ERROR: Cannot Convert Type!")
                println("[CSVParser] RDD Record: " + s)

                typ(cnt) match {
                  case "int" =>
                    columns = columns :+ 0
                  case "integer" =>
                    columns = columns :+ 0
                  case "long" =>
                    columns = columns :+ 0L
                  case "float" =>
                    columns = columns :+ 0f
                  case "double" =>
                    columns = columns :+ 0.0
                  case _ =>
                    columns = columns :+ ""
                }
            }
          }
        } else {
          typ(cnt) match {
            case "int" =>
              columns = columns :+ 0
            case "integer" =>
              columns = columns :+ 0
            case "long" =>
              columns = columns :+ 0L
            case "float" =>
              columns = columns :+ 0f
            case "double" =>
              columns = columns :+ 0.0
            case _ =>
              columns = columns :+ ""
          }
        }

        cnt += 1
      }

      Row.fromSeq(columns)
    })
  }

  def addTimestamp(r: RDD[Row], isFirst: Boolean): RDD[Row] =
  {
    r.map(x => {
      var rowSeq = x.toSeq

      if(isFirst)
        rowSeq = System.currentTimeMillis() +: rowSeq
      else
        rowSeq = rowSeq :+ System.currentTimeMillis()

      Row.fromSeq(rowSeq)
    })
  }

  def addSeq(r: RDD[Row], isFirst: Boolean): RDD[Row] =
  {
    r.zipWithIndex().map(x => {
      var rowSeq = x._1.toSeq

      if(isFirst)
        rowSeq = x._2 +: rowSeq
      else
        rowSeq = rowSeq :+ x._2

      Row.fromSeq(rowSeq)
    })
  }

  def addObject(r: RDD[Row], objectName: String): RDD[Row] =
  {
    r.map(x => {
      var rowSeq = x.toSeq
      rowSeq = objectName +: rowSeq
      Row.fromSeq(rowSeq)
    })
  }

  def stringContain(schema: Schema, r: RDD[Row], c: Array[String], v: Array[String]): RDD[Row] =
  {
    r.filter(x => {
      var res = true
      for (i <- c.indices)
        if (!x(schema.getIndex(c(i))).toString.contains(v(i)))
          res = false

      res
    })
  }

  def subString(schema: Schema, r: RDD[Row], c: Array[String], b: Array[Int], e: Array[Int], t: Array[String]): RDD[Row] =
  {
    r.map(x => {
      var rowSeq = x.toSeq

      for (i <- c.indices){
        try t(i) match {
          case "int" =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i)).toInt
          case "integer" =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i)).toInt
          case "long" =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i)).toLong
          case "float" =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i)).toFloat
          case "double" =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i)).toDouble
          case _ =>
            rowSeq = rowSeq :+ x(schema.getIndex(c(i))).toString.substring(b(i), e(i))
        } catch {
          case _: NumberFormatException => rowSeq = rowSeq :+ convertError("SubstringFilter", x, t(i))
        }
      }

      Row.fromSeq(rowSeq)
    })
  }

  def stringSplit(schema: Schema, r: RDD[Row], c: String, d: String, t: Array[String]): RDD[Row] =
  {
    r.map(x => {
      val texts = x.getString(schema.getSchema.fieldIndex(c)).split(d.charAt(0))
      var rowSeq = x.toSeq

      for (i <- t.indices){
        if (i < texts.length) {
          if(texts(i).equals("")){
            t(i) match {
              case "int" =>
                rowSeq = rowSeq :+ 0
              case "integer" =>
                rowSeq = rowSeq :+ 0
              case "long" =>
                rowSeq = rowSeq :+ 0L
              case "float" =>
                rowSeq = rowSeq :+ 0f
              case "double" =>
                rowSeq = rowSeq :+ 0.0
              case _ =>
                rowSeq = rowSeq :+ ""
            }
          }
          else {
            try t(i) match {
              case "int" =>
                rowSeq = rowSeq :+ texts(i).toInt
              case "integer" =>
                rowSeq = rowSeq :+ texts(i).toInt
              case "long" =>
                rowSeq = rowSeq :+ texts(i).toLong
              case "float" =>
                rowSeq = rowSeq :+ texts(i).toFloat
              case "double" =>
                rowSeq = rowSeq :+ texts(i).toDouble
              case _ =>
                rowSeq = rowSeq :+ texts(i)
            } catch {
              case _: NumberFormatException => rowSeq = rowSeq :+ convertError("SplitFilter", x, t(i))
            }
          }
        } else {
          t(i) match {
            case "int" =>
              rowSeq = rowSeq :+ 0
            case "integer" =>
              rowSeq = rowSeq :+ 0
            case "long" =>
              rowSeq = rowSeq :+ 0L
            case "float" =>
              rowSeq = rowSeq :+ 0f
            case "double" =>
              rowSeq = rowSeq :+ 0.0
            case _ =>
              rowSeq = rowSeq :+ ""
          }
        }
      }

      Row.fromSeq(rowSeq)
    })
  }

  def addGrokColumn(schema: Schema, r: RDD[Row], c: String, nc: Array[String], t: Array[String], defined: String, patterns: Array[String]): RDD[Row] =
  {
    r.mapPartitions(rows => {
      var groks = Array[GrokParser]()

      for (p <- patterns)
        groks = groks :+ new GrokParser(defined, p)

      rows.map(x => {
        var rowSeq = x.toSeq
        var grokRes: Map[String, Object] = null
        var parsed = false

        for (grok <- groks) {
          if (!parsed)
            grokRes = grok.parse(x(schema.getIndex(c)).toString)

          if (grokRes != null)
            parsed = true
        }

        if (parsed) {
          for ((key, i) <- nc.zipWithIndex) {
            val v = grokRes(key)

            if (v == null) {
              t(i) match {
                case "int" =>
                  rowSeq = rowSeq :+ 0
                case "integer" =>
                  rowSeq = rowSeq :+ 0
                case "long" =>
                  rowSeq = rowSeq :+ 0L
                case "float" =>
                  rowSeq = rowSeq :+ 0f
                case "double" =>
                  rowSeq = rowSeq :+ 0.0
                case _ =>
                  rowSeq = rowSeq :+ ""
              }
            } else {
              try t(i) match {
                case "int" =>
                  rowSeq = rowSeq :+ v.toString.toInt
                case "integer" =>
                  rowSeq = rowSeq :+ v.toString.toInt
                case "long" =>
                  rowSeq = rowSeq :+ v.toString.toLong
                case "float" =>
                  rowSeq = rowSeq :+ v.toString.toFloat
                case "double" =>
                  rowSeq = rowSeq :+ v.toString.toDouble
                case _ =>
                  rowSeq = rowSeq :+ v.toString
              } catch {
                case _: NumberFormatException => rowSeq = rowSeq :+ convertError("GrokFilter", x, t(i))
              }
            }
          }
        } else {
          for (v <- t) {
            v match {
              case "int" =>
                rowSeq = rowSeq :+ 0
              case "integer" =>
                rowSeq = rowSeq :+ 0
              case "long" =>
                rowSeq = rowSeq :+ 0L
              case "float" =>
                rowSeq = rowSeq :+ 0f
              case "double" =>
                rowSeq = rowSeq :+ 0.0
              case _ =>
                rowSeq = rowSeq :+ ""
            }
          }
        }

        Row.fromSeq(rowSeq)
      })
    })
  }

  def parseKeyValue(schema: Schema, r: RDD[Row], c: String, nc: Array[String], t: Array[String], kd: Array[String], vd: String): RDD[Row] =
  {
    var keyDelimiter : Array[Char] = Array[Char]()
    for (k <- kd)
      keyDelimiter = keyDelimiter :+ k.charAt(0)

    r.mapPartitions(rows => {
      rows.map(x => {
        var rowSeq = x.toSeq

        val keyValueMap = mutable.HashMap[String, String]()
        val target = x(schema.getIndex(c)).toString
        val parsedKey = target.split(keyDelimiter)

        for (p <- parsedKey) {
          val parsedValue = p.split(vd.charAt(0))

          if (parsedValue.length > 1)
            keyValueMap.put(parsedValue(0), parsedValue(1))
        }

        for ((key, i) <- nc.zipWithIndex) {
          val v = keyValueMap.getOrElse(key, null)

          if (v == null || v == "") {
            t(i) match {
              case "int" =>
                rowSeq = rowSeq :+ 0
              case "integer" =>
                rowSeq = rowSeq :+ 0
              case "long" =>
                rowSeq = rowSeq :+ 0L
              case "float" =>
                rowSeq = rowSeq :+ 0f
              case "double" =>
                rowSeq = rowSeq :+ 0.0
              case _ =>
                rowSeq = rowSeq :+ ""
            }
          } else {
            try t(i) match {
              case "int" =>
                rowSeq = rowSeq :+ v.toInt
              case "integer" =>
                rowSeq = rowSeq :+ v.toInt
              case "long" =>
                rowSeq = rowSeq :+ v.toLong
              case "float" =>
                rowSeq = rowSeq :+ v.toFloat
              case "double" =>
                rowSeq = rowSeq :+ v.toDouble
              case _ =>
                rowSeq = rowSeq :+ v
            } catch {
              case _: NumberFormatException => rowSeq = rowSeq :+ convertError("KeyValueFilter", x, t(i))
            }
          }
        }

        Row.fromSeq(rowSeq)
      })
    })
  }

  def parseGrokColumn(schema: Schema, r: RDD[String], c: Array[String], t: Array[String], defined: String, patterns: Array[String]): RDD[Row] =
  {
    r.mapPartitions(rows => {
      var groks = Array[GrokParser]()

      for (p <- patterns)
        groks = groks :+ new GrokParser(defined, p)

      rows.map(x => {
        var grokRes: Map[String, Object] = null
        var parsed = false

        for (grok <- groks) {
          if (!parsed)
            grokRes = grok.parse(x)

          if (grokRes != null)
            parsed = true
        }

        if (parsed) {
          var rowSeq: Seq[Any] = Seq()

          for ((key, i) <- c.zipWithIndex) {
            val v = grokRes(key)

            if (v == null) {
              t(i) match {
                case "int" =>
                  rowSeq = rowSeq :+ 0
                case "integer" =>
                  rowSeq = rowSeq :+ 0
                case "long" =>
                  rowSeq = rowSeq :+ 0L
                case "float" =>
                  rowSeq = rowSeq :+ 0f
                case "double" =>
                  rowSeq = rowSeq :+ 0.0
                case _ =>
                  rowSeq = rowSeq :+ ""
              }
            } else {
              try t(i) match {
                case "int" =>
                  rowSeq = rowSeq :+ v.toString.toInt
                case "integer" =>
                  rowSeq = rowSeq :+ v.toString.toInt
                case "long" =>
                  rowSeq = rowSeq :+ v.toString.toLong
                case "float" =>
                  rowSeq = rowSeq :+ v.toString.toFloat
                case "double" =>
                  rowSeq = rowSeq :+ v.toString.toDouble
                case _ =>
                  rowSeq = rowSeq :+ v.toString
              } catch {
                case _: NumberFormatException => rowSeq = rowSeq :+ convertError("GrokParser", x, t(i))
              }
            }
          }

          Row.fromSeq(rowSeq)
        } else {
          null
        }
      })
    })
      // Drop lines that no pattern matched
      .filter(_ != null)
  }

  def convertHbase(schema: Schema, r: RDD[Row], kc: Array[String], cf: Array[String], p: Boolean): PairRDDFunctions[ImmutableBytesWritable, Put] =
  {
    val cols = schema.getColNames.split(",")
    val types = schema.getColTypes.split(",")

    r.zipWithUniqueId().map(row =>
    {
      // Get row key
      var rowKey: String = ""
      if (kc.length == 0) {
        rowKey = System.currentTimeMillis() + "\u0000" + row._2
      } else {
        for (colNm <- kc)
          rowKey += "\u0000" + row._1.get(schema.getIndex(colNm))

        rowKey = rowKey.substring(1)
      }

      // Insert to put instance
      val put = new Put(Bytes.toBytes(rowKey))
      for ((key, i) <- cols.zipWithIndex) {
        if (!kc.contains(key)) {
          var msg: Array[Byte] = null

          try {
            if (row._1.isNullAt(i))
            {
              println("[HBaseWriter WARN] Null column exists.")
              println("[HBaseWriter WARN] Column: " + key)
            }
            else {
              types(i) match {
                case "integer" =>
                  if (p)
                    msg = Bytes.toBytes(PhoenixConverter.convertInteger(row._1.getInt(i)))
                  else
                    msg = Bytes.toBytes(row._1.getInt(i))
                case "long" =>
                  if (p)
                    msg = Bytes.toBytes(PhoenixConverter.convertLong(row._1.getLong(i)))
                  else
                    msg = Bytes.toBytes(row._1.getLong(i))
                case "float" =>
                  if (p)
                    msg = Bytes.toBytes(PhoenixConverter.convertFloat(row._1.getFloat(i)))
                  else
                    msg = Bytes.toBytes(row._1.getFloat(i))
                case "double" =>
                  if (p)
                    msg = Bytes.toBytes(PhoenixConverter.convertDouble(row._1.getDouble(i)))
                  else
                    msg = Bytes.toBytes(row._1.getDouble(i))
                case _ =>
                  msg = Bytes.toBytes(row._1.getString(i))
              }
            }
          } catch {
            case e: Exception =>
              println("[HBaseWriter ERROR] Cannot convert type!")
              println("[HBaseWriter ERROR] Caused by: " + e.getMessage)
              println("[HBaseWriter ERROR] Record: " + row._1)
          }

          if (msg != null) {
            if (cf.length == 0)
              put.addColumn(Bytes.toBytes("0"), Bytes.toBytes(key), msg)
            else
              put.addColumn(Bytes.toBytes(cf(i)), Bytes.toBytes(key), msg)
          }
        }
      }

      if (cf.length == 0) {
        if (p)
          put.addColumn(Bytes.toBytes("0"), Bytes.toBytes("_0"), Bytes.toBytes("x"))
      } else {
        if (p)
          put.addColumn(Bytes.toBytes(cf(0)), Bytes.toBytes("_0"), Bytes.toBytes("x"))
      }

      (new ImmutableBytesWritable(Bytes.toBytes(rowKey)), put)

    })
  }
}
