/*
 * Reports a file or directory change made through a FileManager. The id is one of UPDATED,
 * DELETED, DIR_MAKED or RENAMED. Only a rename carries a second path.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.file.FileManager;

import java.util.EventObject;

public class FileManagerEvent extends EventObject {
	/** ファイル更新 */
	public static final int UPDATED    = 1;
	/** ファイル削除 */
	public static final int DELETED    = 2;
	/** ディレクトリ作成 */
	public static final int DIR_MAKED  = 3;
	/** ファイル・ディレクトリ 名前変更 */
	public static final int RENAMED    = 4;

	private String _filepath;
	/**
	 * Non-null only for events made with the rename constructor.
	 */
	private String _newpath = null;
	private int    _id;
	
	public FileManagerEvent(FileManager source, String filepath, int id) {
		super(source);
		_filepath = filepath;
		_id = id;
	}
	
	/**
	 * Choosing this constructor is what makes the event a rename; the id is fixed to RENAMED and
	 * the old path goes in the ordinary path slot.
	 */
	public FileManagerEvent(FileManager source, String oldpath, String newpath) {
		super(source);
		_filepath = oldpath;
		_newpath = newpath;
		_id = RENAMED;
	}
	
	/**
	 * ソース取得
	 */
	public FileManager getFileManager() {
		// The cast holds because both constructors only accept a FileManager as the source.
		return (FileManager)getSource();
	}

	/**
	 * イベントID取得
	 */
	public int getId() {
		return _id;
	}

	/**
	 * パス取得
	 */
	public String getFilePath() {
		return _filepath;
	}
	
	/**
	 * 名前変更された時の変更後のパス
	 */
	public String getNewFilePath() {
		return _newpath;
	}
}
