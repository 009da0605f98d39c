/*
 * Menu action that asks its DiffFrame to close the current diff; it starts disabled and does
 * nothing until enabled elsewhere.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowdiff.core.DiffFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CloseDiffAction extends AbstractAction
{
    private DiffFrame _frame;
    
	public CloseDiffAction(DiffFrame frame)
	{
		super();
		_frame = frame;
		setEnabled(false);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		_frame.closeDiff();
	}	
}
