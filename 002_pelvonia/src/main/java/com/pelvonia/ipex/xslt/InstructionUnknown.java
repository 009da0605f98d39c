package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

// 未知の要素。前方互換モード下の時のみフォールバックを実行する。
class InstructionUnknown extends InstructionBase {
    public InstructionUnknown(ElementImpl elemUnknown) {
        super(elemUnknown);
    }

    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // Outside forward compatibility mode an unknown element is an error;
        // otherwise its fallback children are processed.
        if(!context.isForwardCompatibleMode())
            throw new XSLTException((short) 7, getElement(), getElement().getNodeName());

        // Fallbacks run in a child context that the finally releases even if a fallback throws.
        ProcessContext contextThis = new ProcessContext(context);
        try {
            processFallbacks(contextThis, resultHandler);
        }
        finally {
            contextThis.release();
        }
    }
}
