/*
 * Compares two function libraries through the binder comparison, handling each contained holder
 * pair as a CompositeFunctionDiff and labelling children by function name.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Icon;

public class FunctionLibDiff extends BinderDiff {

	public FunctionLibDiff(FunctionLib lib1, FunctionLib lib2) {
		super(lib1, lib2);
	}

	public FunctionLib getFunctionLib1() {
		return (FunctionLib) getPropertyEditable1();
	}

	public FunctionLib getFunctionLib2() {
		return (FunctionLib) getPropertyEditable2();
	}

	/**
	 * Both holders are cast to CompositeFunction, so every holder passed in must be one.
	 */
	protected BaseHolderDiff createBaseHolderDiff(BaseHolder h1, BaseHolder h2) {
		return new CompositeFunctionDiff((CompositeFunction)h1, (CompositeFunction)h2);
	}

	public String getChildLabel() {
		return UI.FUNCTION_NAME;
	}

	public Icon getIcon() {
		return IconConstants.getImageIcon("newfunclib.png");
	}

}
