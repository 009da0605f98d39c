package com.pelvonia.asteria.flowbuilder2.backup;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;

/**
 * バックアップデータを格納し、管理します。<br>
 */
public class Store {
	/** バックアップ保存先ディレクトリ */
	private File _baseDir;
	
	/** バックアップ数 */
	int _cnt;
	
	/**
	 * コンストラクタ
	 * 
	 * @param	baseDir	バックアップファイルが格納されたディレクトリ
	 * @param	cnt		バックアップ数
	 */
	public Store(File baseDir, int cnt) {
		_baseDir = baseDir;
		_cnt = cnt;
	}

	/**
	 * バックアップ予約をします。<br>
	 * 
	 * @param	filename	ファイル名
	 * @param	doc			Document
	 * @return	ReserveTicket
	 * @throws	IOException
	 * @see ReserveTicket#save(String)
	 */
	public ReserveTicket prepare(String filename, Document doc) throws IOException {
		// バックアップ予約(一時ファイル)
		File f = new File(_baseDir, filename);
		// The file is saved under the bare name with no number, so BackupFilter never lists it. A
		// second prepare for the same name overwrites it.
		DOMUtil.saveToFile(doc, f, true);
		return new ReserveTicket(this, f);
	}

	/**
	 * 予約対象になっているドキュメントをバックアップします。<br>
	 * 
	 * @param	ticket		ReserveTicket
	 * @param	comment		コメント
	 * @throws	IOException
	 */
	public void save(ReserveTicket ticket, String comment) throws IOException {
		String bkFilename = getBackupFilename(ticket.getFile().getName());
		// The prepared content is kept by renaming. Numbering and pruning happen first, in
		// getBackupFilename.
		ticket.getFile().renameTo(new File(_baseDir, bkFilename));
		
		// コメント保存
		saveComment(bkFilename, comment);
	}

	/**
	 * 指定されたドキュメントをバックアップします。<br>
	 * 
	 * @param	filename	ファイル名
	 * @param	doc			Document
	 * @param	comment		コメント
	 * @throws	IOException
	 */
	public void save(String filename, Document doc, String comment) throws IOException {
		String bkFilename = getBackupFilename(filename);
		DOMUtil.saveToFile(doc, new File(_baseDir, bkFilename), true);
		
		// コメント保存
		saveComment(bkFilename, comment);
	}
	
	/**
	 * コメントを保存します。<br>
	 * 
	 * @param	bkFilename	バックアップファイル名
	 * @param	comment		コメント
	 * @throws	IOException
	 */
	private void saveComment(String bkFilename, String comment) throws IOException {
		// A null or empty comment writes no file, and BackupData reads that back as "".
		if(comment != null && comment.length() > 0) {
			File cf = new File(_baseDir, bkFilename + ".comment");
			FileWriter writer = new FileWriter(cf);
			try {
				writer.write(comment);
				writer.flush();
			} finally {
				writer.close();
			}
		}
	}
	
	/**
	 * ファイル名からバックアップファイル名を作成します。
	 * 
	 * @param	filename	ファイル名
	 * @return	filename文字列
	 */
	private String getBackupFilename(String filename) {
		String prefix = filename + ".";
		int idx = 1;

		// 既存バックアップの存在チェック
		BackupFilter filter = new BackupFilter(prefix);
		File[] files = _baseDir.listFiles(filter);
		if(files != null && files.length > 0) {
			// バックアップファイルの番号が小さい順にソート
			Arrays.sort(files, new BackupComparator());
			// 指定数以上のバックアップがある場合は古いバックアップを削除する
			if(files.length >= _cnt) {
				// This leaves room for the new backup. With _cnt 10 and 12 backups, the 3 lowest
				// numbers are deleted, 9 remain, and the new file makes 10.
				int delCnt = files.length - _cnt + 1;
				for(int i = 0; i < delCnt; i++) {
					files[i].delete();
					File cf = new File(_baseDir, files[i].getName() + ".comment");
					if (cf.exists()) {
						cf.delete();
					}
				}
			}
			// バックアップファイルの最大値を取得
			idx = getIndex(files[files.length - 1]) + 1;
		}
		// When no backups exist yet, numbering starts at ".1".
		return prefix + Integer.toString(idx);
	}
	
	/**
	 * 予約を廃棄します。<br>
	 * 
	 * @param	ticket		ReserveTicket
	 */
	public void dispose(ReserveTicket ticket) {
		ticket.getFile().delete();
	}
	
	/**
	 * バックアップファイルを取得します。
	 * 
	 * @param	filename	バックアップファイル名
	 * @return	バックアップファイルの配列
	 */
	public BackupData[] getBackupFiles(String filename) {
		// バックアップファイルの取得
		File[] files = _baseDir.listFiles(new BackupFilter(filename + "."));
		// Returns null, not an empty array, when there are no backups. Order follows the directory
		// listing.
		if(files == null || files.length == 0) {
			return null;
		}

		// オブジェクト配列の作成
		BackupData[] ret = new BackupData[files.length];
		for(int i = 0; i < files.length; i++) {
			ret[i] = new BackupData(files[i]);
		}
		return ret;
	}
	
	/**
	 * バックアップファイル取得用FileNameFilter
	 */
	private static class BackupFilter implements FilenameFilter {
		private String _prefix;

		public BackupFilter(String prefix) {
			_prefix = prefix;
		}

		/**
		 * ファイルの取得を判定します。<br>
		 * ファイル名は指定のprefixから始まり、".123"のような番号文字列で終端します。<br>
		 * 対象となるファイル名を見つけたらtrueを返します。<br>
		 * 
		 * @param dir    対象ディレクトリ
		 * @param name   検索対象ファイル名
		 * @return trueであればファイルを取得し、そうでなければファイルを取得しません
		 */
		public boolean accept(File dir, String name) {
			if(!name.startsWith(_prefix)) {
				return false;
			}

			// For prefix "flow.xml." this accepts "flow.xml.3" but rejects "flow.xml.3.comment"
			// and "flow.xml.bak".
			String ext = name.substring(_prefix.length());
			if(ext.indexOf('.') != -1) {
				return false;
			}
			try {
				Integer.parseInt(ext);
				return true;
			} catch(NumberFormatException e) {
				return false;
			}
		}
	}
	
	/**
	 * Comparator for backup files
	 */
	private static class BackupComparator implements Comparator {
		/**
		 * 拡張子番号でソートします。
		 */
		public int compare(Object o1, Object o2) {
			int n1 = getIndex((File)o1);
			int n2 = getIndex((File)o2);
			return n1 < n2? -1: (n1 == n2? 0: 1);
		}
	}
	
	/**
	 * ファイルの拡張子を数値で取得します。
	 * 
	 * @param	f	ファイル
	 * @return	拡張子を数値化したもの
	 */
	static private int getIndex(File f) {
		String name = f.getName();
		// "flow.xml.12" gives 12; a name without a numeric suffix gives -1.
		int idx = name.lastIndexOf('.');
		if(idx == -1) {
			return -1;
		}
		try {
			return Integer.parseInt(name.substring(idx + 1));
		} catch(NumberFormatException e) {
			return -1;
		}
	}
}
