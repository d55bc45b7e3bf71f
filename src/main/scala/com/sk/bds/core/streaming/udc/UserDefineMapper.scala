package com.sk.bds.core.streaming.udc

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader

/**
  * Runs a user's class from the jar at jarPath. The class has a public no-argument constructor and
  * the methods init(String[]), String map(String) and clear(); map takes one JSON record and
  * returns one JSON record ("{}" drops it).
  */
class UserDefineMapper(jarPath: String, className: String) extends Serializable {

  @transient private lazy val loader = new URLClassLoader(Array(new File(jarPath).toURI.toURL), getClass.getClassLoader)
  @transient private var instance: AnyRef = _

  private def call(name: String, types: Array[Class[_]], args: AnyRef*): AnyRef = {
    try instance.getClass.getMethod(name, types: _*).invoke(instance, args: _*)
    catch { case e: InvocationTargetException if e.getCause.isInstanceOf[Exception] => throw e.getCause }
  }

  def init(args: Array[String]): Unit = {
    instance = loader.loadClass(className).getConstructor().newInstance().asInstanceOf[AnyRef]
    call("init", Array(classOf[Array[String]]), args)
  }

  def map(record: String): String = call("map", Array(classOf[String]), record).asInstanceOf[String]

  // The user's clear runs only when init created the instance.
  def clear(): Unit = {
    if (instance != null) call("clear", Array())
    loader.close()
  }
}
