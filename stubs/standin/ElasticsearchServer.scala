/*
 * Stand-in for an Elasticsearch 7 server, which cannot run here: a small HTTP server on loopback
 * that answers what elasticsearch-spark calls to write (cluster info, node discovery, index
 * existence and creation, search shards, bulk, refresh) and a search of an index. Each index keeps
 * its documents as JSON lines in <stubs.dir>/elasticsearch/<index>.json; stubs.dir is a system
 * property, by default <java.io.tmpdir>/stubs. Start: new ElasticsearchServer(port), or the test
 * servers helper (bin/run SERVERS).
 */
package standin

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._
import scala.io.Source

class ElasticsearchServer(port: Int) {
  private val dir = Stubs.dir("elasticsearch")
  dir.mkdirs()
  private val address = "127.0.0.1:" + port
  private val node = s"""{"name":"standin","version":"7.17.7","host":"127.0.0.1","ip":"127.0.0.1","roles":["master","data","ingest"],"http":{"publish_address":"$address"}}"""
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50)
  server.createContext("/", (x: HttpExchange) => synchronized(handle(x)))
  server.start()

  private def file(index: String) = new File(dir, index + ".json")

  private def docs(index: String): Seq[String] =
    if (file(index).exists) Files.readAllLines(file(index).toPath, UTF_8).asScala else Nil

  private def handle(x: HttpExchange): Unit = {
    val parts = x.getRequestURI.getPath.split("/").filter(_.nonEmpty)
    val body = Source.fromInputStream(x.getRequestBody, "UTF-8").mkString
    val index = parts.headOption.getOrElse("")
    val (status, answer) = (x.getRequestMethod, parts.lastOption.getOrElse("")) match {
      case _ if index == "_cluster" => (200, """{"status":"green","timed_out":false}""")
      case (_, "") => (200, """{"name":"standin","cluster_name":"standin","cluster_uuid":"standin","version":{"number":"7.17.7","build_flavor":"default"},"tagline":"You Know, for Search"}""")
      case (_, "http") if index == "_nodes" => (200, s"""{"nodes":{"standin":$node}}""")
      case (_, "_search_shards") =>
        (200, s"""{"nodes":{"standin":$node},"shards":[[{"index":"$index","shard":0,"primary":true,"node":"standin","state":"STARTED"}]]}""")
      case (_, "_refresh") => (200, """{"_shards":{"total":1,"successful":1,"failed":0}}""")
      case (_, "_bulk") =>
        // Keeps the second line of each non-blank pair and drops the action line, so any given _id
        // is ignored, unlike Elasticsearch, which stores the document under it.
        val sources = body.split("\n").filter(_.trim.nonEmpty).grouped(2).map(_.last).toSeq
        Files.write(file(index).toPath, sources.map(_ + "\n").mkString.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        val items = sources.map(_ => s"""{"index":{"_index":"$index","status":201}}""")
        (200, s"""{"took":1,"errors":false,"items":[${items.mkString(",")}]}""")
      case (_, "_search") =>
        // The request body is ignored: every stored document comes back, with its line position as
        // _id, whereas Elasticsearch applies the query and returns 10 hits unless a size is given.
        val hits = docs(index).zipWithIndex.map { case (d, i) => s"""{"_index":"$index","_id":"$i","_source":$d}""" }
        (200, s"""{"hits":{"total":{"value":${hits.size}},"hits":[${hits.mkString(",")}]}}""")
      case ("HEAD", _) => (if (file(index).exists) 200 else 404, "")
      case ("PUT", _) if parts.length == 1 =>
        file(index).createNewFile()
        (200, s"""{"acknowledged":true,"index":"$index"}""")
      case (method, _) => (404, s"""{"error":"not handled by the stand-in: $method ${x.getRequestURI}","status":404}""")
    }
    val bytes = answer.getBytes(UTF_8)
    x.getResponseHeaders.add("Content-Type", "application/json")
    x.getResponseHeaders.add("X-elastic-product", "Elasticsearch")
    x.sendResponseHeaders(status, if (x.getRequestMethod == "HEAD" || bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty && x.getRequestMethod != "HEAD") x.getResponseBody.write(bytes)
    x.close()
  }

  def stop(): Unit = server.stop(0)
}
