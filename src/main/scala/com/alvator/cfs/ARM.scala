/*
 * Tracks closeable resources on a per-scope stack and closes them when a block ends. ARM.run makes
 * a fresh instance, passes it to the block and closes everything it managed in a finally clause.
 * runOpt does the same, but prints any throwable's stack trace and returns None instead of
 * rethrowing.
 */
package com.alvator.cfs

import java.io.{IOException, InputStream, OutputStream, Reader, Writer}
import java.sql. {Connection, ResultSet, Statement}

import scala.language.reflectiveCalls
import scala.collection.mutable.Stack

class ARM {
  type MyCloseable = {
    def close(): Unit
  }

  /**
   * Listed JDK and JDBC types are closed directly, so their exceptions propagate; any other object
   * is closed reflectively, with IOException ignored and other exceptions only printed.
   */
  def close(closeable: MyCloseable) = closeable match {
    case c: InputStream  => c.close()
    case c: OutputStream => c.close()
    case c: Reader       => c.close()
    case c: Writer       => c.close()
    case c: Connection   => c.close()
    case c: Statement    => c.close()
    case c: ResultSet    => c.close()
    case _ => try { closeable.close() } catch {
      case e: IOException =>
      case e: Exception   => println("Unexpected error during close: " + e)
    }
  }

  val resources = Stack[MyCloseable]()

  def manage[T <: MyCloseable](resource: T): T = {
    // A null resource is returned but never registered, so nothing tries to close it.
    if (resource != null) resources.push(resource)
    resource
  }

  def closeAll() = {
    // Stack iteration starts at the top, so the most recently managed resource closes first.
    resources.foreach(close)
    resources.clear()
  }
}

object ARM {
  def run[T](fn: ARM => T): T = {
    val arm = new ARM
    try {
      fn(arm)
    } finally {
      arm.closeAll
    }
  }

  def runOpt[T](fn: ARM => Option[T]): Option[T] = {
    val arm = new ARM
    try {
      fn(arm)
    } catch {
      case e: Throwable =>
        e.printStackTrace()
        None
    } finally {
      arm.closeAll
    }
  }
}
