/*
 * Wraps one FrameContent in a Swing internal frame and keeps the content's FrameInfo in step with
 * that frame. Window events and moves or resizes write a state code and the normal bounds into
 * FrameInfo. applyFrameInfo does the reverse and pushes a stored FrameInfo back onto the frame.
 * The frame listens to the context's undo manager and to the holder's name property, so each edit,
 * undo, redo, checkpoint reset or rename rebuilds the title; release must be called to drop those
 * two registrations. Undo events also climb to any frame on the same desktop that shows the parent
 * context.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.UndoableEditEvent;

public class InternalFrame extends JInternalFrame
	implements UndoManagerListener, PropertyChangeListener
{
	/**
	 * The content shown here; its base holder supplies the context, the FrameInfo and the name
	 * property used throughout.
	 */
	private FrameContent	_content;

	InternalFrame(FrameContent content)
	{
		// The title starts empty, and resizing, closing, maximizing and iconifying are all
		// enabled; the real title is set below once the content is stored.
		super("", true, true, true, true);
		_content = content;
		getContentPane().add(content.getContentPane());

		// One adapter serves as both internal-frame and component listener, so state and bounds
		// are recorded on window events and on moves or resizes alike.
		Adapter adapter = new Adapter();
		addInternalFrameListener(adapter);
		addComponentListener(adapter);

		// The undo manager may be absent; the frame listens only when one exists, and release
		// removes the same listener.
		UndoManager um = getContext().getUndoManager();
		if (um != null)
			um.addUndoManagerListener(this);

		setTitle(FrameContentUtil.getTitleString(_content));
		setFrameIcon(_content.getIcon());
		
		// Renames reach propertyChanged through this registration and rebuild the title.
		_content.getBaseHolder().getNameProperty().addPropertyChangeListener(this);
	}

	public FrameContent getFrameContent()
	{
		return _content;
	}

	/**
	 * Resolved through the base holder on each call, not cached.
	 */
	public Context getContext()
	{
		return _content.getBaseHolder().getContext();
	}

	public void setFrameInfo(FrameInfo fi)
	{
		_content.getBaseHolder().setFrameInfo(fi);
	}

	public FrameInfo getFrameInfo()
	{
		return _content.getBaseHolder().getFrameInfo();
	}

	/**
	 * Does nothing when no FrameInfo is stored. Bounds are set first; then state 3 maximizes and
	 * state 4 iconifies, while states 1 and 2 leave the frame as it is. A vetoed state change is
	 * ignored, and the content still receives the FrameInfo.
	 */
	public void applyFrameInfo()
	{
		FrameInfo fi = getFrameInfo();
		if (fi == null) return;

		setBounds(fi.getBounds());

		// states: 1 closed, 2 normal, 3 maximized, 4 iconified
		switch (fi.getState())
		{
		case 3 :
			try
			{
				setMaximum(true);
			}
			catch (PropertyVetoException e)
			{
			}
			break;
		case 4 :
			try
			{
				setIcon(true);
			}
			catch (PropertyVetoException e)
			{
			}
			break;
		default :
			break;
		}

		_content.applyFrameInfo(fi);
	}

	/**
	 * Undoes the constructor's two registrations; nothing else here removes them, so it must run
	 * once the frame is closed.
	 */
	public void release()
	{
		UndoManager um = getContext().getUndoManager();
		if (um != null)
			um.removeUndoManagerListener(this);

		_content.getBaseHolder().getNameProperty().removePropertyChangeListener(this);
	}

	/**
	 * Writes state codes into FrameInfo: 1 closed, 2 normal, 3 maximized, 4 iconified.
	 */
	private class Adapter extends InternalFrameAdapter
		implements ComponentListener
	{
		public void internalFrameOpened(InternalFrameEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
			{
				// Iconified wins because it is tested last; for example, a frame that reports both
				// maximum and icon records 4.
				int s = 2;
				if (isMaximum())
					s = 3;
				if (isIcon())
					s = 4;
				fi.setState(s);
			}
		}

		public void internalFrameClosed(InternalFrameEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
				fi.setState(1);
		}

		public void internalFrameIconified(InternalFrameEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
				fi.setState(4);
		}

		public void internalFrameDeiconified(InternalFrameEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
			{
				int s = 2;
				if (isMaximum())
					s = 3;
				fi.setState(s);
			}
		}

		public void componentResized(ComponentEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
			{
				int s = 2;
				if (isMaximum())
					s = 3;
				fi.setState(s);
				// getNormalBounds gives the restored bounds even while maximized, so the stored
				// rectangle stays the un-maximized size.
				fi.setBounds(getNormalBounds());
			}
		}

		public void componentMoved(ComponentEvent e)
		{
			FrameInfo fi = getFrameInfo();
			if (fi != null)
			{
				int s = 2;
				if (isMaximum())
					s = 3;
				fi.setState(s);
				fi.setBounds(getNormalBounds());
			}
		}

		public void componentShown(ComponentEvent e)
		{
		}

		public void componentHidden(ComponentEvent e)
		{
		}
	}

	public void onAddEdit(UndoableEditEvent e)
	{
		doUndoEvent(e);
	}

	public void onUndo(UndoableEditEvent e)
	{
		doUndoEvent(e);
	}

	public void onRedo(UndoableEditEvent e)
	{
		doUndoEvent(e);
	}

	/**
	 * Reverse events leave the title as it is.
	 */
	public void onReverse(UndoableEditEvent e)
	{
	}

	public void onResetCheckPoint(UndoManagerEvent e)
	{
		doUndoEvent(null);
	}

	/**
	 * Rebuilds this title, then scans every desktop frame for those showing the parent context and
	 * repeats there. Each of those repeats the scan for its own parent, so the refresh climbs the
	 * context chain until a context has no parent or no frame content. The event argument is not
	 * read, and every desktop frame is cast to InternalFrame.
	 */
	private void doUndoEvent(UndoableEditEvent e)
	{
		resetTitle();

		Context pc = getContext().getParentContext();
		if (pc == null) return;

		if (! pc.hasFrameContent()) return;

		JDesktopPane desktop = getDesktopPane();
		JInternalFrame[] frames = desktop.getAllFrames();
		for (int i = 0; i < frames.length; i++)
		{
			InternalFrame f2 = (InternalFrame) frames[i];
			if (f2.getContext() == pc)
				f2.doUndoEvent(null);
		}
	}

	public void resetTitle()
	{
		setTitle(FrameContentUtil.getTitleString(_content));
	}

	public void propertyChanged(PropertyChangeEvent event)
	{
		setTitle(FrameContentUtil.getTitleString(_content));
	}

	public void propertyChanging(PropertyChangeEvent event)
	{
	}
}
