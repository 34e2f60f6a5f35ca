/*
 * Compiles CoffeeScript source to JavaScript with Rhino. Each compiler object lazily reads its
 * bundled coffee-script.js from the classpath and evaluates it once into a standard scope. compile
 * enters a Context, turns the options map into a JS object, looks up CoffeeScript.compile in that
 * scope and calls it. Script exceptions become Left with the thrown value's text, and output
 * becomes Right.
 */
package com.alvator.cfs

import java.io.{BufferedReader, BufferedWriter, File, FileReader, FileWriter, InputStreamReader}

import org.mozilla.javascript.{Context, Function, JavaScriptException, NativeObject, ScriptableObject}

object CoffeeScriptCompiler {
  def readFile(f: File): String = {
    ARM.run(arm => br2list(arm.manage(new BufferedReader(new FileReader(f)))).mkString("\n"))
  }

  def writeFile(f: File, s: String): Unit = {
    ARM.run(arm => arm.manage(new BufferedWriter(new FileWriter(f))).write(s))
  }

  /**
   * Recurses until readLine returns null and drops line terminators; callers rejoin with "\n", so
   * a trailing newline is lost.
   */
  def br2list(br: BufferedReader): List[String] = br.readLine match {
    case null => Nil
    case s    => s :: br2list(br)
  }

  /**
   * Context.exit in finally pairs with Context.enter on this thread even when f throws.
   */
  def withContext[T](f: Context => T) = {
    try {
      val ctx = Context.enter
      // run in interpreted mode
      ctx.setOptimizationLevel(-1)
      f(ctx)
    } finally {
      Context.exit
    }
  }
}

trait CoffeeScriptCompiler {
  import CoffeeScriptCompiler.withContext

  def CompilerScope: ScriptableObject

  def compile(src: String, options: Map[String,Any]): Either[String,String] = withContext { context =>
    context.setOptimizationLevel(-1)
    val opts = context.newObject(CompilerScope)
    options.foreach { opt =>
      // Each map entry becomes a property on the options object, e.g. ("bare", true) sets
      // opts.bare.
      ScriptableObject.putProperty(opts, opt._1, opt._2)
    }
    val code = Context.javaToJS(src, CompilerScope)
    CompilerScope.get("CoffeeScript", CompilerScope) match {
      case compiler: NativeObject =>
        compiler.get("compile", compiler) match {
          case compilerFn: Function =>
            try {
              Right(compilerFn.call(context, CompilerScope, compiler, Array(code, opts)).asInstanceOf[String])
            } catch {
              case jse: JavaScriptException => Left(jse.getValue.toString)
            }
          case x => throw new IllegalStateException("Unexpected CoffeeScript compile type: " + x.getClass)
        }
      case x => throw new IllegalStateException("Unexpected CoffeeScript type: " + x.getClass)
    }
  }
}

object IcedCoffeeScriptCompiler extends CoffeeScriptCompiler {
  import CoffeeScriptCompiler.{br2list, withContext}

  /**
   * First access reads the source and evaluates the whole compiler script, so the first compile is
   * the slow one.
   */
  lazy val CompilerScope = withContext { context =>
    val scope = context.initStandardObjects
    context.setOptimizationLevel(-1)
    context.evaluateString(scope, CoffeeScriptSource, "iced-coffee-script.js", 1, null)
    scope
  }

  lazy val CoffeeScriptSource = ARM.run { arm =>
    val br = arm.manage(new BufferedReader(new InputStreamReader(getClass.getResourceAsStream("/resources/iced/coffee-script.js"), "UTF-8")))
    br2list(br).mkString("\n")
  }
}

object VanillaCoffeeScriptCompiler extends CoffeeScriptCompiler {
  import CoffeeScriptCompiler.{br2list, withContext}

  lazy val CompilerScope = withContext { context =>
    val scope = context.initStandardObjects
    context.setOptimizationLevel(-1)
    context.evaluateString(scope, CoffeeScriptSource, "coffee-script.js", 1, null)
    scope
  }

  lazy val CoffeeScriptSource = ARM.run { arm =>
    val br = arm.manage(new BufferedReader(new InputStreamReader(getClass.getResourceAsStream("/resources/vanilla/coffee-script.js"), "UTF-8")))
    br2list(br).mkString("\n")
  }
}
