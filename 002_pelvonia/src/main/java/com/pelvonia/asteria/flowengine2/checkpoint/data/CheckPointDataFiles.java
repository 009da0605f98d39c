/*
 * Holds a pair of checkpoint data files, a new one and an old one, set by the two-argument
 * constructor or the setters; with the no-argument constructor both stay null.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import java.io.File;

/**
 * チェックポイントデータファイルのファイルを管理するデータ入れのクラス。
 */
public class CheckPointDataFiles {
	private File _newFile = null;
	private File _oldFile = null;

	public CheckPointDataFiles() {
		super();
	}

	public CheckPointDataFiles(File newFile, File oldFile) {
		super();
		_newFile = newFile;
		_oldFile = oldFile;
	}

	public File getNewFile() {
		return _newFile;
	}
	
	public File getOldFile() {
		return _oldFile;
	}
	public void setNewFile(File file) {
		_newFile = file;
	}
	
	public void setOldFile(File file) {
		_oldFile = file;
	}
	

}
