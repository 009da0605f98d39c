/*
 * A BaseContext that also carries an InstructionHolder; the second constructor makes a child
 * context that reuses its parent's namespace provider and holder.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.NamespaceProvider;

class CompileContext extends BaseContext
{
	private InstructionHolder _instructionHolder;

	public CompileContext(BaseContext parentContext, InstructionHolder instructionHolder, NamespaceProvider namespaceProvider)
	{
		super(parentContext, namespaceProvider);
		_instructionHolder = instructionHolder;
	}

	/**
	 * The child shares the parent's holder object rather than getting a new one.
	 */
	public CompileContext(CompileContext parentContext)
	{
		super(parentContext, parentContext.getNamespaceProvider());
		_instructionHolder = parentContext.getInstructionHolder();
	}

	public InstructionHolder getInstructionHolder()
	{
		return _instructionHolder;
	}

}
