/*
 * Runs the children of an xsl:text element inside a TextContext that carries the
 * disable-output-escaping flag, and refuses every child instruction or fallback with error 164.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

// xsl:text: only literal text is allowed as content.
class InstructionText extends InstructionBase {
    private boolean _bDisableOutputEscaping;

    public InstructionText(ElementImpl elemText, boolean bDisableOutputEscaping) {
        super(elemText);

        _bDisableOutputEscaping = bDisableOutputEscaping;
    }

    /**
     * Any child instruction is refused at build time, and the error names the child's node name.
     */
    public void addInstruction(Instruction instruction) throws XSLTException {
        throw new XSLTException((short) 164, instruction.getElement(),
                                    instruction.getElement().getNodeName());
    }

    public void addFallback(InstructionFallback pFallback) throws XSLTException {
        throw new XSLTException((short) 164, pFallback.getElement(), "");
    }

    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        // The escaping flag rides on the derived context, not on the handler; the finally block
        // releases that context even when a child throws.
        TextContext contextThis = new TextContext(context, _bDisableOutputEscaping);
        try {
            processInstructions(contextThis, resultHandler);
        }
        finally {
            contextThis.release();
        }
    }
}
