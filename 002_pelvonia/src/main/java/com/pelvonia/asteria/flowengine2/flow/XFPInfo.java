/*
 * Records a snapshot of a project file's owner, file name, size and last-modified time, taken when
 * the object is built. A plain or missing path is read directly. A directory is marked as a system
 * project, gets an .xfp name, and sums its entries. The project name and registered flag stay
 * unset until setProjectId is called with an ID whose owner and file name match.
 */
package com.pelvonia.asteria.flowengine2.flow;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * プロジェクトファイルの情報を保存するクラスです。
 * 
 */
public class XFPInfo implements Serializable {

	/** ファイル名 */
	private String _filename = null;
	/** ユーザ名 */
	private String _ownername = null;
	/** プロジェクト名 */
	private String _project = null;
	/**
	 * Zero when the file does not exist, because File.lastModified and File.length return 0 then.
	 */
	private long _lastmodified = 0;
	private long _length = 0;
	private boolean _registered = false;
	private boolean _system = false;

	static final long serialVersionUID = 5354215877412213623L;

	/**
	 * コンストラクタ。ユーザ名、ファイルを指定して作成します。
	 * 
	 * @param ownername ユーザ名
	 * @param file ファイル
	 */
	public XFPInfo(String ownername,File file) {
		_ownername = ownername;
		// A path that does not exist also takes this branch, giving zero time and length.
		if(file.isFile() || !file.exists()) {
			_filename = file.getName();
			_lastmodified = file.lastModified();
			_length = file.length();
		} else {
			_system = true;
			File [] files = file.listFiles();
			// A directory "foo" is reported as "foo.xfp".
			_filename = file.getName() + ".xfp";
			_length = 0;
			_lastmodified = 0;
			// Only direct entries count, for example two files of 100 and 250 bytes give 350, with
			// the newer timestamp kept.
			for(int i = 0; i < files.length; ++i) {
				_length += files[i].length();
				if(files[i].lastModified() > _lastmodified) {
					_lastmodified = files[i].lastModified();
				}
			}
		}
	}

	/**
	 * ファイル名を取得します。
	 * 
	 * @return ファイル名
	 */
	public String getFileName() {
		return _filename;
	}

	/**
	 * ユーザ名を取得します。
	 * 
	 * @return ユーザ名
	 */
	public String getOwnerName() {
		return _ownername;
	}

	/**
	 * プロジェクト名を取得します。
	 * 
	 * @return プロジェクト名
	 */
	public String getProjectName() {
		return _project;
	}

	/**
	 * ファイルの最終更新時間を取得します。
	 * 
	 * @return 最終更新時間
	 */
	public long lastModified() {
		return _lastmodified;
	}

	/**
	 * ファイルの長さを取得します。
	 * 
	 * @return ファイルの長さ
	 */
	public long length() {
		return _length;
	}

	/**
	 * プロジェクト情報が登録されているかどうかを取得します。
	 * 
	 * @return プロジェクト情報が登録されている場合はtrue、登録されていない場合はfalse
	 */
	public boolean isRegistered() {
		return _registered;
	}

	/**
	 * システムプロジェクトかどうかを取得します。
	 * 
	 * @return システムプロジェクトの場合はtrue、システムプロジェクトでない場合はfalse
	 */
	public boolean isSystem() {
		return _system;
	}

	/**
	 * プロジェクトＩＤを設定します。
	 * 
	 * @param id プロジェクトＩＤ
	 */
	public void setProjectId(ProjectId id) {
		// The ID must name this same owner and file, or an IllegalStateException leaves the object
		// unregistered.
		if(_ownername.equals(id.getOwnerName()) && _filename.equals(id.getFileName())) {
			_project = id.getName();
			_registered = true;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * オブジェクトを文字列による表示に変換して返します。
	 * 
	 * @return 文字列表現
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append("Owner: ").append(_ownername).append('\n');
		buf.append("File : ").append(_filename).append('\n');
		// The project line appears only after a successful setProjectId.
		if(_project != null) {
			buf.append("ProjectName: ").append(_project).append('\n');
		}
		buf.append("LastModified: ").append(new Date(_lastmodified)).append('\n');
		buf.append("Size: ").append(_length).append('\n');
		return buf.toString();
	}

}
