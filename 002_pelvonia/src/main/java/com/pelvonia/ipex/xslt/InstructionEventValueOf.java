/*
 * Event for a value-of instruction, carrying the string it produced alongside the instruction and
 * context.
 */
package com.pelvonia.ipex.xslt;

class InstructionEventValueOf extends InstructionEvent
{
	private String		_strValue;

	public InstructionEventValueOf(InstructionValueOf instruction, ProcessContext context, String strValue)
	{
		super(instruction, context);
		_strValue = strValue;
	}

	public String getValue() { return _strValue; }
}
