/*
 * Drives one shared streaming flow through the EVENT and SQL function components. The companion
 * object starts a seven-branch flow once before all tests, fed by five loopback line servers, and
 * stops it after them. Each test writes CSV lines to a server and waits for the JSON row that the
 * stdout writer prints into the captured output. All tests share that flow and output buffer, so
 * each uses ids the others do not, and the reload test rewrites ruleFile in place.
 */
package com.sk.bds.core.streaming

import java.nio.file.{Files, Paths}

import com.sk.bds.core.streaming.Harness._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

object FunctionsTest {
  val orders = new LineServer(19121)
  val orders2 = new LineServer(19122)
  val pays2 = new LineServer(19123)
  val sqlIn = new LineServer(19124)
  val windowIn = new LineServer(19125)
  /**
   * $$ puts a literal $ into the interpolated text, so rule("big", "amount > 100") binds $o :
   * Order(amount > 100) from entry point "orders" and adds "big:" plus the id to alerts.
   */
  def rule(name: String, condition: String): String =
    s"""rule "$name" when $$o : Order($condition) from entry-point "orders" then alerts.add("$name:" + $$o.getId()); end"""
  val ruleFile: String = file(rule("big", "amount > 100"))
  /**
   * Pairs an Ord2 and a Pay2 with equal ids from entry points "o" and "p", so 5,pen and 5,30 give
   * "paid:5:30".
   */
  val joinRule: String = file("""rule "match" when $o : Ord2() from entry-point "o" $p : Pay2(id == $o.id) from entry-point "p"
    then matches.add("paid:" + $o.getId() + ":" + $p.getPaid()); end""")
  def event(props: String): String = comp("FUNCTION", "EVENT", props)
  def sql(props: String): String = comp("FUNCTION", "SQL", props)

  /**
   * Branches o2 and p2 only parse, and "both" and "join" have no reader and take those tables
   * through sourceBranches. Branch sq carries the unknown FUNCTION subtype NOPE that
   * unknownFunctionIsReported looks for.
   */
  @BeforeAll def startFlow(): Unit = start(flow(Seq(
    branch("ev", tcp(19121), csv("Order", "\"id:int\",\"amount:int\""),
      event(s""""ruleFilePath":"$ruleFile","entryPoints":["orders"],"tableName":"alert","newColumn":"alerts""""), stdout),
    branch("o2", tcp(19122), csv("Ord2", "\"id:int\",\"item\"")),
    branch("p2", tcp(19123), csv("Pay2", "\"id:int\",\"paid:int\"")),
    branch("sq", tcp(19124), csv("s", "\"k\",\"v:int\""),
      sql(""""sql":"select k, v * 2 as v2 from s","tableName":"s2","columns":["k","v2:int"]"""), comp("FUNCTION", "NOPE", ""), stdout),
    branch("sqw", tcp(19125), csv("w", "\"k\""),
      sql(""""sql":"select count(*) as seen from w","window":4000,"tableName":"w2","columns":["seen:long"]"""), stdout),
    branch("both", event(s""""ruleFilePath":"$joinRule","sourceBranches":["o2","p2"],"entryPoints":["o","p"],"tableName":"m","newColumn":"matches""""), stdout),
    branch("join", sql(""""sql":"select o.id, o.item, p.paid from Ord2 o join Pay2 p on o.id = p.id","window":3000,"sourceBranches":["o2","p2"],"tableName":"j","columns":["id:int","item","paid:int"]"""), stdout))))

  @AfterAll def stopFlow(): Unit = stop()
}

class FunctionsTest {
  import FunctionsTest._

  /**
   * 2,50 fails amount > 100, so only big:1 prints. After the rewrite, the 1.5 s sleep passes the
   * 1000 ms batch interval before new lines go out, so 3,40 meets the small rule and 4,400 no
   * longer meets big.
   */
  @Test def eventRulesThenReloadAfterTheFileChanges(): Unit = {
    orders.send("1,150", "2,50")
    awaitPrinted("""{"alerts":"big:1"}""")
    assertFalse(output.contains("big:2"))
    Files.write(Paths.get(ruleFile), rule("small", "amount < 100").getBytes)
    awaitPrinted("[Rule] Check Updated Rule: true")
    Thread.sleep(1500)
    orders.send("3,40", "4,400")
    awaitPrinted("""{"alerts":"small:3"}""")
    assertFalse(output.contains("big:4"))
    // A rule file that does not build leaves the running rules in place.
    Files.write(Paths.get(ruleFile), "rule \"broken\" when".getBytes)
    // Waiting for a second reload message, rather than the first again, ties the check below to
    // the broken file.
    await("the second update")(count("[Rule] Check Updated Rule: true") == 2)
    orders.send("5,20")
    awaitPrinted("""{"alerts":"small:5"}""")
  }

  @Test def eventRulesOverTwoSourceBranchesMakeANewBranch(): Unit = {
    orders2.send("5,pen")
    pays2.send("5,30")
    awaitPrinted("""{"matches":"paid:5:30"}""")
  }

  @Test def sqlOnOneBranchChangesItsColumns(): Unit = {
    sqlIn.send("a,2")
    awaitPrinted("""{"k":"a","v2":4}""")
  }

  /**
   * The 4000 ms window spans several 1000 ms batches, so x and y sent 1.5 s apart are counted
   * together as seen 2.
   */
  @Test def sqlWindowSpansBatches(): Unit = {
    windowIn.send("x")
    Thread.sleep(1500)
    windowIn.send("y")
    awaitPrinted("""{"seen":2}""")
  }

  /**
   * Id 6 differs from the id 5 the event test sends over the same two servers, so each test's
   * printed row is its own.
   */
  @Test def sqlJoinsTwoSourceBranches(): Unit = {
    orders2.send("6,ink")
    pays2.send("6,12")
    awaitPrinted("""{"id":6,"item":"ink","paid":12}""")
  }

  /**
   * No input is sent, so the report must already be in the output captured since startFlow.
   */
  @Test def unknownFunctionIsReported(): Unit = assertTrue(output.contains("Unknown Function"))
}
