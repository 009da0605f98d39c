package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.ProcessingInstructionImpl;
import com.pelvonia.ipex.xpath.XPathException;

/**
 * Builds a processing instruction whose target comes from the name attribute and whose data is the
 * text produced by the content.
 */
class InstructionProcessingInstruction extends InstructionBase {
    private AttributeValueTemplate _avtName;
    private boolean _bError;

    public InstructionProcessingInstruction(ElementImpl elemProcessingInstruction,
                                            AttributeValueTemplate avtName, boolean bError) {
        super(elemProcessingInstruction);
        _avtName = avtName;
        _bError = bError;
    }

    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // A name attribute that failed at compile time is reported with the same code as a failure
        // while evaluating it.
        if(_bError)
            throw new XSLTException((short) 38, getElement(),
                getElement().getAttribute("name"));

        // バインド
        // Bind
        String strName = null;
        try {
            strName = _avtName.value(context);
        } catch(XPathException e) {
            throw new XSLTException((short) 38, getElement(),
                getElement().getAttribute("name"), e);
        }

        // In forward compatibility mode, a processor is forgiving of errors when evaluating an attribute value template that is being instantiated to generate the target of a processing instruction.
        // If any error causes the target to be an empty string or to be a string that is not an NCName, then the processor must continue to process the stylesheet.
        //
        // XML 1.0, 2.6 Processing Instructions
        // [16] PITarget ::= Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
        if(!isValidPITarget(strName)) {
            // When flag bit 1 is set, which this method treats as forward compatibility mode, an
            // invalid target silently drops the whole instruction, content included.
            if((context.getFlags() & 1) != 0)
                return;
            else
                throw new XSLTException((short) 38, getElement(),
                    getElement().getAttribute("name"));
        }

        String strData = null;
        try {
            // Content is collected as plain text in a child context, and the finally releases that
            // child even when processing throws.
            TextResultHandler rh = new TextResultHandler((context.getFlags() & 1) != 0);
            ProcessContext contextThis = new ProcessContext(context);
            try {
                processInstructions(contextThis, rh);
                strData = rh.getText();
            }
            finally {
                contextThis.release();
            }

            // Output escaping cannot be disabled inside a processing instruction.
            if(rh.isDisableOutputEscaping() &&
               (context.getFlags() & 1) == 0)
                throw new XSLTException((short) 175,
                                        getElement(), "");
        } catch(XSLTException e) {
            // Errors without a source node are reported against this element
            if(e.getCode() == 6 &&
               e.getNode() == null)
                throw new XSLTException((short) 39, getElement(), "");
            throw e;
        }

        // Invalid data is an error outside forward compatibility mode; otherwise it is made valid.
        boolean bError = !isValidPIData(strData);
        // In forward compatibility mode the data is repaired and the instruction is still written.
        if(bError &&
           (context.getFlags() & 1) == 0)
            throw new XSLTException((short) 40, getElement(), strData);
        resultHandler.processingInstruction(strName, bError ? makeValidPIData(strData) : strData);
    }

    private static boolean isValidPITarget(String strTarget) {
        return ProcessingInstructionImpl.isValidName(strTarget);
    }

    private static boolean isValidPIData(String strData) {
        return ProcessingInstructionImpl.isValidValue(strData);
    }

    /**
     * Inserts a space after every '?' that is directly followed by '>', so "a?>b" becomes "a? >b"
     * and the data cannot end the instruction early.
     */
    private static String makeValidPIData(String strData) {
        StringBuilder str = new StringBuilder();
        for(int n = 0; n < strData.length(); n++) {
            char c = strData.charAt(n);
            str.append(c);

            // Break up "?>" by inserting a space
            if(c == '?' && n + 1 < strData.length() && strData.charAt(n + 1) == '>')
                str.append(' ');
        }
        return str.substring(0);
    }
}
