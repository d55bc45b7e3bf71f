package com.sk.bds.core.streaming.util

import scala.io.Source

object FileLoader{

  def load(path: String) : String = {
    if(path.startsWith("hdfs://")) {
      (new HdfsUtil).read(path)
    }
    else{
      val source= Source.fromFile(path)
      // The finally block closes the file even if reading fails.
      try source.mkString finally source.close()
    }
  }
}
