package com.sk.bds.core.streaming.util

import java.io.ByteArrayOutputStream

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.IOUtils

class HdfsUtil() {

  private val conf = new Configuration()

  def read(filename: String): String = {
    val path = new Path(filename)
    // The file system is chosen from the path's scheme and authority.
    val inputStream = path.getFileSystem(conf).open(path)
    val outputStream = new ByteArrayOutputStream
    // This overload closes both streams when copying ends.
    IOUtils.copyBytes(inputStream, outputStream, conf)
    // Bytes are decoded with the platform default charset.
    outputStream.toString
  }
}
