package com.sk.bds.core.streaming

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties

import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.kafka.common.utils.Time
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/**
  * Starts the servers that jobs need, on loopback: ZooKeeper + Kafka (ZooKeeper mode), HDFS
  * (MiniDFSCluster) and the Elasticsearch stand-in. Tests start what they use; main starts all for
  * a hand run and writes target/hadoop-conf/core-site.xml for HADOOP_CONF_DIR.
  */
object Servers {
  val zkQuorum = "127.0.0.1:21810"
  val brokers = "127.0.0.1:19092"
  val hdfsUrl = "hdfs://127.0.0.1:19000"
  val esPort = 19200

  private def tmp(name: String): File = Files.createTempDirectory(name).toFile

  lazy val kafka: KafkaServer = {
    val zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 21810), 100)
    zk.startup(new ZooKeeperServer(tmp("zk"), tmp("zk"), 2000))
    val p = new Properties()
    p.put("broker.id", "0")
    p.put("zookeeper.connect", zkQuorum)
    p.put("listeners", "PLAINTEXT://" + brokers)
    p.put("log.dirs", tmp("kafka").getPath)
    p.put("num.partitions", "2")
    p.put("offsets.topic.replication.factor", "1")
    p.put("group.initial.rebalance.delay.ms", "0")
    val server = new KafkaServer(KafkaConfig.fromProps(p), Time.SYSTEM, None, false)
    server.startup()
    server
  }

  lazy val hdfs: MiniDFSCluster = {
    val conf = new Configuration()
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp("hdfs").getPath)
    new MiniDFSCluster.Builder(conf).nameNodePort(19000).numDataNodes(1).build()
  }

  /** A folder holding core-site.xml that points the default file system at hdfs. */
  lazy val hadoopConfDir: File = {
    val dir = new File("target/hadoop-conf")
    dir.mkdirs()
    Files.write(new File(dir, "core-site.xml").toPath, ("<configuration><property><name>fs.defaultFS</name><value>" +
      hdfsUrl + "</value></property></configuration>").getBytes)
    dir
  }

  lazy val elasticsearch: standin.ElasticsearchServer = new standin.ElasticsearchServer(esPort)

  def main(args: Array[String]): Unit = {
    kafka; hdfs; elasticsearch
    println("ZooKeeper " + zkQuorum + ", Kafka " + brokers + ", HDFS " + hdfsUrl + ", Elasticsearch 127.0.0.1:" + esPort)
    println("HADOOP_CONF_DIR=" + hadoopConfDir.getAbsolutePath)
    Thread.currentThread.join()
  }
}
