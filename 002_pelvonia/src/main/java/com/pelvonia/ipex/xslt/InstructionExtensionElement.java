/*
 * Abstract base for extension-element instructions that can hold child instructions. Every
 * InstructionHolder method is forwarded to a DefaultInstructionHolder built in the constructor, so
 * children are collected and indexed there. Concrete subclasses supply the element's behavior and
 * reach the children through getInstructionCount and getInstruction.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

public abstract class InstructionExtensionElement extends Instruction implements InstructionHolder
{
  /**
   * Created in the constructor, so it is never null when the forwarding methods run.
   */
  private InstructionHolder _defaultInstructionHolder;

  public InstructionExtensionElement(ElementImpl elem)
  {
    super(elem);
    _defaultInstructionHolder = new DefaultInstructionHolder();
  }

  public void addInstruction(Instruction instruction) throws XSLTException {_defaultInstructionHolder.addInstruction(instruction);}
  public void addFallback(InstructionFallback fallback) throws XSLTException {_defaultInstructionHolder.addFallback(fallback);}
  public void addSort(InstructionSort sort) throws XSLTException {_defaultInstructionHolder.addSort(sort);}
  public void addWhen(InstructionWhen when) throws XSLTException {_defaultInstructionHolder.addWhen(when);}
  public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {_defaultInstructionHolder.addOtherwise(otherwise);}
  public void addParam(InstructionParam param) throws XSLTException {_defaultInstructionHolder.addParam(param);}
  /**
   * Unlike the call-template instruction, with-params here go into the shared child holder rather
   * than a separate WithParam.
   */
  public void addWithParam(InstructionWithParam withParam) throws XSLTException {_defaultInstructionHolder.addWithParam(withParam);}
  public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {_defaultInstructionHolder.addLiteralText(literalText);}
  public int getInstructionCount() {return _defaultInstructionHolder.getInstructionCount();}
  public Instruction getInstruction(int n) {return _defaultInstructionHolder.getInstruction(n);}
}
