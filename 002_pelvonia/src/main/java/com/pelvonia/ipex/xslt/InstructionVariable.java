/*
 * Evaluates an xsl:variable while processing and binds the result as a local variable in the
 * current ProcessContext. Name, expression, error flag and child instruction lists are held by a
 * DefaultInstructionVariableBase, and every other method forwards to it. doProcess evaluates the
 * select expression in an XPath Context built from the process context. With no expression, it
 * runs the child instructions into a DOM result handler and wraps the resulting fragment as a
 * value. Ownership of the value then passes to the context through setVariable.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.DocumentFragment;

/**
* Represents xsl:variable from XSLT 1.0. Chapter 11.
*/
class InstructionVariable extends Instruction implements InstructionVariableBase
{
	/**
	* @param elemVariable <code>xsl:variable</code>
	* @param nameVariable variable name
	* @param expr expression
	* @param bError if true, an XSLTException is thrown when this variable is processed.
	*/
	public InstructionVariable(ElementImpl elemVariable, Name nameVariable, Expr expr, boolean bError)
	{
		super(elemVariable);
		// The delegate is built once here, and every later query or child registration goes to it.
		_defaultInstructionVariableBase = new DefaultInstructionVariableBase(elemVariable, nameVariable, expr, bError, (short) 70);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Instruction
	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// The error flag is checked before any evaluation, so a variable marked as erroneous fails
		// every time it is processed, and the exception carries the raw select attribute text.
		if (isError())
			throw new XSLTException((short) 70, getElement(), getElement().getAttribute("select"));
		
		// These are declared outside the try so the finally block can release whatever was
		// acquired before a failure.
		Context c = null;
		Value value = null;
		
		try
		{
			if (getExpr() != null)
			{
				try
				{
					ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
					XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
					// Variables are resolved through the process context, and functions through an
					// XSLT provider that wraps the processor's own provider. This lets the
					// expression see in-scope variables and XSLT functions at the current node,
					// size and position.
					c = new Context(context.getNode(),
							context.getSize(),
							context.getPosition(),
							context.getNode(),
							getElement(),
							vbp, fp,
							null,
							getElement(),
							context.getContextCache());
					value = getExpr().value(c, (short) 0);
				}
				catch ( XPathException e )
				{
					// The XPath failure is kept as the cause, and the finally block still releases
					// the Context.
					throw new XSLTException((short) 70, getElement(), getElement().getAttribute("select"), e);
				}
			}
			else
			{
				// Without a select expression, the content is built as a fragment of the result
				// document.
				DOMResultHandler rh = new DOMResultHandler(context.getResultDocument());
				processInstructions(context, rh);
				DocumentFragment df = rh.getDocumentFragment();
				value = ValueCache.getValueCache().getValueFragment(df);
			}
			
			// Clearing value before setVariable stops the finally block from releasing it. The
			// context now owns it: with bDelete true it releases the value at once if the name is
			// already bound, or later in its own release.
			Value valueRet = value;
			value = null;
			context.setVariable(getName(), valueRet, true);
		}
		finally
		{
			// Context and any value not handed over are released on every path, including
			// exceptions.
			if (c != null) c.release();
			if (value != null) value.release();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// InstructionVariableBase
	public Name getName()
	{
		return _defaultInstructionVariableBase.getName();
	}
	
	public Value getValue(ProcessContext context)
	{
		return _defaultInstructionVariableBase.getValue(context);
	}
	
	public Expr getExpr()
	{
		return _defaultInstructionVariableBase.getExpr();
	}
	
	public boolean isError()
	{
		return _defaultInstructionVariableBase.isError();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// InstructionParentBase
	protected void processInstructions(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// Used by doProcess when there is no select expression.
		_defaultInstructionVariableBase.processInstructions(context, resultHandler);
	}
	
	protected void processFallbacks(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		_defaultInstructionVariableBase.processFallbacks(context, resultHandler);
	}
	
	protected ArrayList<Instruction> getInstructionList()
	{
		return _defaultInstructionVariableBase.getInstructionList();
	}
	
	protected ArrayList<InstructionFallback> getFallbackList()
	{
		return _defaultInstructionVariableBase.getFallbackList();
	}
	
	///////////////////////////////////////////////////////////////////////////
	public void addInstruction(Instruction instruction) throws XSLTException
	{
		// Child registration while the stylesheet is built is forwarded unchanged, and any
		// XSLTException the delegate raises propagates to the caller.
		_defaultInstructionVariableBase.addInstruction(instruction);
	}
	
	public void addFallback(InstructionFallback fallback) throws XSLTException
	{
		_defaultInstructionVariableBase.addFallback(fallback);
	}
	
	public void addSort(InstructionSort sort) throws XSLTException
	{
		_defaultInstructionVariableBase.addSort(sort);
	}
	
	public void addWhen(InstructionWhen when) throws XSLTException
	{
		_defaultInstructionVariableBase.addWhen(when);
	}
	
	public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException
	{
		_defaultInstructionVariableBase.addOtherwise(otherwise);
	}
	
	public void addParam(InstructionParam param) throws XSLTException
	{
		_defaultInstructionVariableBase.addParam(param);
	}
	
	public void addWithParam(InstructionWithParam withParam) throws XSLTException
	{
		_defaultInstructionVariableBase.addWithParam(withParam);
	}
	
	public void addLiteralText(InstructionLiteralText literalText) throws XSLTException
	{
		_defaultInstructionVariableBase.addLiteralText(literalText);
	}

	public int getInstructionCount()
	{
		return _defaultInstructionVariableBase.getInstructionCount();
	}

	public Instruction getInstruction(int n)
	{
		return _defaultInstructionVariableBase.getInstruction(n);
	}
	
	private DefaultInstructionVariableBase _defaultInstructionVariableBase;
}
