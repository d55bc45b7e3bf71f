/*
 * Runs one flow covering each parser, filter and fork kind, fed by five loopback servers, and
 * checks the JSON rows that stdout prints. The csv branch forks into clone, big and small, whose
 * SQL branches read table c. The text branch keeps whole lines and clones them to eight filter
 * branches that each transform the same line. Unknown FILTER, FORK and PARSER types are checked in
 * the flow's output and by calling Parser and Fork directly. The mapper jar built by Harness backs
 * the USER-DEFINED parser and filters.
 */
package com.sk.bds.core.streaming

import com.sk.bds.core.streaming.Harness._
import com.sk.bds.core.streaming.component.{Fork, Parser}
import com.sk.bds.core.streaming.util.GrokParser
import org.json4s.JNothing
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

import scala.collection.mutable.HashMap

object ParsersFiltersTest {
  val csvIn = new LineServer(19111)
  val jsonIn = new LineServer(19112)
  val grokIn = new LineServer(19113)
  val udIn = new LineServer(19114)
  val textIn = new LineServer(19115)
  val patterns: String = file("INT (?:[+-]?(?:[0-9]+))\nWORD \\b\\w+\\b\n")
  val L1 = "id=7&name=ann?age=30"

  /**
   * A branch without a reader: its SQL reads a forked table and names its output table after the
   * branch id.
   */
  def sqlBranch(id: String, query: String, columns: String): String =
    branch(id, comp("FUNCTION", "SQL", s""""sql":"$query","tableName":"$id","columns":[$columns]"""), stdout)
  def filterBranch(id: String, subType: String, props: String): String = branch(id, comp("FILTER", subType, props), stdout)
  /**
   * The mapper's args are key then prefix, so map returns {key: prefix + record}.
   */
  def udProps(key: String, prefix: String): String = s""""jarPath":"$mapperJar","className":"Mapper","args":["$key","$prefix"]"""

  /**
   * indices [4,3,2,1,0] read the CSV fields in reverse into i, l, f, d, s, so "txt,1.5,2.5,9,7"
   * gives i 7 and s txt. DEVIDE sends rows with i > 5 to big and i <= 5 to small.
   */
  @BeforeAll def startFlow(): Unit = start(flow(Seq(
    branch("csv", tcp(19111), csv("c", "\"i:int\",\"l:long\",\"f:float\",\"d:double\",\"s\"", ""","indices":[4,3,2,1,0]"""),
      comp("FILTER", "NOPE", ""), comp("FORK", "CLONE", """"targetBranches":["clone"]"""),
      comp("FORK", "DEVIDE", """"targetBranches":["big","small"],"conditions":["i > 5","i <= 5"]"""), comp("FORK", "NOPE", ""), stdout),
    // Forked branches come before the later READER branches, whose parsers must still read their own input.
    sqlBranch("clone", "select 'clone' tag, s from c", "\"tag\",\"s\""),
    sqlBranch("big", "select 'big' side, i from c", "\"side\",\"i:int\""),
    sqlBranch("small", "select 'small' side, i from c", "\"side\",\"i:int\""),
    branch("json", tcp(19112), comp("PARSER", "JSON", """"tableName":"j","columns":["jn:int","js"]"""), stdout),
    branch("grok", tcp(19113), comp("PARSER", "GROK",
      s""""tableName":"g","patternPath":"$patterns","patterns":["%{WORD:w}=%{INT:n}","%{INT:n} %{WORD:w}"],"columns":["w","n:int"]"""), stdout),
    branch("ud", tcp(19114), comp("PARSER", "USER-DEFINED", s""""tableName":"u","columns":["u"],${udProps("u", "P-")}"""), stdout),
    branch("text", tcp(19115), comp("PARSER", "CSV", """"tableName":"x","delimiter":"\t","columns":["line"]"""),
      comp("FORK", "CLONE", """"targetBranches":["contain","sub","split","grokf","kv","kv2","udf","udf2"]""")),
    filterBranch("contain", "STRING-CONTAIN", """"targetColumns":["line"],"values":["ann"]"""),
    filterBranch("sub", "SUBSTRING", """"targetColumns":["line","line"],"beginIndex":[3,0],"endIndex":[4,2],"newColumns":["num:int","key"]"""),
    filterBranch("split", "SPLIT", """"targetColumn":"line","delimiter":"&","newColumns":["p1","p2","p3:int"]"""),
    filterBranch("grokf", "GROK", s""""patternPath":"$patterns","patterns":["id=%{INT:gid}&name=%{WORD:gname}"],"targetColumn":"line","newColumns":["gid:int","gname"]"""),
    filterBranch("kv", "KEY-VALUE", """"targetColumn":"line","newColumns":["id:int","name","age:int"]"""),
    filterBranch("kv2", "KEY-VALUE", """"targetColumn":"line","keyDelimiters":["&"],"valueDelimiter":"=","newColumns":["id:int","name","age:int"]"""),
    filterBranch("udf", "USER-DEFINED", udProps("uf", "F-") + ""","columns":["uf"]"""),
    filterBranch("udf2", "USER-DEFINED", udProps("line", "G-")))))

  @AfterAll def stopFlow(): Unit = stop()
}

class ParsersFiltersTest {
  import ParsersFiltersTest._

  /**
   * Fields that do not parse or are absent become the zero of their type. ",,bad,oops," gives all
   * zeros and an empty s. "short" has only index 0, which s reads.
   */
  @Test def csvParserTypesIndicesAndZeroValues(): Unit = {
    csvIn.send("txt,1.5,2.5,9,7", ",,bad,oops,", "short")
    awaitPrinted("""{"i":7,"l":9,"f":2.5,"d":1.5,"s":"txt"}""", """{"i":0,"l":0,"f":0.0,"d":0.0,"s":""}""",
      """{"i":0,"l":0,"f":0.0,"d":0.0,"s":"short"}""")
  }

  /**
   * a has i 9 and goes only to big; b has i 2 and goes only to small; both are cloned.
   */
  @Test def forksCloneAndDevideByCondition(): Unit = {
    csvIn.send("a,0,0,0,9", "b,0,0,0,2")
    awaitPrinted("""{"tag":"clone","s":"a"}""", """{"tag":"clone","s":"b"}""", """{"side":"big","i":9}""", """{"side":"small","i":2}""")
    assertFalse(output.contains("""{"side":"small","i":9}""") || output.contains("""{"side":"big","i":2}"""))
  }

  /**
   * Keys outside columns are dropped, and a missing js stays null and so is absent from the
   * printed JSON.
   */
  @Test def jsonParserIgnoresExtraAndLeavesMissingNull(): Unit = {
    jsonIn.send("""{"jn":1,"js":"a","extra":true}""", """{"jn":2}""")
    awaitPrinted("""{"jn":1,"js":"a"}""", """{"jn":2}""")
  }

  /**
   * "five=5" matches the first pattern, "6 six" the second, and "!!!" neither, so it is dropped.
   * 99999999999 is beyond Int, so n is 0. Empty constructor arguments throw.
   */
  @Test def grokParserTriesPatternsInOrderAndDropsOthers(): Unit = {
    grokIn.send("five=5", "6 six", "!!!", "big=99999999999")
    awaitPrinted("""{"w":"five","n":5}""", """{"w":"six","n":6}""", """{"w":"big","n":0}""")
    assertThrows(classOf[IllegalArgumentException], () => new GrokParser("", ""))
  }

  /**
   * The mapper throws on boom, the error is printed and that record never appears, while the later
   * hello still maps to P-hello.
   */
  @Test def userDefinedParserMapsAndAFailingPartitionIsDropped(): Unit = {
    udIn.send("boom")
    awaitPrinted("[UserDefineParser ERROR] Unknown Error.")
    udIn.send("hello")
    awaitPrinted("""{"u":"P-hello"}""")
    assertFalse(output.contains("P-boom"))
  }

  /**
   * contain passes only lines holding ann, so the bob line never prints unchanged. SUBSTRING takes
   * [3,4) as num 7 and [0,2) as key id. kv2 splits pairs only on &, so name gets ann?age and age
   * stays 0. The mapper turns double quotes into single ones, so the user-defined values hold the
   * record as {'line':...}.
   */
  @Test def filters(): Unit = {
    textIn.send(L1, "id=8&name=bob?age=41")
    awaitPrinted(s"""{"line":"$L1"}""", s"""{"line":"$L1","num":7,"key":"id"}""",
      s"""{"line":"$L1","p1":"id=7","p2":"name=ann?age=30","p3":0}""", s"""{"line":"$L1","gid":7,"gname":"ann"}""",
      s"""{"line":"$L1","id":7,"name":"ann","age":30}""", s"""{"line":"$L1","id":7,"name":"ann?age","age":0}""",
      s"""{"uf":"F-{'line':'$L1'}"}""", s"""{"line":"G-{'line':'$L1'}"}""")
    assertFalse(output.contains("""{"line":"id=8&name=bob?age=41"}"""))
  }

  /**
   * "x" is no number, so num and id are 0. The third split part, q, is no number, so p3 is 0.
   * 99999999999 overflows Int, so gid is 0.
   */
  @Test def filtersGiveZeroForTextThatIsNoNumber(): Unit = {
    textIn.send("id=x&name=cy&q", "id=99999999999&name=dan")
    awaitPrinted("""{"line":"id=x&name=cy&q","num":0,"key":"id"}""", """{"line":"id=x&name=cy&q","p1":"id=x","p2":"name=cy","p3":0}""",
      """{"line":"id=x&name=cy&q","id":0,"name":"cy","age":0}""", """{"line":"id=99999999999&name=dan","gid":0,"gname":"dan"}""")
  }

  /**
   * Parser with null arguments and an unknown type returns null and prints the report; Fork with
   * an unknown type leaves the given map empty.
   */
  @Test def unknownTypesAreReported(): Unit = {
    assertTrue(output.contains("Unknown Filter") && output.contains("Unknown Fork Type"))
    assertNull(new Parser(null, null, null, null, null).parseStream("NOPE", JNothing, null))
    assertTrue(output.contains("Unknown Parser"))
    val forks = HashMap[String, Int]()
    new Fork(forks, HashMap()).forkStream("NOPE", JNothing, 0)
    assertTrue(forks.isEmpty)
  }
}
