package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowdiff.core.DiffFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Check-box menu action that flips the workspace's sync-mapper option and resets the frame so the
 * view is rebuilt with it.
 */
public class SyncMapperAction extends AbstractAction
{
	private DiffFrame _frame;

	public SyncMapperAction(DiffFrame frame)
	{
		super();
		_frame = frame;

		putValue("Selected", frame.getWorkspace().isSyncMapper());
		putValue("MenuItem", "CheckBox");
	}

	public void actionPerformed(ActionEvent e)
	{
		// Flips the stored "Selected" value, not the event source, and stores the new state only
		// after the reset has run.
		boolean b = !((Boolean) getValue("Selected")).booleanValue();
		_frame.getWorkspace().setSyncMapper(b);
		_frame.reset();
		putValue("Selected", b);
	}
}
