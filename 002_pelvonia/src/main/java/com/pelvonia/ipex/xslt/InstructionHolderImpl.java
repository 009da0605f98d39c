package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

// default holder of child instructions and fallbacks
class InstructionHolderImpl implements InstructionHolder
{
	/*---------------------------------------------------------------------*\
		private members
	\*---------------------------------------------------------------------*/

	private ArrayList<Instruction> _listInstruction;
	private ArrayList<InstructionFallback> _listFallback;
	private InstructionHolder _defaultInstructionHolder;

	/*---------------------------------------------------------------------*\
		public constructor
	\*---------------------------------------------------------------------*/

	// constructor
	public InstructionHolderImpl()
	{
		_listInstruction	= new ArrayList<Instruction>();
		_listFallback		= new ArrayList<InstructionFallback>();
		_defaultInstructionHolder = new DefaultInstructionHolder();
	}

	/*---------------------------------------------------------------------*\
		public methods of InstructionHolder
	\*---------------------------------------------------------------------*/

	// add Instruction
	public void addInstruction(Instruction instruction) throws XSLTException
	{
		_listInstruction.add(instruction);
	}

	// add fallback
	public void addFallback(InstructionFallback fallback) throws XSLTException
	{
		_listFallback.add(fallback);
	}

	// add literal text
	public void addLiteralText(InstructionLiteralText literalText) throws XSLTException
	{
		_listInstruction.add(literalText);
	}

	// get instruction count
	public int getInstructionCount()
	{
		return _listInstruction.size();
	}

	// get specified instruction
	public Instruction getInstruction(int n)
	{
		return n < _listInstruction.size() ? _listInstruction.get(n) : null;
	}

	/*---------------------------------------------------------------------*\
		protected method of InstructionHolder
	\*---------------------------------------------------------------------*/

	// process all instruction added
	protected void processInstructions(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// iterate though each instruction and process the instruction
		for (int it = 0; it != _listInstruction.size(); it++)
			_listInstruction.get(it).process(context, resultHandler);
	}

	// process all fallback added
	protected void processFallbacks(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// iterate though each fallback and process the instruction
		for (int it = 0; it != _listFallback.size(); it++)
			_listFallback.get(it).process(context, resultHandler);
	}

	// get instruction list
	protected ArrayList<Instruction> getInstructionList()
	{
		return _listInstruction;
	}

	// get fallback list
	protected ArrayList<InstructionFallback> getFallbackList()
	{
		return _listFallback;
	}

	/*---------------------------------------------------------------------*\
		methods of InstructionHolder delegated to DefaultInstructionHolder
	\*---------------------------------------------------------------------*/

	// add sort
	public void addSort(InstructionSort sort) throws XSLTException
	{
		// defer to default instruction holder
		_defaultInstructionHolder.addSort(sort);
	}

	// add when
	public void addWhen(InstructionWhen when) throws XSLTException
	{
		// defer to default instruction holder
		_defaultInstructionHolder.addWhen(when);
	}

	// add otherwise
	public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException
	{
		// defer to default instruction holder
		_defaultInstructionHolder.addOtherwise(otherwise);
	}

	// add param
	public void addParam(InstructionParam param) throws XSLTException
	{
		// defer to default instruction holder
		_defaultInstructionHolder.addParam(param);
	}

	// add withparam
	public void addWithParam(InstructionWithParam withParam) throws XSLTException
	{
		// defer to default instruction holder
		_defaultInstructionHolder.addWithParam(withParam);
	}
}
