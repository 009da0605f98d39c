/*
 * Event for an apply-templates instruction, carrying the nodes it selected alongside the
 * instruction and context held by InstructionEvent; the list is stored as given.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

import org.w3c.dom.Node;

class InstructionEventApplyTemplates extends InstructionEvent
{
	private ArrayList< ? extends Node>  _listSelected;

	public InstructionEventApplyTemplates(InstructionApplyTemplates instruction, ProcessContext context, ArrayList< ? extends Node>	listSelected)
	{
		super(instruction, context);
		_listSelected = listSelected;
	}

	public ArrayList<? extends Node> getSelectedNodes() { return _listSelected; }
}
