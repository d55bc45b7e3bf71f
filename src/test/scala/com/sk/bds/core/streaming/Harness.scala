/*
 * In-process support for driver tests. On first use it tees System.out into a buffer and sets
 * Spark system properties. start runs StreamingDriver.main on a daemon thread and waits for an
 * active StreamingContext, and tests then poll the buffer with await, awaitPrinted and count.
 * LineServer gives the TCP reader a loopback port, and the builders at the end assemble the JSON
 * flow text from component strings. The buffer is never cleared, so output from every flow in the
 * JVM stays visible to later checks.
 */
package com.sk.bds.core.streaming

import java.io.{OutputStream, PrintStream}
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.file.Files
import java.sql.DriverManager
import java.util.jar.{JarEntry, JarOutputStream}
import javax.tools.ToolProvider

import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.StreamingContext
import org.junit.jupiter.api.Assertions.fail

import scala.util.Try

/** Runs StreamingDriver.main with a flow on a thread, keeps all that is printed, feeds TCP lines. */
object Harness {
  /**
   * StringBuffer is synchronized, so Spark threads can append while test threads read.
   */
  private val printed = new StringBuffer
  private val console = System.out
  // Every byte still reaches the real console and is also appended to printed. The single-byte
  // write goes through the array overload, and autoflush is on.
  System.setOut(new PrintStream(new OutputStream {
    override def write(b: Int): Unit = write(Array(b.toByte), 0, 1)
    override def write(b: Array[Byte], off: Int, len: Int): Unit = {
      console.write(b, off, len)
      printed.append(new String(b, off, len, "UTF-8"))
    }
  }, true))
  // These take effect only if set before the driver builds its Spark context.
  System.setProperty("spark.master", "local[12]")
  System.setProperty("spark.ui.enabled", "false")
  System.setProperty("spark.app.name", "StreamingDriver")

  def output: String = printed.toString

  /**
   * Splitting with limit -1 keeps trailing empty pieces, so "a,b,a" split on "a" gives "", ",b,",
   * "" and a count of 2.
   */
  def count(text: String): Int = output.split(java.util.regex.Pattern.quote(text), -1).length - 1

  /**
   * cond is by-name, so it is re-evaluated every 200 ms until it holds, and the test fails once
   * the deadline, 90 s by default, has passed.
   */
  def await(what: String, seconds: Int = 90)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + seconds * 1000L
    while (!cond) {
      if (System.currentTimeMillis > end) fail("Timed out waiting for " + what)
      Thread.sleep(200)
    }
  }

  /**
   * Waits for each text in turn, each with its own full time limit.
   */
  def awaitPrinted(texts: String*): Unit = texts.foreach(t => await(t)(output.contains(t)))

  /**
   * The daemon thread never keeps the JVM alive. Waiting ends when a context is active or main has
   * returned, and the latter fails the test.
   */
  def start(flow: String): Unit = {
    val thread = new Thread(() => StreamingDriver.main(Array(flow)))
    thread.setDaemon(true)
    thread.start()
    await("the streaming context")(StreamingContext.getActive.isDefined || !thread.isAlive)
    if (!thread.isAlive) fail("StreamingDriver.main ended")
  }

  /**
   * Does not wait for queued batches, and does nothing when no context is active.
   */
  def stop(): Unit = StreamingContext.getActive.foreach(_.stop(stopSparkContext = true, stopGracefully = false))

  def sql(query: String): Seq[String] = SparkSession.active.sql(query).collect().map(_.mkString(",")).toSeq

  /** The rows of a query over JDBC, each joined by commas; none when the query fails. */
  def jdbcRows(url: String, query: String): Seq[String] = Try {
    val db = DriverManager.getConnection(url)
    try {
      val rs = db.createStatement.executeQuery(query)
      var rows = Seq[String]()
      // JDBC columns are 1-based, hence 1 to the column count.
      while (rs.next()) rows :+= (1 to rs.getMetaData.getColumnCount).map(rs.getString).mkString(",")
      rows
    } finally db.close()
  }.getOrElse(Nil)

  /** A loopback server that the TCP reader connects to; send writes lines to it. */
  class LineServer(val port: Int) {
    private val server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress)
    @volatile var client: Socket = _
    /**
     * Accepts forever and keeps only the latest connection in the volatile client, so send writes
     * to whichever reader connected last.
     */
    private val acceptor = new Thread(() => while (true) client = server.accept())
    acceptor.setDaemon(true)
    acceptor.start()

    /**
     * Blocks until some reader has connected, then writes all lines, each ending in a newline, in
     * one write.
     */
    def send(lines: String*): Unit = {
      await("the TCP reader on " + port)(client != null)
      client.getOutputStream.write(lines.map(_ + "\n").mkString.getBytes("UTF-8"))
      client.getOutputStream.flush()
    }
  }

  /**
    * A mapper jar made by the test: init(key, prefix[, log file]); map returns {key: prefix + record}
    * and appends the record to the log file; a record holding "boom" throws.
    */
  lazy val mapperJar: String = {
    // Compiles the source with the JDK compiler into the same temp folder, then packs Mapper.class
    // into a jar without a manifest. Being lazy, it is built at most once per JVM and only when
    // used.
    val dir = Files.createTempDirectory("mapper")
    Files.write(dir.resolve("Mapper.java"), """public class Mapper { String k, p; java.io.Writer log;
      public void init(String[] a) throws Exception { k = a[0]; p = a[1]; if (a.length > 2) log = new java.io.FileWriter(a[2], true); }
      public String map(String r) throws Exception { if (r.contains("boom")) throw new RuntimeException("boom");
        if (log != null) { log.write(r + "\n"); log.flush(); } return "{\"" + k + "\":\"" + p + r.replace('"', '\'') + "\"}"; }
      public void clear() throws Exception { if (log != null) log.close(); } }""".getBytes)
    ToolProvider.getSystemJavaCompiler.run(null, null, null, dir.resolve("Mapper.java").toString)
    val jar = dir.resolve("mapper.jar")
    val out = new JarOutputStream(Files.newOutputStream(jar))
    out.putNextEntry(new JarEntry("Mapper.class"))
    out.write(Files.readAllBytes(dir.resolve("Mapper.class")))
    out.close()
    jar.toString
  }

  def file(text: String): String = {
    val f = Files.createTempFile("data", ".txt")
    Files.write(f, text.getBytes)
    f.toString
  }

  // Flow builders: a component, a branch, a flow.
  def comp(group: String, subType: String, props: String): String =
    // props goes in raw between the braces, so callers pass already-quoted members:
    // comp("WRITER","STDOUT","") gives {"group":"WRITER","subType":"STDOUT","properties":{}}.
    s"""{"group":"$group","subType":"$subType","properties":{$props}}"""
  def tcp(port: Int): String = comp("READER", "TCP", s""""host":"127.0.0.1","port":$port""")
  def csv(table: String, columns: String, extra: String = ""): String =
    comp("PARSER", "CSV", s""""tableName":"$table","delimiter":",","columns":[$columns]$extra""")
  val stdout: String = comp("WRITER", "STDOUT", "")
  def branch(id: String, components: String*): String =
    s"""{"branchId":"$id","components":[${components.mkString(",")}]}"""
  /**
   * Every flow uses a 1000 ms interval. A given extra replaces the default whole, and metas is a
   * comma-joined list of meta table objects.
   */
  def flow(branches: Seq[String], metas: String = "", extra: String = """"monitoring":false"""): String =
    s"""{"interval":1000,$extra,"metaTables":[$metas],"branches":[${branches.mkString(",")}]}"""
}
