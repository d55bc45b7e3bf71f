/*
 * Stand-in for HBase's TableOutputFormat (hbase-mapreduce) and the HBase server behind it, which
 * cannot run here. Every Put's cells of table hbase.mapred.outputtable are appended as lines
 * "row <TAB> family <TAB> qualifier <TAB> value" (Bytes.toStringBinary) to files under
 * <stubs.dir>/hbase/<table>/; stubs.dir is a system property, by default <java.io.tmpdir>/stubs.
 */
package org.apache.hadoop.hbase.mapreduce

import java.io.{File, FileWriter}

import org.apache.hadoop.conf.{Configurable, Configuration}
import org.apache.hadoop.hbase.CellUtil
import org.apache.hadoop.hbase.client.Mutation
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.mapreduce._
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat

import scala.collection.JavaConverters._

class TableOutputFormat[KEY] extends OutputFormat[KEY, Mutation] with Configurable {
  private var conf: Configuration = _

  override def setConf(c: Configuration): Unit = conf = c
  override def getConf: Configuration = conf

  override def getRecordWriter(context: TaskAttemptContext): RecordWriter[KEY, Mutation] = {
    val dir = standin.Stubs.dir("hbase/" + context.getConfiguration.get("hbase.mapred.outputtable"))
    dir.mkdirs()
    val out = new FileWriter(new File(dir, "part-" + context.getTaskAttemptID), true)
    new RecordWriter[KEY, Mutation] {
      override def write(key: KEY, m: Mutation): Unit = m.getFamilyCellMap.values.asScala.flatMap(_.asScala).foreach { c =>
        out.write(Seq(CellUtil.cloneRow(c), CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c), CellUtil.cloneValue(c))
          .map(Bytes.toStringBinary).mkString("\t") + "\n")
      }
      override def close(context: TaskAttemptContext): Unit = out.close()
    }
  }

  override def checkOutputSpecs(context: JobContext): Unit = {}

  override def getOutputCommitter(context: TaskAttemptContext): OutputCommitter =
    new NullOutputFormat[KEY, Mutation]().getOutputCommitter(context)
}
