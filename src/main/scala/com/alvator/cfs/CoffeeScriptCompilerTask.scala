package com.alvator.cfs

import java.io.File

import org.apache.tools.ant.{Task, BuildException}
import org.apache.tools.ant.types.FileSet

import scala.collection.mutable.ListBuffer

class CoffeeScriptCompilerTask extends Task with ICoffeeScriptCompiler {
  private var _file: File = null
  private var _filesets = ListBuffer[FileSet]()
  private var _toDir: File = null
  private var _verbose = false
  private var _bare = false
  private var _iced = false

  def setFile(file: File) = _file = file
  def addFileSet(fileset: FileSet): Unit = _filesets += fileset
  def setToDir(file: File) = _toDir = file
  def setVerbose(b: Boolean) = _verbose = b
  def setBare(b: Boolean) = _bare = b
  def setIced(b: Boolean) = _iced = b

  override def execute(): Unit = {
    if (_file == null && _filesets.isEmpty) {
      throw new BuildException("file/fileset not defined")
    }
    // When both are set, file wins and filesets are ignored.
    if (_file == null) {
      _filesets.foreach(fs => {
        val ds = fs.getDirectoryScanner(getProject)
        val dir = ds.getBasedir
        ds.getIncludedFiles.foreach(filename =>  {
          processFile(dir, new File(dir, filename))
          })
        })
    } else {
      processFile(_file.getParentFile, _file)
    }
  }

  def processFile(baseDir: File, in: File) = {
    val out = outputFile(baseDir, in)
    // Compiles only when the output is missing or older than the source.
    if (!out.exists() || in.lastModified() > out.lastModified()) {
      try {
        val source = CoffeeScriptCompiler.readFile(in)
        if (_verbose) log("compiling: " + in + " to " + out)
        val compileOptions = Map("source" -> in.getAbsoluteFile, "bare" -> _bare)
        val compiler: CoffeeScriptCompiler = if (_iced) IcedCoffeeScriptCompiler else VanillaCoffeeScriptCompiler
        compiler.compile(source, compileOptions) match {
          case Left(err) => {
            log("Error in: " + in + ": " + err)
            throw new BuildException("compile error: " + err)
          }
          case Right(compiled) => {
             CoffeeScriptCompiler.writeFile(out, compiled)
          }
        }
      } catch {
        // Rethrows compile errors unchanged so they aren't wrapped as "unexpected error".
        case e: BuildException => throw e
        case e :Exception => log("Unexpected error in: " + in + ": " + e)
          throw new BuildException("unexpected error", e)
      }
    }
  }

  def outputFile(baseDir: File, in: File): File = {
    if (_toDir == null) {
      new File(in.getParentFile, jsName(in.getName))
    } else {
      // mirror the input's path relative to baseDir under _toDir
      val baseName = baseDir getAbsolutePath
      val inName = in.getParentFile.getAbsolutePath
      // Assumes in lies under baseDir. For baseDir /src and in /src/a/x.coffee, the suffix "/a"
      // gives _toDir/a. For a single file, baseDir is its parent, so output lands directly in
      // _toDir.
      val outPath = new File(_toDir.getAbsolutePath + inName.substring(baseName.length))
      // This runs before the up-to-date check, so directories are created even when nothing is
      // compiled.
      outPath.mkdirs
      new File(outPath, jsName(in.getName))
    }
  }

  def jsName(name: String) = {
    val idx = name lastIndexOf "."
    // Replaces the last extension: "a.b.coffee" becomes "a.b.js", and "Makefile" becomes
    // "Makefile.js".
    if (idx >= 0) (name substring (0, idx + 1)) + "js"
    else name + ".js"
  }
}
