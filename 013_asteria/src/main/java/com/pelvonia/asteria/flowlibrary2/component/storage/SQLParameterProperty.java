/*
 * Package-private SQL parameter property that only passes its name on to JDBCSQLParameterProperty
 * and adds no behavior of its own.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLParameterProperty;

/**
 * SQL文パラメータプロパティクラス
 */
class SQLParameterProperty extends JDBCSQLParameterProperty {
	
	/**
	 * コンストラクタ
	 * 
	 * @param name プロパティ名
	 */
	public SQLParameterProperty(String name) {
		super(name);
	}
}
