/*
 * Gives compile-helper components a fixed single-state shape: one entrance, one exit reached only
 * through the state "default", and an execute that only returns true. Subclasses supply setup from
 * CompileHelperComponent. The entrance and exit are made for each instance in the constructor and
 * returned unchanged on every call.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

/**
 * リンクを持たないコンパイル補助コンポーネントの基底クラス。
 * 未接続コンポーネントの削除やEnd数のチェックの対象にならない。
 * setup後にフローから取り除かれるため実行されない。
 */
public abstract class IndependentComponent extends Component implements CompileHelperComponent {

	private static final String[] STATE_ARRAY = new String[] {"default"};

	private ComponentEntrance _entrance;
	private ComponentExit _exit;

	public IndependentComponent() {
		_entrance = new ComponentEntrance(this);
		_exit = new ComponentExit(this);
	}

	@Override
	public ComponentEntrance getComponentEntrance() {
		return _entrance;
	}

	@Override
	public ComponentExit getComponentExit(String state) {
		// Any state other than "default", including null, has no exit.
		return "default".equals(state) ? _exit : null;
	}

	@Override
	public String[] getStateArray() {
		return STATE_ARRAY;
	}

	/**
	 * 実行されることはない。実行された場合は何もせずに次へ進む。
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		return true;
	}
}
