/*
 * Checks that start accepts one flow in three forms (JSON text, Base64 of it after a caret, a file
 * path) and that each run prints, as JSON, the CSV row sent to its TCP source.
 */
package com.sk.bds.core.streaming

import java.nio.file.Files
import java.util.Base64

import com.sk.bds.core.streaming.Harness._
import org.junit.jupiter.api.Test

class StartTest {
  @Test def flowGivenAsJsonBase64OrFileStartsAndYieldsRows(): Unit = {
    val server = new LineServer(19100)
    val json = flow(Seq(branch("b", tcp(19100), csv("t", "\"n:int\",\"s\""), stdout)))
    val file = Files.createTempFile("flow", ".json")
    Files.write(file, json.getBytes)
    for ((arg, i) <- Seq(json, "^" + Base64.getEncoder.encodeToString(json.getBytes), file.toString).zipWithIndex) {
      server.client = null
      start(arg)
      server.send(s"$i,start")
      awaitPrinted(s"""{"n":$i,"s":"start"}""")
      stop()
    }
  }
}
