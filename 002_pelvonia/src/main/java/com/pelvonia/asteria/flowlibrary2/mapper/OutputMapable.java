/*
 * Base for output targets backed by a Mapable variable list. Subclasses set _list in init, and
 * term clears the reference once mapping ends.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;

abstract class OutputMapable extends OutputItem {

	protected Mapable _list;

	// 生成者:Mapperコンポーネント
	public OutputMapable(int type, String name) {
		super(type, name);
	}

	public void term(MapperComponent mapper, ExecuteContext context) {
		_list = null;
	}
}
