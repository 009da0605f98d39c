/*
 * Checks S/MIME settings during flow compilation: after the base post-compile step, postCompile
 * hands this compiler to an SmimeMailComponentBase, whose checkParams reports unknown signature or
 * encryption algorithms. The package-private error and warn overloads forward to the base
 * compiler's onComponentError and onComponentWarning.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;

/**
 * SmimeMailComponentCompiler
 *
 */
public class SmimeMailComponentCompiler extends ComponentCompiler {

	public SmimeMailComponentCompiler(Component component) {
		super(component);
	}

	/**
	 * check params
	 */
	@Override
	protected void postCompile() {

		super.postCompile();

		// Other component types get only the base post-compile behaviour and skip the algorithm
		// check.
		if (_component instanceof SmimeMailComponentBase) {
			SmimeMailComponentBase comp = (SmimeMailComponentBase)_component;

			comp.checkParams(this);
		}
	}

	/**
	 * checkParams calls this with the exception message when signing or encrypting is selected but
	 * the algorithm name is not recognised.
	 */
	void error(String msg) {
		super.onComponentError(msg);
	}
	void error(int code) {
		super.onComponentError(code);
	}

	void error(int code, Object o1) {
		super.onComponentError(code, o1);
	}

	void error(int code, Object o1, Object o2) {
		super.onComponentError(code, o1, o2);
	}

	void error(int code, Object o1, Object o2, Object o3) {
		super.onComponentError(code, o1, o2, o3);
	}

	void warn(String msg, int level) {
		super.onComponentWarning(msg, level);
	}
	void warn(int code, int level) {
		super.onComponentWarning(code, level);
	}

	void warn(int code, int level, Object o1) {
		super.onComponentWarning(code, level, o1);
	}

	void warn(int code, int level, Object o1, Object o2) {
		super.onComponentWarning(code, level, o1, o2);
	}

	void warn(int code, int level, Object o1, Object o2, Object o3) {
		super.onComponentWarning(code, level, o1, o2, o3);
	}
}
