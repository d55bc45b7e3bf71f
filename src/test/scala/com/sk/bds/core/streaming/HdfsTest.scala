/*
 * Tests the HDFS path with the driver in its own JVM. startDriver writes a grok pattern file, a
 * rule file and the flow definition to the mini cluster, then launches SparkSubmit with the flow's
 * HDFS URL as its only argument. A daemon thread copies the child's merged stdout and stderr into
 * printed, which awaitDriver polls, because Harness's capture only sees this JVM. Both ordered
 * tests share that one driver and input server, and the process is destroyed after them.
 */
package com.sk.bds.core.streaming

import java.io.File
import java.lang.management.ManagementFactory

import com.sk.bds.core.streaming.Harness._
import com.sk.bds.core.streaming.Servers.hdfsUrl
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api._

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

/** Runs the driver as its own process, as the launcher does, with HADOOP_CONF_DIR first on the classpath. */
object HdfsTest {
  val input = new LineServer(19161)
  val printed = new StringBuffer
  var driver: Process = _
  /**
   * Touching fs starts the mini cluster, which first happens in startDriver's first put.
   */
  lazy val fs = Servers.hdfs.getFileSystem

  /**
   * Passing true to create overwrites any file already at path.
   */
  def put(path: String, text: String): Unit = {
    val out = fs.create(new Path(path), true)
    out.write(text.getBytes)
    out.close()
  }

  @BeforeAll def startDriver(): Unit = {
    put("/conf/patterns", "INT (?:[+-]?(?:[0-9]+))\n")
    put("/conf/rule.drl", FunctionsTest.rule("big", "amount > 100"))
    put("/conf/flow.json", flow(Seq(branch("h", tcp(19161), comp("PARSER", "GROK",
      s""""tableName":"Order","patternPath":"$hdfsUrl/conf/patterns","patterns":["%{INT:id} %{INT:amount}"],"columns":["id:int","amount:int"]"""),
      comp("FUNCTION", "EVENT", s""""ruleFilePath":"$hdfsUrl/conf/rule.drl","entryPoints":["orders"],"tableName":"alert","newColumn":"alerts""""),
      stdout, comp("WRITER", "HDFS", s""""path":"$hdfsUrl/out"""")))))
    // The child gets the same --add-opens options as this JVM.
    val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
    // The conf folder comes first on the classpath, so its core-site.xml makes the mini cluster
    // the default file system. "spark-internal" is SparkSubmit's primary resource for a class
    // already on the classpath.
    driver = new ProcessBuilder((Seq("java") ++ opens ++ Seq("-cp", Servers.hadoopConfDir.getAbsolutePath + File.pathSeparator +
      System.getProperty("java.class.path"), "org.apache.spark.deploy.SparkSubmit", "--master", "local[4]",
      "--class", "com.sk.bds.core.streaming.StreamingDriver", "spark-internal", hdfsUrl + "/conf/flow.json")).asJava)
      .redirectErrorStream(true).start()
    val reader = new Thread(() => Source.fromInputStream(driver.getInputStream).getLines.foreach(l => printed.append(l + "\n")))
    reader.setDaemon(true)
    reader.start()
  }

  /**
   * Only the child process is killed; its reader thread is a daemon.
   */
  @AfterAll def stopDriver(): Unit = driver.destroy()

  def awaitDriver(text: String): Unit = await(text)(printed.toString.contains(text))
}

@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class HdfsTest {
  import HdfsTest._

  /**
   * written re-reads every part- file under /out on each call. The first wait is wrapped in Try
   * because /out may not exist before the first write, and the second wait needs big:4 to appear
   * while big:3 is still there.
   */
  @Test @Order(1) def hdfsWriterAppendsCsvPartFiles(): Unit = {
    def written = fs.listStatus(new Path("/out")).filter(_.getPath.getName.startsWith("part-"))
      .flatMap(f => Source.fromInputStream(fs.open(f.getPath)).getLines.toList).toSeq
    input.send("3 300")
    await("the first part file")(Try(written).getOrElse(Nil).contains("big:3"))
    input.send("4 400")
    await("the next part file")(written.contains("big:4") && written.contains("big:3"))
  }

  /**
   * Runs second; the sleep past the 1000 ms interval lets the reloaded rule apply before 2 50 is
   * sent.
   */
  @Test @Order(2) def flowPatternAndRuleFilesOnHdfsWithRuleReload(): Unit = {
    input.send("1 150")
    awaitDriver("""{"alerts":"big:1"}""")
    put("/conf/rule.drl", FunctionsTest.rule("small", "amount < 100"))
    awaitDriver("[Rule] Check Updated Rule: true")
    Thread.sleep(1500)
    input.send("2 50")
    awaitDriver("""{"alerts":"small:2"}""")
  }
}
