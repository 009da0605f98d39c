/*
 * Created by MappingSimulator for the flow-based path. It differs from NormalExecuteContext only
 * in the hook below.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;

/**
 * マッピングシミュレーターで使用されるExecuteContextです．
 * 終了時に外部変数の書き戻しを行いません．
 */
public class MappingSimulatorContext extends NormalExecuteContext {

	public MappingSimulatorContext(FlowWorkInfo info) {
		super(info);
	}
	
	/**
	 * Returning false tells the parent context to skip the write-back when it terminates.
	 */
	@Override
	protected boolean doWriteBackExvarsWhenTerm(){
		return false;
	}	
}
