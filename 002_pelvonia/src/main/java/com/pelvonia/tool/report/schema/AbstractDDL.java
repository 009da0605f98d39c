package com.pelvonia.tool.report.schema;

/**
 * 定義情報の抽象クラス
 *
 */
public abstract class AbstractDDL implements DDL {
	private String name;

	/**
	 * コンストラクタ
	 *
	 * @param nm 定義名
	 */
	public AbstractDDL(String nm) {
		// Stored as given. Null is accepted.
		name = nm;
	}

	/**
	 * 定義名を取得します。
	 *
	 * @return 定義名
	 */
	@Override
	public String getName() {
		return name;
	}
}
