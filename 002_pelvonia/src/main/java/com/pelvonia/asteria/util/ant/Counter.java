package com.pelvonia.asteria.util.ant;

import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Increase(counts up) the property number (integer) value, that has been read from the given source file. 
 * If the source file does not exist, creates it.
 * 
 * <h5>Task Parameters</h5>
 * <table border="1" cellpadding="2" cellspacing="0">
 *   <tr>
 *     <td valign="top"><b>Attribute</b></td>
 *     <td valign="top"><b>Description</b></td>
 *     <td align="center" valign="top"><b>Required</b></td>
 *   </tr>
 *   <tr>
 *     <td valign="top">srcFile</td>
 *     <td valign="top">The source file that the property number value is read/written. If the file referenced by the attribute does not exist, it creates a new one.</td>
 *     <td align="center" valign="top">Yes</td>
 *   </tr>
 *   <tr>
 *     <td valign="top">property</td>
 *     <td valign="top">Oupupt property number. This property should not be previously set - it won't be overwritten.</td>
 *     <td align="center" valign="top">Yes</td>
 *   </tr>
 * </table>
 * 
 */
public class Counter extends Task {
	public void setProperty(String property) {
		this.property = property;
	}
	
	public void setSrcFile(File srcFile) {
		this.srcFile = srcFile;
	}
	
	public void execute() throws BuildException {
		if( srcFile == null ) {
			throw new BuildException("source file not defined");
		}
		
		if( property == null ) {
			throw new BuildException("output property not defined");
		}

		// A missing file starts the count at 0, so the first run yields 1.
		int cnt = 0;
		if( srcFile.exists() ) {
			try {
				// The file must hold a bare integer. A read error is logged and counting restarts
				// from 0. Non-numeric content throws NumberFormatException out of execute.
				cnt = Integer.parseInt(new String(FileUtil.readFile(srcFile)));
			} catch(IOException e) {
				log(e.getMessage(), Project.MSG_ERR);
			}
		}
		
		cnt++;

		// An already-set property is left unchanged, but the file is still incremented.
		getProject().setNewProperty(property, Integer.toString(cnt));
		
		try {
			// A write failure is only logged, and the property already holds the new value.
			FileUtil.writeFile(srcFile, Integer.toString(cnt).getBytes());
		} catch(IOException e) {
			log(e.getMessage(), Project.MSG_ERR);
		}
	}
	
	private File srcFile = null;
	private String property = null;
}
