package com.pelvonia.tool.report.schema;

/**
 * 定義情報のインタフェース
 *
 */
public interface DDL {

	/**
	 * 定義名を取得します。
	 *
	 * @return 定義名
	 */
	public String getName();
}
