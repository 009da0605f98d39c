/*
 * Represents a directory-watch trigger of type "ftp" that ties a directory to a TriggerObject. The
 * directory and the object's owner name are held together in a Key, whose equals and hashCode use
 * both strings, so getKey identifies the owner and directory pair. The constructor, setDir and
 * setTriggerObject each build a new Key rather than editing the old one, which keeps the key's
 * owner in step with the current object. A flag records whether subdirectories are included, and
 * toString prefers the trigger name, falling back to the directory.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import java.io.Serializable;

/**
 * Trigger for ftp watching.<BR>
 * 
 */

public class FTPTrigger extends Trigger {
	public static final String TYPE = "ftp";

	private Key _key; // キー。オーナー名とディレクトリ名。

	private boolean _bSubdir = false;

	// 関連するTriggerObject
	private TriggerObject _object;

	static final long serialVersionUID = 1579187158915834928L;

	/**
	 * constructer.<BR>
	 */
	public FTPTrigger(String dir, TriggerObject obj) {
		super(TYPE);
		// A null or empty directory becomes "." and backslashes become forward slashes, so "a\b"
		// and "a/b" produce equal keys.
		if (dir == null || dir.length() == 0)
			dir = ".";
		else
			dir = dir.replace('\\', '/');
		// obj must not be null, since its owner name is read to build the key.
		_key = new Key(obj.getOwnerName(), dir);
		_object = obj;
	}

	/**
	 * ディレクトリを返す。<BR>
	 * 
	 * @return String ディレクトリ
	 */
	public String getDir() {
		return _key.getDir();
	}

	public void setDir(String dir) {
		if (dir == null || dir.length() == 0)
			dir = ".";
		else
			dir = dir.replace('\\', '/');
		// Applies the same normalization as the constructor and takes the owner from the current
		// object, so that object must already be set.
		_key = new Key(_object.getOwnerName(), dir);
	}

	public boolean isRunWithSubDirectory() {
		return _bSubdir;
	}

	public void setRunWithSubDirectory(boolean b) {
		_bSubdir = b;
	}

	/**
	 * Keyを返す。<BR>
	 * 
	 * @return Key
	 */
	public Object getKey() {
		return _key;
	}

	public String[] getKeyStrings() {
		String[] ret = new String[1];
		ret[0] = getDir();
		return ret;
	}

	/**
	 * 関連するTriggerObjectを返す。<BR>
	 * 
	 * @return TriggerObject 関連するオブジェクト
	 */
	public TriggerObject getTriggerObject() {
		return _object;
	}

	public void setTriggerObject(TriggerObject obj) {
		// The key is rebuilt so that its owner follows the new object while the directory stays
		// the same.
		_key = new Key(obj.getOwnerName(), _key.getDir());
		_object = obj;
	}

	/**
	 * 関連するオブジェクトを返す。<BR>
	 * 
	 * @return Object
	 */
	public Object getRelatedObject() {
		return _object;
	}

	/**
	 * 起動ユーザ名を返す。<BR>
	 * 
	 * @return String
	 */
	public String getOwnerName() {
		return _object.getOwnerName();
	}

	/**
	 * このデータを一意に特定するキーオブジェクト。実体は２つのStringを保持
	 */
	public static class Key implements Serializable {
		private String _dir; // ディレクトリ
		private String _owner; // 実行ユーザ名

		static final long serialVersionUID = -5732562186426502970L;

		/**
		 * コンストラクタ。<BR>
		 * 
		 * @param owner
		 *            FlowOwner
		 * @param dir
		 *            検索対象ディレクトリ
		 */
		public Key(String owner, String dir) {
			_owner = owner;
			_dir = dir;
		}

		/**
		 * dirを返す。<BR>
		 * 
		 * @return String
		 */
		public String getDir() {
			return _dir;
		}

		/**
		 * 実行ユーザを返す。<BR>
		 * 
		 * @return String
		 */
		public String getOwnerName() {
			return _owner;
		}

		/**
		 * ハッシュコードを返す。<BR>
		 * 
		 * @return int
		 */
		public int hashCode() {
			// Example: owner "u" and dir "d" hash as the string "u.d". Equal keys have equal
			// fields, so they give equal hashes.
			String s = _owner + "." + _dir;
			return s.hashCode();
		}

		/**
		 * 自分自身か、フィールドの値が全て同じか調べる。<BR>
		 * 
		 * @param o
		 *            Object
		 * @return bool
		 */
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o instanceof Key) {
				Key rval = (Key) o;
				return _owner.equals(rval._owner) && _dir.equals(rval._dir);
			}
			return false;
		}
	}

	/**
	 * 詳細表示用のStringを返す。
	 * 
	 * @return String
	 */
	public String getDetailString() {
		return _object.toString() + "=" + getDir();
	}

	/**
	 * デバッグ用のStringを返す。<BR>
	 * 
	 * @return String
	 */
	public String toString() {
		return getName() == null ? getDir() : getName();
	}
}
