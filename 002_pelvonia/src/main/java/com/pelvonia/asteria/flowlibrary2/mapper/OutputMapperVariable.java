/*
 * Output target for a variable local to the mapper, with type code 103. init reads the list from
 * the component, throwing MapperException 2077 when the named value is absent.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

class OutputMapperVariable extends OutputMapable {

	// 生成者:Mapperコンポーネント
	public OutputMapperVariable(String name) {
		super(103, name);
	}

	public void init(MapperComponent mapper, ExecuteContext context)
		throws MapperException {

		// The cast requires a MapperComponent2, so any other MapperComponent fails here with
		// ClassCastException.
		MapperComponent2 m2 = (MapperComponent2)mapper;
		// 変数リストの取得
		_list = m2.getMapperVariables();

		// 変数の取得
		_value = _list.getValue(getName());
		if (_value == null) throw new MapperException(2077, toString());
	}
}
