/*
 * Checks that meta tables declared in the flow become SQL tables that can be joined with stream
 * rows. startFlow seeds Redis keys and a PostgreSQL table on loopback, then starts one branch that
 * joins visits with a Redis table and a JDBC table. Two JDBC metas read the same table, one giving
 * user and password as properties and one in the URL. An unknown meta type is also declared, and
 * the flow must still start.
 */
package com.sk.bds.core.streaming

import java.sql.DriverManager

import com.sk.bds.core.streaming.Harness._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import redis.clients.jedis.Jedis

object MetaTablesTest {
  val input = new LineServer(19151)
  val url = "jdbc:postgresql://127.0.0.1:5432/streaming"
  def meta(id: String, metaType: String, table: String, props: String): String =
    s"""{"metaId":"$id","metaType":"$metaType","metaTable":"$table","properties":{$props}}"""

  @BeforeAll def startFlow(): Unit = {
    val redis = new Jedis("127.0.0.1", 6379)
    // town:3 lies outside keyPattern city:*, which the Jeju check relies on.
    Seq("city:1" -> "Seoul", "city:2" -> "Busan", "town:3" -> "Jeju").foreach { case (k, v) => redis.set(k, v) }
    redis.close()
    val db = DriverManager.getConnection(url, "streaming", "streaming")
    // Dropping and recreating the table leaves exactly rows 82 and 81 on every run.
    db.createStatement.execute("DROP TABLE IF EXISTS countries")
    db.createStatement.execute("CREATE TABLE countries (code int, name text)")
    val insert = db.prepareStatement("INSERT INTO countries VALUES (?, ?)")
    Seq(82 -> "Korea", 81 -> "Japan").foreach { case (code, name) => insert.setInt(1, code); insert.setString(2, name); insert.execute() }
    db.close()
    val jdbc = s""""driver":"org.postgresql.Driver","dbTable":"countries","url":"$url"""
    // The Redis table exposes key and value columns, so cid 1 joins on key city:1.
    start(flow(Seq(branch("v", tcp(19151), csv("visits", "\"cid\",\"code:int\""), comp("FUNCTION", "SQL",
      """"sql":"select v.cid, c.value as city, n.name as country from visits v join cities c on c.key = concat('city:', v.cid) join countries n on n.code = v.code",""" +
        """"tableName":"vc","columns":["cid","city","country"]"""), stdout)),
      Seq(meta("r", "REDIS", "cities", """"host":"127.0.0.1","port":6379,"keyPattern":"city:*""""),
        meta("j", "JDBC", "countries", jdbc + """","user":"streaming","password":"streaming""""),
        meta("j2", "JDBC", "countries2", jdbc + """?user=streaming&password=streaming""""),
        meta("n", "NOPE", "none", "")).mkString(",")))
  }

  @AfterAll def stopFlow(): Unit = stop()
}

class MetaTablesTest {
  import MetaTablesTest._

  /**
   * 3,81 finds no city:3 key, so the inner join drops it and Jeju never prints.
   */
  @Test def redisAndJdbcMetaTablesJoinTheStream(): Unit = {
    input.send("1,82", "3,81")
    awaitPrinted("""{"cid":"1","city":"Seoul","country":"Korea"}""")
    assertFalse(output.contains("Jeju"))
  }

  /**
   * Ordered by code, so 81 comes before 82.
   */
  @Test def jdbcMetaTableWithoutUserAndPasswordProperties(): Unit =
    assertEquals(Seq("81,Japan", "82,Korea"), sql("select * from countries2 order by code"))

  @Test def unknownMetaTypeIsReportedAndFlowStarts(): Unit = assertTrue(output.contains("Unknown Table Type"))
}
