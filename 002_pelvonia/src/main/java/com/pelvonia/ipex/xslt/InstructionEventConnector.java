/*
 * Keeps an ordered list of instruction event listeners and calls each in insertion order for the
 * pre, main and post phases. A listener added twice is called twice.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

class InstructionEventConnector
{
	private ArrayList<InstructionEventListener> _listListener;

	public InstructionEventConnector()
	{
		_listListener = new ArrayList<InstructionEventListener>();
	}

	public InstructionEventConnector(InstructionEventConnector ioc)
	{
		// The copy gets its own list, so adding or removing listeners afterwards does not affect
		// the source.
		_listListener = new ArrayList<InstructionEventListener>(ioc._listListener);
	}

	public void addEventListener(InstructionEventListener listener)
	{
		_listListener.add(listener);
	}

	public void removeEventListener(InstructionEventListener old)
	{
		// Repeats indexOf until it returns -1, so every occurrence of old is removed.
		for (int it = _listListener.indexOf(old); it != -1; it = _listListener.indexOf(old))
			_listListener.remove(it);
	}

	public boolean empty() { return _listListener.isEmpty(); }

	public void firePreEvent(InstructionEvent event)
	{
		for (int it = 0; it != _listListener.size(); ++it)
			_listListener.get(it).preProcess(event);
	}

	public void fireEvent(InstructionEvent event)
	{
		for (int it = 0; it != _listListener.size(); ++it)
			_listListener.get(it).onProcess(event);
	}

	public void firePostEvent(InstructionEvent event)
	{
		for (int it = 0; it != _listListener.size(); ++it)
			_listListener.get(it).postProcess(event);
	}
}
