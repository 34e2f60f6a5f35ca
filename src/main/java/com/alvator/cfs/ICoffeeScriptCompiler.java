/*
 * Declares setters for a source file, target directory, verbose, bare and iced flags, plus a
 * method for adding Ant filesets.
 */
package com.alvator.cfs;

import java.io.File;

import org.apache.tools.ant.types.FileSet;

public interface ICoffeeScriptCompiler {

	public void setFile(File file);

	public void setToDir(File toDir);

	public void setVerbose(boolean verbose);

	public void setBare(boolean bare);

	public void setIced(boolean iced);
	
	public void addFileSet(FileSet fileset);
	
}
