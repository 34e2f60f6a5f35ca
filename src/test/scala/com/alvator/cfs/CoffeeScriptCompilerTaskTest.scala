/*
 * Drives the coffee Ant task end to end. Each test writes sources into a fresh temporary
 * directory, runs a generated build file through a real Ant Project, then reads back the written
 * JavaScript or the BuildException message. Ant's log goes into a byte buffer, so verbose output
 * can be checked.
 */
package com.alvator.cfs

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import org.apache.tools.ant.{BuildException, DefaultLogger, Project, ProjectHelper}
import org.junit.Assert._
import org.junit.Test

class CoffeeScriptCompilerTaskTest {
  val dir = Files.createTempDirectory("cfs").toFile
  val log = new ByteArrayOutputStream

  def write(name: String, text: String): File = {
    val f = new File(dir, name)
    // Creates nested folders such as src/lib or out before writing.
    f.getParentFile.mkdirs
    CoffeeScriptCompiler.writeFile(f, text)
    f
  }

  def read(name: String) = CoffeeScriptCompiler.readFile(new File(dir, name))

  /** Runs `task` from a build file in `dir`, as `ant` would after a taskdef of the task. */
  def ant(task: String): Unit = {
    // The build file binds the name coffee to the task class and wraps the given XML in a single
    // target t.
    val buildFile = write("build.xml", "<project><taskdef name='coffee' classname='" +
      classOf[CoffeeScriptCompilerTask].getName + "'/><target name='t'>" + task + "</target></project>")
    val project = new Project
    val logger = new DefaultLogger
    logger.setOutputPrintStream(new PrintStream(log))
    logger.setMessageOutputLevel(Project.MSG_INFO)
    project.addBuildListener(logger)
    project.init()
    project.setBasedir(dir.getPath) // else Surefire's basedir property would win
    ProjectHelper.configureProject(project, buildFile)
    project.executeTarget("t")
  }

  def antFails(task: String): String =
    // fail throws an AssertionError, which this catch does not take, so a task that succeeds fails
    // the test; the empty string only satisfies the return type.
    try { ant(task); fail("no BuildException"); "" } catch { case e: BuildException => e.getMessage }

  @Test def compilesFileBesideItsSource(): Unit = {
    write("a.coffee", "x = 1")
    ant("<coffee file='a.coffee'/>")
    assertEquals("(function() {\n  var x;\n\n  x = 1;\n\n}).call(this);", read("a.js"))
  }

  @Test def bareLeavesOutTheWrapper(): Unit = {
    write("a.coffee", "x = 1")
    ant("<coffee file='a.coffee' bare='true'/>")
    assertEquals("var x;\n\nx = 1;", read("a.js"))
  }

  @Test def compilesFileIntoToDir(): Unit = {
    write("src/lib/a.coffee", "x = 1")
    // The source's folders are not kept for a single file: src/lib/a.coffee lands at out/a.js.
    ant("<coffee file='src/lib/a.coffee' toDir='out'/>")
    assertTrue(read("out/a.js").contains("x = 1;"))
  }

  @Test def mirrorsFilesetUnderToDirAndLogsWhenVerbose(): Unit = {
    write("src/a.coffee", "x = 1")
    write("src/lib/b.coffee", "y = 2")
    ant("<coffee toDir='out' verbose='true'><fileset dir='src'/></coffee>")
    assertTrue(read("out/a.js").contains("x = 1;"))
    assertTrue(read("out/lib/b.js").contains("y = 2;"))
    // The expected log names both files by absolute paths under dir.
    assertTrue(log.toString.contains("compiling: " + new File(dir, "src/lib/b.coffee") + " to " + new File(dir, "out/lib/b.js")))
  }

  @Test def compilesOnlyWhenSourceIsNewerThanOutput(): Unit = {
    val src = write("a.coffee", "x = 1")
    val out = write("a.js", "old")
    // Output is 10 seconds newer, so the first run must leave "old" in place; the source is then
    // made 10 seconds newer still, and the second run recompiles.
    out.setLastModified(src.lastModified + 10000)
    ant("<coffee file='a.coffee'/>")
    assertEquals("old", read("a.js"))
    src.setLastModified(out.lastModified + 10000)
    ant("<coffee file='a.coffee'/>")
    assertTrue(read("a.js").contains("x = 1;"))
  }

  @Test def compilesAwaitWhenIced(): Unit = {
    write("a.iced", "await setTimeout defer(), 10")
    ant("<coffee file='a.iced' iced='true'/>")
    assertTrue(read("a.js").contains("new iced.Deferrals("))
  }

  @Test def failsTheBuild(): Unit = {
    write("bad.coffee", "a = (")
    assertTrue(antFails("<coffee file='bad.coffee'/>").startsWith("compile error: SyntaxError"))
    // With neither file nor fileset, the task fails with this exact message.
    assertEquals("file/fileset not defined", antFails("<coffee/>"))
  }

  @Test def jsNameReplacesTheLastExtension(): Unit = {
    val task = new CoffeeScriptCompilerTask
    // Only the text after the last dot is replaced; a name with no dot gets .js appended.
    assertEquals("a.b.js", task.jsName("a.b.coffee"))
    assertEquals("Makefile.js", task.jsName("Makefile"))
  }
}
