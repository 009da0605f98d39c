/*
 * Adds a comparison of local variable definitions to the mapping diff it extends, both for the
 * modified check and for the detailed difference tree.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.diff.Difference;

public class CompositeFunctionDiff extends MappingsDiff {

	public CompositeFunctionDiff(CompositeFunction func1, CompositeFunction func2) {
		super(func1, func2);
	}

	public CompositeFunction getCompositeFunction1() {
		return (CompositeFunction)getPropertyEditable1();
	}

	public CompositeFunction getCompositeFunction2() {
		return (CompositeFunction)getPropertyEditable2();
	}

	@Override
	protected boolean calcModified() {
		CompositeFunction f1 = getCompositeFunction1();
		CompositeFunction f2 = getCompositeFunction2();
		// Functions present on only one side are not reported as modified.
		if (f1 == null || f2 == null) return false;

		// プロパティの差分を再帰的にみていく
        boolean ret = super.calcModified();
		if (ret) return true;

		// ローカル変数
        VariableDefinition vd1 = f1.getVariables();
        VariableDefinition vd2 = f2.getVariables();
        // The variable definitions are compared as a whole with equals; the detail is produced in
        // buildDifference.
        if (!vd1.equals(vd2)) return true;

        return false;
	}

	@Override
	protected void buildDifference(Difference diff) {
		CompositeFunction f1 = getCompositeFunction1();
		CompositeFunction f2 = getCompositeFunction2();

		super.buildDifference(diff);

		// ローカル変数
        VariableDefinition vd1 = f1.getVariables();
        VariableDefinition vd2 = f2.getVariables();
        // Returns null when nothing differs; otherwise the entry is labelled as function
        // variables.
        Difference varDiff = DiffUtil.compareVariableDefinition(vd1, vd2, UI.LABEL_FUNCTION_VARIABLES);
        if (varDiff != null) diff.add(varDiff);
	}

}
