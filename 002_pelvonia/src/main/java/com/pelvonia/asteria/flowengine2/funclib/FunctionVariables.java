/*
 * Resolves values of one composite function by category and name: "input" reads the function's
 * variable list, "param" returns a property's default, and "function" answers only LinkCount. Any
 * other category or name gives null, and every lookup by index gives null.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowlibrary2.mapper.PropertyInfo;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

/**
 * 複合関数用変数取得クラス.
 */
class FunctionVariables implements NamedImmutableValueList {
	private static final String CATEGORY_INPUT = "input";
	private static final String CATEGORY_PARAM = "param";
	private static final String CATEGORY_FUNCTION = "function";

	private CompositeFunction _func;

	/**
	 * 対象となる関数を指定してインスタンス生成.
	 *
	 * @param func 対象関数
	 */
	public FunctionVariables(CompositeFunction func) {
		_func = func;
	}

	/**
	 * 入力引数値取得.
	 *
	 * @param name 名前
	 * @return 該当値、なければnull
	 */
	private Value getInput(String name) {
		// Null when the function has no variable list.
		VariableList vl = _func.getValueList();
		return vl != null ? vl.getValue(name) : null;
	}

	/**
	 * パラメータ値取得.
	 *
	 * @param name 名前
	 * @return 該当値、なければnull
	 */
	private Value getParam(String name) {
		PropertyInfo pi = _func.getPropertyInfo(name);
		// The property's declared default is returned, or null when no such property exists.
		return pi != null ? pi.getDefault() : null;
	}

	/**
	 * 関数自身に関する情報を取得.
	 *
	 * @param name 情報名
	 * @return 該当値、なければnull
	 */
	private Value getFunctionInfo(String name) {
		if ("LinkCount".equals(name)) {
			return _func.getLinkCountValue();
		}
		return null;
	}

	public ImmutableValue getImmutableValue(String category, String name) {
		if (CATEGORY_INPUT.equals(category)) {
			return getInput(name);
		} else if (CATEGORY_PARAM.equals(category)) {
			return getParam(name);
		} else if (CATEGORY_FUNCTION.equals(category)) {
			return getFunctionInfo(name);
		}
		return null;
	}

	public ImmutableValue getImmutableValue(String category, int index) {
		return null;
	}
}
