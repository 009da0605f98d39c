/*
 * Keeps one process-wide current directory that every file chooser from getInstance opens at,
 * starting at the user profile directory. setupProfile loads a saved path into it, and
 * collectProfile writes its canonical path back under one key. Calling them around a session lets
 * the directory set in one run be reused in the next.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.util.JFileChooserEx;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 *  ファイルチューザユーティリティ
 */
public class FileChooserUtil {
	private static final String PROFILE_KEY = "FileChooser.currentDirectory";

	// 現在のディレクトリ
	private static File _currentDirectory = ClientPathManager.getUserProfileDir();

	/**
	 *  現在のディレクトリを返す
	 *
	 *  @return 現在のディレクトリ
	 */
	public static File getCurrentDirectory() {
		return _currentDirectory;
	}

	/**
	 *  現在のディレクトリを設定する
	 *
	 *  @param  f   新しい現在ディレクトリ
	 */
	public static void setCurrentDirectory(File f) {
		_currentDirectory = f;
	}

	/**
	 *  ユーザープロファイルコレクタ
	 *
	 *	このメソッドはユーザープロファイルコレクタ関数です。
	 *
	 *  @param  profile  ユーザープロファイル
	 */
	public static void collectProfile(UserProfile profile) {
		try {
			// If the canonical path cannot be resolved, the IOException is swallowed and nothing
			// is written for the key.
			profile.set(PROFILE_KEY, _currentDirectory.getCanonicalPath());
		} catch (IOException e) {}
	}

	/**
	 *  ユーザープロファイルセットアップ
	 *
	 *	このメソッドはユーザープロファイルセットアップ関数です。
	 *
	 *  @param  profile  ユーザープロファイル
	 */
	public static void setupProfile(UserProfile profile) {
		String s = profile.getString(PROFILE_KEY);
		// A missing key leaves the current directory as it was.
		if (s != null) {
			_currentDirectory = new File(s);
		}
	}

	/**
	 *  ファイルチューザを返す
	 *
	 *  @return ファイルチューザ
	 */
	public static JFileChooser getInstance() {
		JFileChooserEx ret = new JFileChooserEx(_currentDirectory);
		ret.setAcceptAllFileFilterUsed(true);
		return ret;
	}
}
