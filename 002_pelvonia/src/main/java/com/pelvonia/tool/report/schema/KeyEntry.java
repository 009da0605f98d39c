package com.pelvonia.tool.report.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * キー定義情報
 */
public class KeyEntry {

	/**
	 * キータイプの列挙定義
	 */
	public enum Key {
		/**
		 * プライマリキー
		 */
		PrimaryKey,
		/**
		 * フォレナーキー
		 */
		ForeignKey,
		/**
		 * 不明
		 */
		UNKNOWN
	}

	private boolean imported = false;
	private Key keyType = Key.UNKNOWN;
	private String name = null;
	private String table = null;
	private List<String> pcolumns = null;
	private List<String> fcolumns = null;

	/**
	 * コンストラクタ
	 *
	 * @param key キータイプ
	 * @param nm キー定義名
	 * @param tab キーが含まれるテーブル名
	 */
	public KeyEntry(Key key, String nm, String tab) {
		keyType = key;
		name = nm;
		table = tab;
		pcolumns = new ArrayList<String>();
		fcolumns = new ArrayList<String>();
	}

	/**
	 * キー定義名とテーブル名が一致するか判定します。null同士も一致とみなします。
	 *
	 * @param nm キー定義名
	 * @param tab テーブル名
	 * @return 一致する場合は true
	 */
	public boolean isMatch(String nm, String tab) {
		boolean nmFlg = false;
		boolean tabFlg = false;

		if (this.name == null) {
			// A null name matches only a null argument. The same rule applies to the table below.
			nmFlg = (this.name == null && nm == null) ? true : false;
		} else {
			nmFlg = this.name.equals(nm);
		}

		if (this.table == null) {
			tabFlg = (this.table == null && tab == null) ? true : false;
		} else {
			tabFlg = this.table.equals(tab);
		}

		return (nmFlg && tabFlg);
	}

	/**
	 * キータイプを取得します。
	 *
	 * @return キータイプ
	 */
	public Key key() {
		return keyType;
	}

	/**
	 * キー定義名を取得します。
	 *
	 * @return キー定義名
	 */
	public String name() {
		return name;
	}

	/**
	 * キーが含まれてるテーブルの定義名を取り出します。
	 *
	 * @return キーが含まれてるテーブルの定義名
	 */
	public String table() {
		return table;
	}

	/**
	 * 方向性を設定します。
	 * <P>
	 * フォレナーKeyの参照方向を指定します。
	 * true の場合は参照元です。
	 *
	 * @param flg 方向性
	 */
	public void setDirection(boolean flg) {
		// True is printed as " reference " by toKeyInfo, false as " exported ".
		imported = flg;
	}

	/**
	 * 方向性を取得します。
	 * 
	 * @return 方向性
	 */
	public boolean getDirection() {
		return imported;
	}

	/**
	 * プライマリカラムを追加します。
	 *
	 * @param idx キーの順位
	 * @param c カラム
	 */
	public void addPKey(int idx, String c) {
		// Duplicate primary columns are ignored. addFKey has no such check.
		if (pcolumns.contains(c)) {
			return;
		}

		// An index inside the list inserts and shifts later entries. Any larger index appends. For
		// example, [a,b] with (0,c) gives [c,a,b], and with (5,c) gives [a,b,c]. A negative index
		// throws IndexOutOfBoundsException.
		if(idx < pcolumns.size()) {
			pcolumns.add(idx, c);
		} else {
			pcolumns.add(c);
		}
	}

	/**
	 * フォレナーカラムを追加します。
	 *
	 * @param idx キーの順位
	 * @param c カラム
	 */
	public void addFKey(int idx, String c) {
		if(idx < fcolumns.size()) {
			fcolumns.add(idx, c);
		} else {
			fcolumns.add(c);
		}
	}

	/**
	 * キーの情報を取得します。
	 *
	 * @return キーの説明文
	 */
	public String toKeyInfo() {
		// Example: name FK_X, columns a,b, table T, foreign columns c,d, direction true gives
		// "FK_X ( a,b ) reference T( c,d )". A null name prints the enum constant instead, e.g.
		// "PrimaryKey ".
		StringBuilder buf = new StringBuilder();

		if (name != null) {
			buf.append(name).append(" ");
		} else {
			buf.append(keyType).append(" ");
		}

		if (pcolumns.size() > 0) {
			buf.append("( ");
			for (int cc=0; cc < pcolumns.size(); cc++) {
				buf.append(pcolumns.get(cc));
				if (cc + 1 != pcolumns.size()) {
					buf.append(",");
				}
			}
			buf.append(" )");
		}
		
		if (keyType == Key.ForeignKey) {
			buf.append((getDirection()) ? " reference " : " exported ");
			buf.append((table == null) ? "" : table);
		}

		if (fcolumns.size() > 0) {
			buf.append("( ");
			for (int cc=0; cc < fcolumns.size(); cc++) {
				buf.append(fcolumns.get(cc));
				if (cc + 1 != fcolumns.size()) {
					buf.append(",");
				}
			}
			buf.append(" )");
		}

		return buf.toString();
	}
}
