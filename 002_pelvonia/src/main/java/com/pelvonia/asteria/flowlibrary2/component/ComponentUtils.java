/*
 * Writes log bytes to a file through FileUtils and, when a property is given, stores the created
 * file's canonical path in it.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.usutils.file.FileUtils;

import java.io.File;
import java.io.IOException;

public class ComponentUtils {
	
	public static void writeLogFile(File f, byte[] logData, StringProperty logFilePathProp) throws IOException{
        File logFile;
        logFile = FileUtils.createFile(f, logData);
        if (logFilePathProp != null){
            // Resolving the canonical path can throw IOException, which reaches the caller after
            // the file has already been written.
            logFilePathProp.setValue(logFile.getCanonicalPath());
        }
	}
}
