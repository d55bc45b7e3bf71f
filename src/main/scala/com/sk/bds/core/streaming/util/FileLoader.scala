package com.sk.bds.core.streaming.util

import scala.io.Source

object FileLoader{

  def load(path: String) : String = {
    // Only paths with this exact prefix go through HDFS.
    if(path.startsWith("hdfs://")) {
      val buf = (new HdfsUtil).read(path)
      buf.mkString
    }
    else{
      val source= Source.fromFile(path)
      val text = try source.mkString finally source.close()
      text
    }
  }
}
