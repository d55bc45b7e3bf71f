/*
 * Sends one row through Elasticsearch, Phoenix and HBase writers and checks what each recorded.
 * System property stubs.dir points at a temp folder whose hbase/<table> files hold tab-separated
 * cells, and Servers serves Elasticsearch on 19200. The forked nicks branch writes a column that
 * PEOPLE lacks, which drives the Phoenix error path. The last test, ordered after the others,
 * stops this flow and starts one that reads PEOPLE back as a meta table.
 */
package com.sk.bds.core.streaming

import java.io.File
import java.nio.file.Files

import com.sk.bds.core.streaming.Harness._
import com.sk.bds.core.streaming.util.PhoenixConverter
import org.apache.hadoop.hbase.util.Bytes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._

import scala.io.Source

object StandInsTest {
  val input = new LineServer(19141)
  val metaInput = new LineServer(19142)
  val zk = """"zkUrl":"127.0.0.1:2181""""
  def hbase(props: String): String =
    comp("WRITER", "HBASE", """"zkQuorum":"127.0.0.1","clientPort":2181,"znodeParent":"/hbase",""" + props)

  @BeforeAll def startFlow(): Unit = {
    System.setProperty("stubs.dir", Files.createTempDirectory("stubs").toString)
    Servers.elasticsearch
    start(flow(Seq(branch("p", tcp(19141), csv("people", "\"id:int\",\"name\",\"score:double\""),
      comp("WRITER", "ELASTICSEARCH", """"master":"127.0.0.1:19200","index":"people","key":"doc""""),
      comp("WRITER", "PHOENIX", zk + ""","table":"PEOPLE""""),
      hbase(""""table":"hb1","keyColumns":["id","name"],"colFamily":["a","b","c"]"""),
      hbase(""""table":"hb2","usePhoenix":true"""), comp("FORK", "CLONE", """"targetBranches":["nicks"]""")),
      branch("nicks", comp("FUNCTION", "SQL", """"sql":"select id, name as nick from people","tableName":"nicks","columns":["id:int","nick"]"""),
        comp("WRITER", "PHOENIX", zk + ""","table":"PEOPLE"""")))))
    // Every test here looks for this one record, id 1, name ann, score 2.5.
    input.send("1,ann,2.5")
  }

  @AfterAll def stopFlow(): Unit = stop()

  /**
   * listFiles gives null for an absent folder, which Option turns into no cells; each line splits
   * on tabs into row key, family, qualifier and value.
   */
  def cells(table: String): Seq[Array[String]] =
    Option(new File(System.getProperty("stubs.dir"), "hbase/" + table).listFiles).toSeq.flatten
      .flatMap(f => Source.fromFile(f).getLines.toList).map(_.split("\t"))
}

@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class StandInsTest {
  import StandInsTest._

  @Test def elasticsearchDocumentsReadBackBySearch(): Unit =
    await("the documents")(Source.fromURL("http://127.0.0.1:19200/people/_search").mkString
      .contains(""""_source":{"id":1,"name":"ann","score":2.5}"""))

  /**
   * The nicks branch writes column nick, which PEOPLE lacks.
   */
  @Test def phoenixWriteAndAFailedWriteTakesTheErrorPath(): Unit =
    awaitPrinted("[PhoenixWriter ERROR] Cannot Write RDD to Phoenix.", "Undefined column: nick")

  /**
   * The key joins id and name with a zero byte, which toStringBinary shows as \x00, and score, the
   * third column, lands in the third family, c.
   */
  @Test def hbaseCellsWithKeyColumnsAndFamilies(): Unit = {
    await("hb1 cells")(cells("hb1").nonEmpty)
    assertEquals(Seq("1\\x00ann", "c", "score", Bytes.toStringBinary(Bytes.toBytes(2.5))), cells("hb1").head.toSeq)
  }

  /**
   * Without keyColumns the row key is 13 digits, a zero byte and more digits. The four cells are
   * checked by qualifier: id's family is 0, score's value matches
   * PhoenixConverter.convertDouble(2.5), and _0 holds x.
   */
  @Test def hbaseGeneratedKeysWithPhoenixEncoding(): Unit = {
    await("hb2 cells")(cells("hb2").length == 4)
    val byQualifier = cells("hb2").map(c => c(2) -> c).toMap
    assertTrue(byQualifier("id")(0).matches("\\d{13}\\\\x00\\d+"))
    assertEquals(Seq("0", "\\x80\\x00\\x00\\x01"), Seq(byQualifier("id")(1), byQualifier("id")(3)))
    assertEquals(Bytes.toStringBinary(Bytes.toBytes(PhoenixConverter.convertDouble(2.5))), byQualifier("score")(3))
    assertEquals("x", byQualifier("_0")(3))
    // Neighbouring values keep their order in the encoded bytes.
    def ordered(a: Double, b: Double) = Bytes.compareTo(Bytes.toBytes(PhoenixConverter.convertDouble(a)), Bytes.toBytes(PhoenixConverter.convertDouble(b))) < 0
    assertTrue(ordered(1.0, Math.nextUp(1.0)) && ordered(-2.0, -1.0))
    // Floats next to each other keep their order too.
    assertTrue(Bytes.compareTo(Bytes.toBytes(PhoenixConverter.convertFloat(1f)), Bytes.toBytes(PhoenixConverter.convertFloat(Math.nextUp(1f)))) < 0)
  }

  /**
   * Int.MaxValue puts this last, since it stops the shared flow. It waits for the nicks write to
   * fail, then restarts with PEOPLE read as people_meta and joined by id.
   */
  @Test @Order(Int.MaxValue) def phoenixMetaTableJoinedBySql(): Unit = {
    await("the Phoenix rows")(output.contains("[PhoenixWriter ERROR]"))
    stop()
    start(flow(Seq(branch("q", tcp(19142), csv("q", "\"id:int\""), comp("FUNCTION", "SQL",
      """"sql":"select q.id, m.name from q join people_meta m on q.id = m.id","tableName":"qm","columns":["id:int","name"]"""), stdout)),
      s"""{"metaId":"m1","metaType":"PHOENIX","metaTable":"people_meta","properties":{$zk,"dbTable":"PEOPLE"}}"""))
    metaInput.send("1")
    awaitPrinted("""{"id":1,"name":"ann"}""")
  }
}
