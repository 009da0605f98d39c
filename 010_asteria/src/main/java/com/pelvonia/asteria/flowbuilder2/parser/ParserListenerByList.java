/*
 * Parser listener that gathers every warning and error event, in arrival order, into one list,
 * either supplied by the caller or created empty.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;

import java.util.ArrayList;
import java.util.List;

public class ParserListenerByList implements ParserListener
{
	private List _list;

	public ParserListenerByList()
	{
		this(new ArrayList());
	}

	public ParserListenerByList(List list)
	{
		// The list is kept as given, so a caller holding it sees each event as it is added.
		_list = list;
	}

	public List getList()
	{
		return _list;
	}

	public void onWarning(ParserEvent e)
	{
		_list.add(e);
	}

	public void onError(ParserEvent e)
	{
		_list.add(e);
	}
}
