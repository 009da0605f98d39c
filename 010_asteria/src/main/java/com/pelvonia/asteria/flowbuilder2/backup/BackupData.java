/*
 * Wraps one numbered backup file for display and management. The constructor builds a list label
 * from the file's last extension and its last-modified time. getComment lazily reads the sibling
 * file whose name is the canonical path plus ".comment", then caches it. delete removes that
 * sibling before the backup itself.
 */
package com.pelvonia.asteria.flowbuilder2.backup;

import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * バックアップデータ<br>
 */
public class BackupData {
	/** バックアップファイル */
	private File _file;

	/** コメント */
	private String _comment = null;

	/** 表示文字列 */
	private String _name;

	/**
	 * コンストラクタ
	 */
	BackupData(File file) {
		_file = file;
		StringBuffer buf = new StringBuffer();
		// For a file named "flow.xml.3" the label starts with "3:" and then the timestamp; a name
		// with no dot gives the timestamp alone.
		int idx = file.getName().lastIndexOf('.');
		if(idx != -1) {
			buf.append(file.getName().substring(idx + 1));
			buf.append(':');
		}
		buf.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(getDate()));
		_name = buf.toString();
	}
	
	/**
	 * バックアップファイルを返します。<br>
	 * @return	バックアップファイル
	 */
	public File getFile() {
		return _file;
	}
	
	/**
	 * 作成日を返します。<br>
	 * @return	作成日
	 */
	public Date getDate() {
		return new Date(_file.lastModified());
	}
	
	/**
	 * コメントを返します。<br>
	 * @return	コメント
	 */
	public String getComment() {
		if(_comment != null) {
			return _comment;
		}
		try {
			File f = new File(_file.getCanonicalPath() + ".comment");
			if(f.exists()) {
				byte[] b = FileUtil.readFile(f);
				_comment = new String(b);
			}
		} catch (IOException e) {
			// 何もしない
		}
		// The empty string is cached when the comment file is missing or unreadable, so later
		// calls return without touching the disk.
		if(_comment == null) {
			_comment = "";
		}
		return _comment;
	}
	
	/**
	 * 自身とコメントを削除します。<br>
	 */
	public void delete() {
		try {
			File f = new File(_file.getCanonicalPath() + ".comment");
			if(f.exists()) {
				f.delete();
			}
		} catch (IOException e) {
			// 何もしない
		}
		_file.delete();
	}
	
	/**
	 * 文字列表現を返します。<br>
	 * ファイルの拡張子と作成日を返します。<br>
	 * @return	文字列表現
	 */
	public String toString() {
		return _name;
	}
}
