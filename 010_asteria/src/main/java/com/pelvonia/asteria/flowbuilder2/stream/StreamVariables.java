/*
 * Merges an ordered list of field definitions into one flat field list that serves as a mapping
 * holder. Merging does nothing until setup has been called. After that, it reruns when definitions
 * that have fields are added or removed, or when a watched definition reports a structural change.
 * Later definitions win on duplicate names, and their fields come first in the flat list.
 * Listeners of this holder are told of each rebuild, and single-field events are forwarded with
 * the field's index in the flat list.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class StreamVariables implements MappingHolder
{
	private List _fdList = new LinkedList();
	private List _fieldList = new ArrayList();
	/**
	 * Until setup is called, calcFields returns at once and the flat list stays empty; release
	 * does not reset it.
	 */
	private boolean _bSetuped = false;

	private EventListenerList _listenerList = new EventListenerList();

	private FieldDefinitionListener _fdListener = new MyListener();

	public void addVariables(FieldDefinition fd)
	{
		this.insertVariables(fd, _fdList.size());
	}
	public void insertVariables(FieldDefinition fd, int idx)
	{
		// idx must lie in 0..size, else the list throws IndexOutOfBoundsException; the listener is
		// attached even when no rebuild follows.
		_fdList.add(idx, fd);
		fd.addFieldDefinitionListener(_fdListener);

		if (fd.size() > 0)
			calcFields();
	}
	public void removeVariables(FieldDefinition[] fds)
	{
		if (fds.length == 0)
			return;

		int cnt = 0;
		for (int i=0; i < fds.length; i++)
		{
			FieldDefinition fd = fds[i];
			// Removal stops watching the definition; definitions that are not in the list are
			// still detached, and their fields still count toward a rebuild.
			_fdList.remove(fd);
			fd.removeFieldDefinitionListener(_fdListener);

			cnt += fd.size();
		}

		if (cnt > 0)
			calcFields();
	}
	public int indexOfVariables(FieldDefinition fd)
	{
		int ret = 0;
		for (Iterator it=_fdList.iterator(); it.hasNext(); )
		{
			Object o = it.next();
			// Matches by identity, not equals.
			if (o == fd)
				return ret;

			ret++;
		}

		return -1;
	}

	public String getName(){ return "Stream Variables"; }

	public int getMappingItemCount(){ return size();}
	public MappingItem getMappingItem(int idx){ return getField(idx); }

	public FieldDefinition[] getVariables()
	{
		FieldDefinition[] ret = new FieldDefinition[_fdList.size()];
		return (FieldDefinition[]) _fdList.toArray(ret);
	}
	public void setup()
	{
		_bSetuped = true;
		calcFields();
	}
	public int size(){ return _fieldList.size(); }
	public Field getField(int idx){ return (Field) _fieldList.get(idx); }
	public Field getField(String name)
	{
		for (int i=0; i < _fieldList.size(); i++)
		{
			Field f = (Field) _fieldList.get(i);
			// Names in the flat list are unique, so the first match is the only one.
			if (f.getName().equals(name))
				return f;
		}

		return null;
	}

	public void release()
	{
		for (int i=0; i < _fdList.size(); i++)
		{
			FieldDefinition fd = (FieldDefinition) _fdList.get(i);

			fd.removeFieldDefinitionListener(_fdListener);
		}

		_fdList.clear();
		_fieldList.clear();
	}
	private void calcFields()
	{
		if (!_bSetuped)
			return;

		_fieldList.clear();

		Map checkMap = new HashMap();
		// Walks from the last definition back to the first, so a name keeps its latest definition:
		// with A{x,y} then B{y,z}, the list becomes y, z, x.
		for (ListIterator it = _fdList.listIterator(_fdList.size()); it.hasPrevious();)
		{
			FieldDefinition fd = (FieldDefinition) it.previous();

			for (int i=0; i < fd.size(); i++)
			{
				Field f = fd.getField(i);

				//same name field ignored.
				if (checkMap.containsKey(f.getName()))
					continue;

				_fieldList.add(f);
				checkMap.put(f.getName(), f);
			}
		}

		// A rebuild is always announced as event id 9 with no field and index -1.
		fireEvent(9, null, -1);
	}


	private void fireEvent(int id, Field f, int idx)
	{
		FieldDefinitionListener[] ls = _listenerList.getListeners(FieldDefinitionListener.class);
		// No event object is built when nobody is listening.
		if (ls.length == 0)
			return;

		FieldDefinitionEvent e = new FieldDefinitionEvent(this, id, f, idx);
		for (int i=0; i < ls.length; i++)
			ls[i].fieldChanged(e);
	}

	public void addFieldDefinitionListener(FieldDefinitionListener l)
	{
		_listenerList.add(FieldDefinitionListener.class, l);
	}
	public void removeFieldDefinitionListener(FieldDefinitionListener l)
	{
		_listenerList.remove(FieldDefinitionListener.class, l);
	}



	private class MyListener implements FieldDefinitionListener
	{
		public void fieldChanged(FieldDefinitionEvent e)
		{
			switch (e.getId())
			{
			case 1:
			{
				// Re-maps the field's index to the flat list; a field shadowed by a later
				// definition gives -1.
				int idx = _fieldList.indexOf(e.getField());
				fireEvent(e.getId(), e.getField(), idx);

				break;
			}
			case 2:
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			{
				// Events of series type 2 do not trigger a rebuild.
				if (e.getSeriesType() != 2)
					calcFields();
				break;
			}
            default:
            	// Any event id not listed above is rejected.
            	throw new IllegalStateException();
			}
		}
	}
}
