/*
 * Evaluates the select expression of an xsl:value-of element in an XPath Context built from the
 * current process context, converts the result to a string and writes it as text to the result
 * handler. A construction-time error flag and any XPathException both surface as XSLTException
 * code 33 carrying the select attribute. Every XPath object created during the call is released
 * before output. Child registration is passed straight to a DefaultInstructionHolder.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

class InstructionValueOf extends Instruction implements InstructionHolder {
    private Expr _expr;
    private boolean _bDisableOutputEscaping;
    /**
     * When true, doProcess throws code 33 at once and never evaluates _expr.
     */
    private boolean _bError;
    private InstructionHolder _defaultInstructionHolder;

    public InstructionValueOf(ElementImpl elemValueOf, Expr expr,
                              boolean bDisableOutputEscaping, boolean bError) {
        super(elemValueOf);

        _expr = expr;
        _bDisableOutputEscaping = bDisableOutputEscaping;
        _bError = bError;
        // Every InstructionHolder method below forwards here, so this holder's rules decide which
        // children are accepted.
        _defaultInstructionHolder = new DefaultInstructionHolder();
    }

    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        if(_bError)
            throw new XSLTException((short) 33, getElement(),
                getElement().getAttribute("select"));

        // バインド
        // Bind
        String strValue = "";
        // Declared outside the try so the finally block can release whichever objects were
        // actually created; a null means that step was never reached.
        Context c = null;
        Value value = null;
        ValueString pvs = null;
        try {
            ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
            XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
            // Node, size and position come from the process context, and variables and functions
            // resolve through providers bound to that same context.
            c = new Context(context.getNode(), context.getSize(), context.getPosition(), context.getNode(),
                            getElement(), vbp, fp, null, getElement(), context.getContextCache());
            value = _expr.value(c, (short) 5);
            // The string wrapper is kept in its own variable so it can be released along with the
            // raw value.
            pvs = value.string();
            strValue = pvs.value();
        } catch(XPathException e) {
            throw new XSLTException((short) 33, getElement(),
                getElement().getAttribute("select"), e);
        } finally {
            if(c != null)
                c.release();
            if(value != null)
                value.release();
            if(pvs != null)
                pvs.release();
        }

        // The event receives the string even when it is empty.
        if(getEventConnector() != null)
            getEventConnector().fireEvent(new InstructionEventValueOf(this, context, strValue));
        // An empty result, such as a select that matches no nodes, sends nothing to the handler.
        if(strValue.length() != 0)
            resultHandler.text(strValue, _bDisableOutputEscaping);
    }

    // InstructionHolder
    public void addInstruction(Instruction instruction) throws XSLTException {
        _defaultInstructionHolder.addInstruction(instruction);
    }

    public void addFallback(InstructionFallback fallback) throws XSLTException {
        _defaultInstructionHolder.addFallback(fallback);
    }

    public void addSort(InstructionSort sort) throws XSLTException {
        _defaultInstructionHolder.addSort(sort);
    }

    public void addWhen(InstructionWhen when) throws XSLTException {
        _defaultInstructionHolder.addWhen(when);
    }

    public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {
        _defaultInstructionHolder.addOtherwise(otherwise);
    }

    public void addParam(InstructionParam param) throws XSLTException {
        _defaultInstructionHolder.addParam(param);
    }

    public void addWithParam(InstructionWithParam withParam) throws XSLTException {
        _defaultInstructionHolder.addWithParam(withParam);
    }

    public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {
        _defaultInstructionHolder.addLiteralText(literalText);
    }

    /**
     * Count and lookup come from the delegate holder, so they reflect only what it stored.
     */
    public int getInstructionCount() {
        return _defaultInstructionHolder.getInstructionCount();
    }

    public Instruction getInstruction(int n) {
        return _defaultInstructionHolder.getInstruction(n);
    }
}
