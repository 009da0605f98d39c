/*
 * Implements a call to a named template. The template is looked up by name only when the
 * instruction is processed. Any with-param children are evaluated in the caller's context into a
 * fresh TemplateContext, and the template then runs with that context. Other child instructions go
 * to a DefaultInstructionHolder, while with-params are kept apart in a WithParam.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;

class InstructionCallTemplate extends Instruction implements InstructionHolder
{
  private Name _name;
  private WithParam _withParam;
  private InstructionHolder _defaultInstructionHolder;

  public InstructionCallTemplate(ElementImpl elemCallTemplate, Name name)
  {
    super(elemCallTemplate);
    _name = name;
    _withParam = null;
    _defaultInstructionHolder = new DefaultInstructionHolder();
  }

  public void addWithParam(InstructionWithParam withParam) throws XSLTException
  {
    // The WithParam is created on the first with-param, so a call with none leaves it null and
    // skips parameter setup.
    if(_withParam == null)
      _withParam = new WithParam();
    _withParam.addWithParam(withParam);
  }

  public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
  {
    // The lookup happens at run time. An unknown name raises error 67, which carries this
    // element's name attribute.
    Template template = context.getNamedTemplate(_name);
    if(template == null)
      throw new XSLTException((short)67, this.getElement(), this.getElement().getAttribute("name"));
    TemplateContext c = new TemplateContext(template, context);
    try
    {
      // Parameters are bound after the TemplateContext exists, since they are added into it, but
      // before the template runs.
      if(_withParam != null)
        _withParam.addParam(context, c);
      template.process(c, resultHandler);
    }
    finally
    {
      // The context is released even when parameter evaluation or the template throws.
      c.release();
    }
  }

  public void addInstruction(Instruction instruction) throws XSLTException {_defaultInstructionHolder.addInstruction(instruction);}
  public void addFallback(InstructionFallback fallback) throws XSLTException {_defaultInstructionHolder.addFallback(fallback);}
  public void addSort(InstructionSort sort) throws XSLTException {_defaultInstructionHolder.addSort(sort);}
  public void addWhen(InstructionWhen when) throws XSLTException {_defaultInstructionHolder.addWhen(when);}
  public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {_defaultInstructionHolder.addOtherwise(otherwise);}
  public void addParam(InstructionParam param) throws XSLTException {_defaultInstructionHolder.addParam(param);}
  public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {_defaultInstructionHolder.addLiteralText(literalText);}
  public int getInstructionCount() {return _defaultInstructionHolder.getInstructionCount();}
  public Instruction getInstruction(int n) {return _defaultInstructionHolder.getInstruction(n);}
}
