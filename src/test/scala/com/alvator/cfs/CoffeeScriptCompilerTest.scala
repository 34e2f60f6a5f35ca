/*
 * Checks that the vanilla compiler returns Right with bare JavaScript on success and Left with a
 * SyntaxError message on bad input.
 */
package com.alvator.cfs

import org.junit.Assert._
import org.junit.Test

class CoffeeScriptCompilerTest {
  @Test def compileGivesJavaScriptOrTheError(): Unit = {
    assertEquals(Right("var x;\n\nx = 1;\n"), VanillaCoffeeScriptCompiler.compile("x = 1", Map("bare" -> true)))
    val Left(error) = VanillaCoffeeScriptCompiler.compile("a = (", Map())
    assertTrue(error, error.startsWith("SyntaxError"))
  }
}
