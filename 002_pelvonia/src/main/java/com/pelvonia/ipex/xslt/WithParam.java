/*
 * Gathers a call's with-param instructions, and in addParam evaluates each in the caller's context
 * and stores it on the new TemplateContext.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Value;

import java.util.ArrayList;

class WithParam {
    private ArrayList<InstructionWithParam> _listWithParam;

    public WithParam() {
        _listWithParam = new ArrayList<InstructionWithParam>();
    }

    public void addWithParam(InstructionWithParam withParam) {
        _listWithParam.add(withParam);
    }

    public void addParam(ProcessContext context, TemplateContext templateContext) throws XSLTException {
        for(int nParam = 0; nParam != _listWithParam.size(); nParam++) {
            InstructionWithParam with = _listWithParam.get(nParam);
            Value param = with.getValue(context);

            // A name passed twice makes setParam refuse it, which raises error 73; parameters set
            // before that one stay in place.
            if(! templateContext.setParam(with.getName(), param)) {
                throw new XSLTException((short)73, with.getElement(), "");
            }
        }
    }
}
