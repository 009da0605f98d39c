package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

// 不明なイクステンション
// Unknown extension
class InstructionUnknownExtensionElement extends InstructionBase {
    // Individual extension element types may define a fallback behavior that should be applied when the XSLT processor does not recognize the extension element type.
    public InstructionUnknownExtensionElement(ElementImpl elemExtensionElement) {
        super(elemExtensionElement);
    }

    /**
     * Unlike an unknown element, this does not depend on forward compatibility mode; it is an
     * error only when there is no fallback at all.
     */
    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // Without a fallback the unknown extension element is an error
        if(getFallbackList().isEmpty())
            throw new XSLTException((short) 170, getElement(), getElement().getNodeName());

        ProcessContext contextThis = new ProcessContext(context);
        try {
            processFallbacks(contextThis, resultHandler);
        }
        finally {
            contextThis.release();
        }
    }

    /**
     * Exposes the protected processInstructions to callers outside the class hierarchy.
     */
    public void processInstructionsPublic(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        processInstructions(context, resultHandler);
    }
}
