package com.pelvonia.tool.report.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * テーブル定義情報
 *
 */
public class Table extends AbstractDDL {
	private List<Column> columns;
	private List<KeyEntry> pkeys = null;
	private List<KeyEntry> fkeys = null;
	private String _description;
	
	/**
	 * コンストラクタ
	 *
	 * @param nm テーブル定義名
	 */
	public Table(String nm) {
		super(nm);
		columns = new ArrayList<Column>();
	}

	/**
	 * テーブルの下にカラム定義をセットします。
	 *
	 * @param c カラム定義
	 */
	public void addColumn(Column c){
		columns.add(c);
	}

	/**
	 * テーブルの下にあるカラムの数を取得します。
	 *
	 * @return カラムの数
	 */
	public int size() {
		return columns.size();
	}
	
	/**
	 * テーブルのカラムのリストを取得します。
	 *
	 * @return カラムのリスト
	 */
	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * テーブルの下にあるカラムを取得します。
	 *
	 * @param c カラム順番
	 * @return カラム定義
	 */
	public Column getColumn(int c) {
		return columns.get(c);
	}

	/**
	 * テーブルの下にあるカラムを取得します。
	 *
	 * @param nm カラム定義名
	 * @return カラム定義
	 */
	public Column getColumn(String nm) {
		// Returns the first column with this name, or null if none matches.
		for(Column c : columns) {
			if(c.getName().equals(nm)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * プライマリキーを持つカラムの存在判断
	 *
	 * @return 存在判断
	 */
	public boolean hasPrimaryKeys() {
		// The key lists are created lazily. Until a key is added, these return false and the
		// getters return null.
		return pkeys != null;
	}
	
	/**
	 * フォレナーキーを持つカラムの存在判断
	 *
	 * @return 存在判断
	 */
	public boolean hasForeignKeys() {
		return fkeys != null;
	}

	/**
	 * キーを持つカラムの存在判断
	 * 
	 * @return 存在判断
	 */
	public boolean hasKeys() {
		return (hasPrimaryKeys() || hasForeignKeys());
	}
	
	/**
	 * プライマリキーカラムを設定
	 *
	 * @param name キー名称
	 * @param tab プライマリテーブル
	 * @param idx キーの順位
	 * @param col カラム
	 */
	public void addPrimaryKey(String name, String tab, int idx, String col) {
		if (pkeys == null) {
			pkeys = new ArrayList<KeyEntry>();
		}
		
		// Keys are grouped by name and table through isMatch. Columns of the same constraint
		// accumulate in one entry, ordered by idx.
		for (KeyEntry ent : pkeys) {
			if (ent.isMatch(name, tab)) {
				ent.addPKey(idx, col);
				return;
			}
		}

		KeyEntry entry = new KeyEntry(KeyEntry.Key.PrimaryKey, name, tab);
		entry.addPKey(idx, col);
		pkeys.add(entry);
	}

	/**
	 * プライマリキーリストを取得
	 *
	 * @return プライマリキーリスト
	 */
	public List<KeyEntry> getPrimaryKeys() {
		return pkeys;
	}
	
	/**
	 * フォレナーキーを設定
	 *
	 * @param direction キー参照方向
	 * @param name キー名称
	 * @param tab システムキーが参照されるテーブル
	 * @param idx キーの順位
	 * @param col システムカラム
	 * @param fcol ユーザカラム（外部テーブル）
	 */
	public void addForeignKey(
			boolean direction,
			String name,
			String tab,
			int idx,
			String col,
			String fcol)
	{
		if (fkeys == null) {
			fkeys = new ArrayList<KeyEntry>();
		}

		for (KeyEntry ent : fkeys) {
			if (ent.isMatch(name, tab)) {
				// For an existing entry the direction is not updated, so the first call's
				// direction stays.
				ent.addPKey(idx, col);
				// col and fcol go in at the same idx, so the two lists pair up by position.
				ent.addFKey(idx, fcol);
				return;
			}
		}
		
		KeyEntry entry = new KeyEntry(KeyEntry.Key.ForeignKey, name, tab);
		// The direction is set only when the entry is created.
		entry.setDirection(direction);
		entry.addPKey(idx, col);
		entry.addFKey(idx, fcol);
		fkeys.add(entry);
	}
	
	/**
	 * フォレナーキーリストを取得
	 *
	 * @return フォレナーキーリスト
	 */
	public List<KeyEntry> getForeignKeys() {
		return fkeys;
	}
	
	/**
	 * テーブルの説明をセットします。
	 *
	 * @param description テーブルの説明
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * テーブルの説明を取得します。
	 *
	 * @return テーブルの説明
	 */
	public String getDescription() {
		return _description;
	}
}
