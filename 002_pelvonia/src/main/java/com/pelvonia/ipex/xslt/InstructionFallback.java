/*
 * Holds a fallback element and its child instructions, and runs those children in a new context
 * derived from the caller's. The context is released when processing ends, whether it returns
 * normally or throws.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

class InstructionFallback extends InstructionHolderImpl implements ElementHolder, InstructionEventConnectorHolder {

    private ElementImpl _elem;
    private InstructionEventConnector _eventConnector;

    public InstructionFallback(ElementImpl elemFallback) {
        _elem = elemFallback;
        // There is no connector until setEventConnector is called, so getEventConnector returns
        // null before then.
        _eventConnector = null;
    }

    public void process(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // The finally block releases this derived context on both normal return and exception.
        ProcessContext contextThis = new ProcessContext(context);
        try {
            processInstructions(contextThis, resultHandler);
        } finally {
            contextThis.release();
        }
    }

    public ElementImpl getElement() {
        return _elem;
    }

    public InstructionEventConnector getEventConnector() {
        return _eventConnector;
    }

    public void setEventConnector(InstructionEventConnector eventConnector) {
        _eventConnector = eventConnector;
    }
}
