/*
 * Collects the parsed children of an XSLT element, with a separate typed adder for sort, when,
 * otherwise, param, with-param, fallback and literal text, each able to throw XSLTException.
 */
package com.pelvonia.ipex.xslt;

public interface InstructionHolder {

    public void addInstruction(Instruction instruction) throws XSLTException;

    public void addFallback(InstructionFallback fallback) throws XSLTException;

    public void addSort(InstructionSort sort) throws XSLTException;

    public void addWhen(InstructionWhen when) throws XSLTException;

    public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException;

    public void addParam(InstructionParam param) throws XSLTException;

    public void addWithParam(InstructionWithParam withParam) throws XSLTException;

    public void addLiteralText(InstructionLiteralText literalText) throws XSLTException;

    public int getInstructionCount();

    /**
     * Used with getInstructionCount to step through the held instructions by position.
     */
    public Instruction getInstruction(int n);
}
