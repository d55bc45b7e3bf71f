/*
 * Stand-in for the Phoenix Spark data source (format "org.apache.phoenix.spark") and the Phoenix
 * server on HBase behind it, which cannot run here. Options table and zkUrl name a table kept as
 * Parquet files in <stubs.dir>/phoenix/<zkUrl>/<table>; stubs.dir is a system property, by default
 * <java.io.tmpdir>/stubs. A write upserts by adding its rows; like Phoenix it fails on a column the
 * stored table does not have.
 */
package org.apache.phoenix.spark

import java.io.File
import java.net.URLEncoder

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, RelationProvider, TableScan}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}

class DefaultSource extends RelationProvider with CreatableRelationProvider {

  private def dir(params: Map[String, String]): File =
    standin.Stubs.dir("phoenix/" + URLEncoder.encode(params("zkUrl"), "UTF-8") + "/" + params("table"))

  override def createRelation(ctx: SQLContext, params: Map[String, String]): BaseRelation = {
    val df = ctx.read.parquet(dir(params).getPath)
    new BaseRelation with TableScan {
      override def sqlContext: SQLContext = ctx
      override def schema: StructType = df.schema
      override def buildScan(): RDD[Row] = df.rdd
    }
  }

  override def createRelation(ctx: SQLContext, mode: SaveMode, params: Map[String, String], data: DataFrame): BaseRelation = {
    val table = dir(params)
    if (table.exists) {
      val columns = ctx.read.parquet(table.getPath).columns
      data.columns.filterNot(columns.contains).foreach(c => throw new IllegalArgumentException("Undefined column: " + c))
    }
    data.write.mode(SaveMode.Append).parquet(table.getPath)
    createRelation(ctx, params)
  }
}
