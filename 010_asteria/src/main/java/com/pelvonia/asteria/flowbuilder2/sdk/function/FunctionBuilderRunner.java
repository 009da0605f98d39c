/*
 * Plugs Function support into the SDK builder runner. It wraps the selected object in a
 * FunctionBuilder, offers a single FunctionPage for editing the counts, and names the templates to
 * generate from. The source template is chosen from the builder's output count at the time
 * getSourceTemplateName is called.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sdk.AbstractPage;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.SDKBuilderRunner;
import com.pelvonia.asteria.util.MapWrapper;

/**
 * Functionコンポーネントジェネレータを実行する。
 */
public class FunctionBuilderRunner extends SDKBuilderRunner {

    @Override
    protected BaseObjectBuilder createBuilder(BaseObject obj) {
        // Any object that is not a Function makes this cast throw ClassCastException.
        return new FunctionBuilder((Function)obj);
    }

    @Override
    protected String getTargetName() {
        return "Function";
    }

    @Override
    protected AbstractPage[] createPages(BaseObjectBuilder builder, MapWrapper msgMap) {
        AbstractPage[] ret = new AbstractPage[1];
        ret[0] = new FunctionPage((FunctionBuilder)builder, msgMap);
        return ret;
    }

    @Override
    protected String getConfTemplateName(BaseObjectBuilder builder) {
        return "Function.xmf";
    }

    @Override
    protected String getSourceTemplateName(BaseObjectBuilder builder) {
        FunctionBuilder fb = (FunctionBuilder)builder;
        // Exactly one output selects Function.java; 0, 2 or more outputs select
        // MultiOutputFunction.java.
        if (fb.getOutputCount() == 1) {
            return "Function.java";
        } else {
            return "MultiOutputFunction.java";
        }
    }

    @Override
    protected String getLabel() {
        return UI.LABEL_FUNCTION;
    }

}
