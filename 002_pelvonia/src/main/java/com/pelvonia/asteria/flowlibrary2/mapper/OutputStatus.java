/*
 * Output target with type code 301, bound to the status value of the ExecuteContext passed in.
 * term is empty because no variable list is held.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

class OutputStatus extends OutputItem {

	// 生成者:Mapperコンポーネント
	public OutputStatus(String name) {
		super(301, name);
	}

	public void init(MapperComponent mapper, ExecuteContext context)
		throws MapperException {

		// この項目はExecuteContextごと。フロー内にひとつとは限らない。
		_value = context.getStatusValue();
	}

	public void term(MapperComponent mapper, ExecuteContext context) {
	}
}
