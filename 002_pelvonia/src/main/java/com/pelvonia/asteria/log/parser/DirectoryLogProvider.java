/*
 * Lists file names in a log directory: the application kind lists its subdirectory, and other
 * kinds keep the names containing the kind text.
 */
package com.pelvonia.asteria.log.parser;

import java.io.File;
import java.util.Vector;

public class DirectoryLogProvider implements LogListProvider{
	
	private File _dir;
	
	public DirectoryLogProvider(File dir){
		_dir = dir;
	}

	/**
	 * kind는 파일명에 대한 구분자를 의미한다.
	 * ex) sms_mon.log , sms_mon.log.20080101
	 */
	public String[] getLogFileNames(String kind) {
		// A missing base directory, or a base that is not a directory, yields null rather than an
		// empty array.
		if (_dir == null || !_dir.exists() || !_dir.isDirectory()) return null;
		if(kind.equals(LogItemProvider.APPLICATION_LOGDIR)){
			File dir = new File(_dir, LogItemProvider.APPLICATION_LOGDIR);
			return dir.list();
		} else {
			File[] files = _dir.listFiles();
			if (files == null || files.length == 0) return null;
			Vector<String> list = new Vector<String>();
			int fileCount = files.length;
			for(int i=0; i < fileCount; i++) {
				String fileName = files[i].getName();
				// Matches anywhere in the name, not only at the start: kind "mon" also matches
				// "sms_mon.log".
				if(fileName.indexOf(kind) != -1) list.add(fileName);
			}
			// When nothing matches, the result is also null.
			if (list == null || list.size() == 0 ) return null;
			String[] fileNames = new String[list.size()];
			int listSize = list.size();
			for(int i=0; i < listSize; i++)
				fileNames[i] = list.get(i);
			
			return fileNames;
		}
	}

}
