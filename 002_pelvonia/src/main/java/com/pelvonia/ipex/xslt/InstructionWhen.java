/*
 * Holds one conditional branch. isTest evaluates the test expression in an XPath Context built
 * from the process context and returns its boolean conversion. process runs the child instructions
 * in a derived context. The two are separate calls, so choosing the branch is left to the caller.
 * Both throw XSLTException code 58 with the test attribute when the element was flagged as
 * erroneous. Because the class extends InstructionHolderImpl, it keeps its own element and event
 * connector fields.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueBoolean;
import com.pelvonia.ipex.xpath.XPathException;

class InstructionWhen extends InstructionHolderImpl implements ElementHolder, InstructionEventConnectorHolder {
    private Expr _expr;
    private boolean _bError;

    private ElementImpl _elem;
    private InstructionEventConnector _eventConnector;

    public InstructionWhen(ElementImpl elemWhen, Expr expr, boolean bError) {
        _elem = elemWhen;
        // No connector is set until setEventConnector is called, so getEventConnector may return
        // null.
        _eventConnector = null;
        _expr = expr;
        _bError = bError;
    }

    /**
     * XPath failures are rethrown as code 58 with the original exception attached as the cause.
     */
    public boolean isTest(ProcessContext context) {
        if(_bError)
            throw new XSLTException((short) 58, getElement(),
                getElement().getAttribute("test"));

        // バインド
        // Bind
        boolean bResult = false;
        // Declared outside the try so the finally block releases only the objects actually
        // created.
        Context c = null;
        Value value = null;
        ValueBoolean pvb = null;
        try {
            ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
            XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
            c = new Context(context.getNode(), context.getSize(), context.getPosition(), context.getNode(),
                            getElement(), vbp, fp, null, getElement(), context.getContextCache());
            value = _expr.value(c, (short) 3);
            pvb = value.bool();
            bResult = pvb.value();
        } catch(XPathException e) {
            throw new XSLTException((short) 58, getElement(),
                getElement().getAttribute("test"), e);
        } finally {
            if(c != null)
                c.release();
            if(value != null)
                value.release();
            if(pvb != null)
                pvb.release();
        }
        return bResult;
    }

    public void process(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        if(_bError)
            throw new XSLTException((short) 58, getElement(),
                getElement().getAttribute("test"));

        // Children run in a fresh context, which is released even if one of them throws.
        ProcessContext contextThis = new ProcessContext(context);
        try {
            processInstructions(contextThis, resultHandler);
        }
        finally {
            contextThis.release();
        }
    }

    // ElementHolder
    public ElementImpl getElement() {
        return _elem;
    }

    // InstructionEventConnectorHolder
    public InstructionEventConnector getEventConnector() {
        return _eventConnector;
    }

    // InstructionEventConnectorHolder
    public void setEventConnector(InstructionEventConnector eventConnector) {
        _eventConnector = eventConnector;
    }
}
