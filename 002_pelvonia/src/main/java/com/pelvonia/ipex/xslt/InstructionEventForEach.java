/*
 * Event for a for-each instruction, carrying the nodes it selected, stored as given, alongside the
 * instruction and context.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

import org.w3c.dom.Node;

class InstructionEventForEach extends InstructionEvent
{
	private ArrayList<Node> _listSelected;

	public InstructionEventForEach(InstructionForEach instruction, ProcessContext context, ArrayList<Node> listSelected)
	{
		super(instruction, context);
		_listSelected = listSelected;
	}

	public ArrayList<Node> getSelectedNodes() { return _listSelected; }
}
