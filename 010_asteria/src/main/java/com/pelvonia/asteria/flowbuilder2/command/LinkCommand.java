package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.Link;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class LinkCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private Link _link;
	private int _idx; // index of the link itself in _holder
	private int _scIdx; // index of the link in the start connector
	private int _ecIdx; // index of the link in the end connector
	private int _helperIdx; // index of the helper

	/**
	 * Reads all indexes from the current state, so call it while the link is still in the holder
	 * and both connectors; helperIdx is -1.
	 */
	public LinkCommand(BaseHolder holder, Link link) {
		this(holder, link, holder.indexOfLink(link), link.getStartConnector().indexOf(link), link.getEndConnector().indexOf(link), -1);
	}

	public LinkCommand(BaseHolder holder, Link link, int idx, int scIdx, int ecIdx, int helperIdx) {
		_holder = holder;
		_link = link;
		_idx = idx;
		_scIdx = scIdx;
		_ecIdx = ecIdx;
		_helperIdx = helperIdx;
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_holder.removeLink(_link);
	}

	/**
	 * The link is validated and then reinserted at the recorded positions in the holder and both
	 * connectors.
	 */
	public void redo() throws CannotRedoException {
		super.redo();

		_link.validate();
		_holder.insertLink(_link, _idx, _scIdx, _ecIdx, _helperIdx);
	}
}
