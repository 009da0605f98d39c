/*
 * Edit page where the user sets a function's minimum inputs, maximum inputs and outputs. The
 * constructor fills three integer-only number fields from the builder, and initContentPane places
 * each field under its message text taken from the message map. merge writes the field values back
 * into the builder, which is how edits reach the template choice in FunctionBuilderRunner.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.function;

import com.pelvonia.asteria.flowbuilder2.sdk.AbstractPage;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.swing.JNumberField;

/**
 * Functionの入力/出力の数を指定する画面です。
 */
public class FunctionPage extends AbstractPage {

    private JNumberField _txtMinInput;
    private JNumberField _txtMaxInput;
    private JNumberField _txtOutput;

    public FunctionPage(FunctionBuilder builder, MapWrapper msgMap) {
        super(msgMap.getString(1001), null, msgMap);
        _txtMinInput = createNumberField(builder.getMinInputCount(), false);
        // Only the maximum-input field allows negatives, so -1, which FunctionBuilder shows as
        // "unbounded", can be entered here.
        _txtMaxInput = createNumberField(builder.getMaxInputCount(), true);
        _txtOutput = createNumberField(builder.getOutputCount(), false);
    }

    /**
     * Every field rejects decimals and is capped at a maximum length of 2; the flag decides
     * whether a minus sign is accepted.
     */
    private JNumberField createNumberField(int def, boolean bNegative) {
        JNumberField ret = new JNumberField(def);
        ret.setAllowDouble(false);
        ret.setAllowNegative(bNegative);
        ret.setMaxLength(2);
        return ret;
    }

    @Override
    protected void initContentPane() {
        addText(getMessage(1002));
        addComponent(_txtMinInput);
        addText(getMessage(1003));
        addComponent(_txtMaxInput);
        addText(getMessage(1004));
        addComponent(_txtOutput);
    }

    @Override
    public void merge(BaseObjectBuilder builder) {
        FunctionBuilder fb = (FunctionBuilder)builder;
        // Each long value is narrowed to int before it is stored in the builder.
        fb.setMinInputCount((int)_txtMinInput.longValue());
        fb.setMaxInputCount((int)_txtMaxInput.longValue());
        fb.setOutputCount((int)_txtOutput.longValue());
    }

}
