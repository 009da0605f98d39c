/*
 * Runs a choose-style branch. addWhen and addOtherwise collect the branches while the stylesheet
 * is built, and doProcess runs at most one of them. Any other child kind is forwarded to a
 * DefaultInstructionHolder, which decides whether to accept it.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

import java.util.ArrayList;

class InstructionChoose extends Instruction implements InstructionHolder
{
	private ArrayList<InstructionWhen>		_listWhen;
	private InstructionOtherwise		_otherwise;
	private InstructionHolder	_defaultInstructionHolder;

	public InstructionChoose(ElementImpl elemChoose)
	{
		super(elemChoose);
		_otherwise = null;
		_listWhen = new ArrayList<InstructionWhen>();
		_defaultInstructionHolder = new DefaultInstructionHolder();
	}

	public boolean	hasWhen() { return !_listWhen.isEmpty(); }
	/**
	 * Rejects a when that is added after the otherwise, so every when branch in the list comes
	 * before the otherwise.
	 */
	public void	addWhen(InstructionWhen when) throws XSLTException
	{
		if (_otherwise != null)
			throw new XSLTException((short) 165, when.getElement(), "");
		_listWhen.add(when);
	}

	/**
	 * Only one otherwise is kept; a second one throws instead of replacing the first.
	 */
	public void	addOtherwise(InstructionOtherwise otherwise) throws XSLTException
	{
		if (_otherwise != null)
			throw new XSLTException((short) 166, otherwise.getElement(), "");
		_otherwise = otherwise;
	}

	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// 1) 逐一檢查 when
		for (int it = 0; it < _listWhen.size(); ++it)
		{
			InstructionWhen when = _listWhen.get(it);

			// Whens are tested in insertion order and the first true one wins. The return skips
			// every later when and the otherwise, so with tests false, true, true only the second
			// branch runs.
			if (when.isTest(context)) {

				// The branch gets its own child ProcessContext, released in finally so that it is
				// freed even when the branch throws.
				ProcessContext contextThis = new ProcessContext(context);
				try
				{
					when.process(contextThis, resultHandler);
				}
				finally
				{
					contextThis.release();
				}
				return;
			}
		}

		// 2) 檢查 otherwise
		if (_otherwise != null) {
			// Reached only when no test was true; with no match and no otherwise, nothing is
			// written.
			ProcessContext contextThis = new ProcessContext(context);
			try
			{
				_otherwise.process(contextThis, resultHandler);
			}
			finally
			{
				contextThis.release();
			}
		}
	}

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
