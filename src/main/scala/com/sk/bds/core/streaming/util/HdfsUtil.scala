package com.sk.bds.core.streaming.util

import java.io.ByteArrayOutputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.io.IOUtils

class HdfsUtil() {

  private val conf = new Configuration()
  /**
   * The filesystem comes from the default configuration, not from the scheme of the path.
   */
  private val fileSystem = FileSystem.get(conf)

  def read(filename: String): String = {
    val path = new Path(filename)
    val inputStream = fileSystem.open(path)
    val outputStream = new ByteArrayOutputStream
    // This overload closes both streams when copying ends.
    IOUtils.copyBytes(inputStream, outputStream, conf)
    // Bytes are decoded with the platform default charset.
    outputStream.toString
  }
}
