/*
 * Checks that ARM closes managed resources in reverse order after the body, and that runOpt turns
 * a thrown error into None while still closing them.
 */
package com.alvator.cfs

import scala.collection.mutable.ListBuffer

import org.junit.Assert._
import org.junit.Test

class ARMTest {
  /**
   * JUnit builds a new instance per test, so this close log starts empty each time.
   */
  val closed = ListBuffer[String]()

  class Resource(name: String) {
    def close(): Unit = closed += name
  }

  @Test def runClosesResourcesInReverseOrder(): Unit = {
    assertEquals(3, ARM.run { arm => arm.manage(new Resource("a")); arm.manage(new Resource("b")); 3 })
    assertEquals(List("b", "a"), closed.toList)
  }

  @Test def runOptGivesNoneOnFailureAndStillCloses(): Unit = {
    assertEquals(None, ARM.runOpt[Int] { arm => arm.manage(new Resource("a")); throw new Error("boom") })
    assertEquals(List("a"), closed.toList)
  }
}
