/*
 * Output mapping target for a variable inside a named external variable container, with type code
 * 104. init resolves the container and then the variable list from the ExecuteContext, and caches
 * both the list and the value in the inherited fields.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;

class OutputExternalVariable extends OutputMapable {

	// 生成者:Mapperコンポーネント
	public OutputExternalVariable(String name) {
		super(104, name);
	}

	public void init(MapperComponent mapper, ExecuteContext context)
		throws MapperException {

		// 外部変数名/変数名→外部変数名と変数名に分割
		String name = this.getName();
		int idx = name.indexOf('/');
		// The name is split at the first '/', so "ext/a/b" gives container "ext" and variable
		// "a/b". A name with no '/' makes idx -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String externalName = name.substring(0, idx);
		String variableName = name.substring(idx + 1);

		// 外部変数コンテナの取得
		ExternalVariables externalVariables = context.getExternalVariables(externalName);
		if (externalVariables == null) throw new MapperException(2077, toString());

		// 変数リストの取得
		_list = externalVariables._getVariablesByName(variableName);
		if (_list == null) throw new MapperException(2077, toString());

		// 変数の取得
		_value = _list.getValue(variableName);

		// Applicationスコープ変数が出力対象となっている場合を考慮
		if (_list == externalVariables._getApplicationVariables()) {
			// Writing into the application-scope list marks that list as modified on its
			// container.
			externalVariables.changeApplicationVariablesModified(true);
		}
	}
}
