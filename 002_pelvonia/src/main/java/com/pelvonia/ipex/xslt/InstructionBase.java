/*
 * Gives XSLT instructions that own child instructions a ready-made holder. Every InstructionHolder
 * method is forwarded to one private InstructionHolderImpl, which each instance creates in its
 * constructor. Subclasses receive their children through these add methods while the stylesheet is
 * built. They then call processInstructions or processFallbacks from their own doProcess to run
 * them.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

import java.util.ArrayList;

abstract class InstructionBase extends Instruction implements InstructionHolder
{
	private InstructionHolderImpl	_defaultInstructionHolder;

	public InstructionBase(ElementImpl elem)
	{
		super(elem);
		_defaultInstructionHolder = new InstructionHolderImpl();
	}

	/**
	 * Returns this rather than the inner holder, so children added through the returned holder
	 * pass through the forwarding methods below and through any subclass override of them.
	 */
	public InstructionHolder getInstructionHolder() { return this; }

	/**
	 * Runs the stored children; Copy and Element call it after writing their start tag and
	 * attribute sets, so child output lands inside the element.
	 */
	protected void processInstructions(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		_defaultInstructionHolder.processInstructions(context, resultHandler);
	}

	protected void processFallbacks(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		_defaultInstructionHolder.processFallbacks(context, resultHandler);
	}

	protected ArrayList<Instruction> getInstructionList()
	{
		return _defaultInstructionHolder.getInstructionList();
	}

	protected ArrayList<InstructionFallback> getFallbackList()
	{
		return _defaultInstructionHolder.getFallbackList();
	}

	/**
	 * Each add method passes its argument straight through, so which child kinds are accepted, and
	 * what is thrown otherwise, is decided by InstructionHolderImpl.
	 */
	public void addInstruction(Instruction instruction) throws XSLTException
	{
		_defaultInstructionHolder.addInstruction(instruction);
	}

	public void addFallback(InstructionFallback fallback) throws XSLTException
	{
		_defaultInstructionHolder.addFallback(fallback);
	}

	public void addSort(InstructionSort sort) throws XSLTException
	{
		_defaultInstructionHolder.addSort(sort);
	}

	public void addWhen(InstructionWhen when) throws XSLTException
	{
		_defaultInstructionHolder.addWhen(when);
	}

	public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException
	{
		_defaultInstructionHolder.addOtherwise(otherwise);
	}

	public void addParam(InstructionParam param) throws XSLTException
	{
		_defaultInstructionHolder.addParam(param);
	}

	public void addWithParam(InstructionWithParam withParam) throws XSLTException
	{
		_defaultInstructionHolder.addWithParam(withParam);
	}

	public void addLiteralText(InstructionLiteralText literalText) throws XSLTException
	{
		_defaultInstructionHolder.addLiteralText(literalText);
	}

	public int getInstructionCount()
	{
		return _defaultInstructionHolder.getInstructionCount();
	}

	public Instruction getInstruction(int n)
	{
		return _defaultInstructionHolder.getInstruction(n);
	}
}
