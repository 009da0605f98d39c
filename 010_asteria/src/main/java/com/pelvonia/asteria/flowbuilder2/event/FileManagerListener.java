/*
 * Receives FileManagerEvent notifications, one method per event kind. It also lets a listener
 * refuse a deletion through canDelete, which returns true to allow it and false to block it.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.repository.FileInfo;

import java.util.EventListener;

public interface FileManagerListener extends EventListener {
	/**
	 * ディレクトリ・ファイルの情報変更
	 */
	void fileUpdated(FileManagerEvent e);

	/**
	 * ディレクトリ・ファイルの削除
	 */
	void fileDeleted(FileManagerEvent e);

	/**
	 * ディレクトリ作成
	 */
	void directoryMaked(FileManagerEvent e);
	
	/**
	 * ファイル名変更
	 */
	void fileRenamed(FileManagerEvent e);

	/**
	 * ファイル・ディレクトリが削除可能かどうか
	 * @param fi 削除対象ファイル情報
	 * @return true=削除可、false=削除不可
	 */
	boolean canDelete(FileInfo fi);
}
