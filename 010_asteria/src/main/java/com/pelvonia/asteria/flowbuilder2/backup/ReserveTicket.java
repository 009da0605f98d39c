package com.pelvonia.asteria.flowbuilder2.backup;

import java.io.File;
import java.io.IOException;

/**
 * バックアップ予約をStoreから行ないます。<br>
 * このクラスのインスタンスはStore#prepareメソッドで生成されます。<br>
 */
public class ReserveTicket {
	/** バックアップ保存先Store */
	private Store _store;

	/** バックアップファイル */
	private File _file;

	/** バックアップ実施判定基準時刻 */
	private long _baseTime;

	/**
	 * コンストラクタ
	 */
	ReserveTicket(Store store, File f) {
		_store = store;
		_file = f;
		// This is only a starting reference time; BackupManager replaces it with the binder's
		// modified time.
		_baseTime = f.lastModified();
	}

	/**
	 * バックアップファイルを返します。<br>
	 * @return	file
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * バックアップ実施判断基準時刻を返します。<br>
	 * @return	baseTime
	 */
	public long getBaseTime() {
		return _baseTime;
	}

	/**
	 * バックアップ実施判断基準時刻を設定します。<br>
	 * @param	t	baseTime
	 */
	public void setBaseTime(long t) {
		_baseTime = t;
	}

	/**
	 * 予約を元にバックアップを実行します。<br>
	 * 
	 * @param	comment	コメント
	 * @throws	IOException
	 */
	public void save(String comment) throws IOException {
		// Turns the temporary file into the next numbered backup, pruning old ones first.
		_store.save(this, comment);
	}

	/**
	 * 予約を取り消します。<br>
	 */
	public void dispose() {
		// Deletes the temporary file, so nothing from this reservation is kept.
		_store.dispose(this);
	}
}
