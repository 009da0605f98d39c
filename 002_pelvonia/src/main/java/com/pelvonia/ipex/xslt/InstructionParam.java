/*
 * Represents a parameter declaration. It keeps its element and an optional event connector itself
 * and forwards name, value, expression, error state and child-instruction handling to a
 * DefaultInstructionVariableBase. The delegate is built once in the constructor, so every
 * forwarding method works on the same stored name, expression and children.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.ArrayList;

class InstructionParam implements ElementHolder, InstructionVariableBase, InstructionEventConnectorHolder {
  private ElementImpl _elem;
  /**
   * Stays null until setEventConnector is called, and getEventConnector returns null before that.
   */
  private InstructionEventConnector _eventConnector;
  private DefaultInstructionVariableBase _defaultInstructionVariableBase;

  public InstructionParam(ElementImpl elemParam, Name name, Expr expr, boolean bError) {
    _elem = elemParam;
    _eventConnector = null;

    // The delegate keeps the element, name, expression and error flag that the getters below
    // report.
    _defaultInstructionVariableBase = new DefaultInstructionVariableBase(elemParam, name, expr, bError, (short) 155);
    return;
  }

  public ElementImpl getElement() {
    return _elem;
  }

  public InstructionEventConnector getEventConnector() {
    return _eventConnector;
  }

  public void setEventConnector(InstructionEventConnector eventConnector) {
    _eventConnector = eventConnector;
    return;
  }

  public Name getName() {
    return _defaultInstructionVariableBase.getName();
  }

  /**
   * The value is computed by the delegate from the given context. This class adds no handling of
   * its own.
   */
  public Value getValue(ProcessContext context) {
    return _defaultInstructionVariableBase.getValue(context);
  }

  public Expr getExpr() {
    return _defaultInstructionVariableBase.getExpr();
  }

  public boolean isError() {
    return _defaultInstructionVariableBase.isError();
  }

  /**
   * These protected hooks forward to the delegate, so the children and fallbacks that build the
   * value exist only there.
   */
  protected void processInstructions(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
    _defaultInstructionVariableBase.processInstructions(context, resultHandler);
    return;
  }

  protected void processFallbacks(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
    _defaultInstructionVariableBase.processFallbacks(context, resultHandler);
    return;
  }

  protected ArrayList<Instruction> getInstructionList() {
    return _defaultInstructionVariableBase.getInstructionList();
  }

  protected ArrayList<InstructionFallback> getFallbackList() {
    return _defaultInstructionVariableBase.getFallbackList();
  }

  /**
   * Children added here are stored in the delegate, so getInstructionCount and getInstruction see
   * them.
   */
  public void addInstruction(Instruction instruction) throws XSLTException {
    _defaultInstructionVariableBase.addInstruction(instruction);
    return;
  }

  public void addFallback(InstructionFallback fallback) throws XSLTException {
    _defaultInstructionVariableBase.addFallback(fallback);
    return;
  }

  public void addSort(InstructionSort sort) throws XSLTException {
    _defaultInstructionVariableBase.addSort(sort);
    return;
  }

  public void addWhen(InstructionWhen when) throws XSLTException {
    _defaultInstructionVariableBase.addWhen(when);
    return;
  }

  public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {
    _defaultInstructionVariableBase.addOtherwise(otherwise);
    return;
  }

  public void addParam(InstructionParam param) throws XSLTException {
    _defaultInstructionVariableBase.addParam(param);
    return;
  }

  public void addWithParam(InstructionWithParam withParam) throws XSLTException {
    _defaultInstructionVariableBase.addWithParam(withParam);
    return;
  }

  public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {
    _defaultInstructionVariableBase.addLiteralText(literalText);
    return;
  }

  public int getInstructionCount() {
    return _defaultInstructionVariableBase.getInstructionCount();
  }

  public Instruction getInstruction(int nIndex) {
    return _defaultInstructionVariableBase.getInstruction(nIndex);
  }
}
