/*
 * Output target for a session variable, with type code 5. init takes the context's session
 * variable list and throws MapperException 2077 when the named value is missing.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

class OutputSessionVariable extends OutputMapable {

	// 生成者:Mapperコンポーネント
	public OutputSessionVariable(String name) {
		super(5, name);
	}

	public void init(MapperComponent mapper, ExecuteContext context)
		throws MapperException {

		// 変数リストの取得
		_list = context.getSessionVariables();

		// 変数の取得
		_value = _list.getValue(getName());
		if (_value == null) throw new MapperException(2077, toString());
	}
}
