/*
 * Flow-level event built on BaseHolderEvent for changes to external and system variables. The
 * external-variables group is attached only when the three-argument constructor is used.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;

public class FlowEvent extends BaseHolderEvent {
	/** 外部変数が追加された */
	public static final int EXTERNAL_VARIABLES_ADDED   = 201;

	/** 外部変数が削除された */
	public static final int EXTERNAL_VARIABLES_REMOVED = 202;

	/** システム変数が変更された */
	public static final int SYSTEM_VARIABLES_CHANGED   = 211;

	/**
	 * Stays null for events built with the two-argument constructor, such as a system-variable
	 * change.
	 */
	private ExternalVariables _variables;

	public FlowEvent(Flow flow, ExternalVariables variables, int id) {
		super(flow, id);
		_variables = variables;
	}

	public FlowEvent(Flow flow, int id) {
		super(flow, id);
	}

	/**
	 * イベントソースフロー取得
	 */
	public Flow getFlow() {
		// The cast holds because both constructors take a Flow as the holder.
		return (Flow)super.getBaseHolder();
	}

	/**
	 * 外部変数束取得
	 */
	public ExternalVariables getExternalVariables() {
		return _variables;
	}
}
