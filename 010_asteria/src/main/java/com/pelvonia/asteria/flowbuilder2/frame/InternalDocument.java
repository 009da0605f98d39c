/*
 * Wraps a FrameContent as a JIDE document whose title, icon badge and tooltip follow the content's
 * name and undo state. The constructor subscribes to the context's undo manager and to the
 * holder's name property. release removes both subscriptions, so it must run before the document
 * is discarded. Undo events also refresh the parent context's document, so edits in a child update
 * its parent's badge.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.IDocumentPane;

import javax.swing.event.UndoableEditEvent;

/**
 * 内部フレームのドキュメント版です。
 */
public class InternalDocument extends DocumentComponent
		implements UndoManagerListener, PropertyChangeListener
{
	public InternalDocument(FrameContent fc, String id)
	{
		super(fc.getContentPane(), id);
		_content = fc;
		// A context may have no undo manager; in that case undo events never refresh the icon.
		UndoManager um = getContext().getUndoManager();
		if (um != null)
			um.addUndoManagerListener(this);
		
		setTitle(_content.getShortTitle());
		setIcon(new FrameIcon(_content.getIcon(), FrameContentUtil.calcIconState(_content)));
		setTooltip(FrameContentUtil.getTitleString(_content));
		_content.getBaseHolder().getNameProperty().addPropertyChangeListener(this);
	}
	
	private FrameContent _content;
	
	public FrameContent getFrameContent()
	{
		return _content;
	}
	
	public Context getContext()
	{
		return _content.getBaseHolder().getContext();
	}
	
	/**
	 * ドキュメントを開放します。
	 */
	public void release()
	{
		// The listener is removed only if this finds the same context and undo manager as the
		// constructor did.
		UndoManager um = getContext().getUndoManager();
		if (um != null)
			um.removeUndoManagerListener(this);
		_content.getBaseHolder().getNameProperty().removePropertyChangeListener(this);
	}
	
	//---------------------------
	// undomanager listener
	//---------------------------
	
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
	
	public void onReverse(UndoableEditEvent e)
	{
	}
	
	public void onResetCheckPoint(UndoManagerEvent e)
	{
		// A reset check point changes the modified state, so the badge is computed again.
		doUndoEvent(null);
	}
	
	/**
	 * Refreshes this document's icon, then finds among the pane's documents the one showing the
	 * parent context and repeats the refresh there. The refresh therefore climbs the chain of
	 * parents that have frames, and every document in the pane is cast to InternalDocument.
	 */
	private void doUndoEvent(UndoableEditEvent e)
	{
		resetIcon();
		//親がフレームを持っていれば、同期を取る
		Context pc = getContext().getParentContext();
		if (pc == null)
			return;
		if (! pc.hasFrameContent())
			return;
		IDocumentPane docPane = getDocumentPane();
		String[] names = docPane.getDocumentNames();
		for (int i = 0; i < names.length; i++)
		{
			InternalDocument doc2 = (InternalDocument)docPane.getDocument(names[i]);
			if (doc2.getContext() == pc)
				doc2.doUndoEvent(null);
		}
	}
	
	public void resetIcon()
	{
		setIcon(new FrameIcon(_content.getIcon(), FrameContentUtil.calcIconState(_content)));
		setTooltip(FrameContentUtil.getTitleString(_content));
	}
	
	//---------------------------
	// property listener
	//---------------------------

	public void propertyChanged(PropertyChangeEvent event)
	{
		// A rename changes the short title and the tooltip; the icon is left as it was.
		setTitle(_content.getShortTitle());
		setTooltip(FrameContentUtil.getTitleString(_content));
	}
	
	public void propertyChanging(PropertyChangeEvent event)
	{
	}
}
