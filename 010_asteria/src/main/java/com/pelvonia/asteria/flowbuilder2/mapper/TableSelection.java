/*
 * Keeps an ordered list of selected mapping items, each paired with a link line built from its
 * connector when it is added and a draw flag that starts as true. Callers address entries by the
 * order they were added, and the getters and setters pass that index straight to the list, so an
 * index outside 0 to size()-1 throws IndexOutOfBoundsException. setDragPoint moves every line to
 * one point, or, with bParallel, offsets each line by how far its fixed end lies below the first
 * line's fixed end, so the lines keep their vertical spacing.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class TableSelection
{
	private List _list = new ArrayList();
	
	private static class Item
	{
		public MappingItemWrapper item;
		public LinkLine line;
		
		public boolean bDraw = true;
		
		public Item(MappingItemWrapper item, LinkLine line)
		{
			this.item = item;
			this.line = line;
		}
	}
	
	public void add(MappingItemWrapper item)
	{
		MapperConnector con = item.getConnector();
		LinkLine line =  DefaultLinkFactory.getInstance().getLinkLine(GridPanel.getDefaultLinkType(1), con.getLinkPoint() , con.getLocation(), con.isOutputConnector());
		line.setDragDirection(con.isOutputConnector() ? 2 : 4);
		_list.add(new Item(item, line));
	}
	
	public LinkLine getLinkLine(int idx)
	{
		Item item = (Item)_list.get(idx);
		return item.line;
	}
	public MappingItemWrapper getMappingItemWrapper(int idx)
	{
		Item item = (Item)_list.get(idx);
		return item.item;
	}
	
	public boolean isDraw(int idx)
	{
		Item item = (Item)_list.get(idx);
		return item.bDraw;
	}
	
	public void setDraw(int idx, boolean draw)
	{
		Item item = (Item)_list.get(idx);
		item.bDraw = draw;
	}
	public void setDrawAll(boolean draw)
	{
		Item item;
		for (int i = 0; i < _list.size(); i++)
		{
			item = (Item)_list.get(i);
			item.bDraw = draw;
		}
	}
	
	public void setDragPoint(java.awt.Point p, boolean bParallel)
	{
		if (_list.size() == 0)
		{
			return;
		}
		
		int orgY = p.y;
		int topY = getFixedY(getLinkLine(0));
		
		LinkLine line;
		for (int i=0; i < _list.size(); i++)
		{
			line = getLinkLine(i);

			if (bParallel)
			{
				// Example: if the first line's fixed end is at y=100, this line's is at y=130 and
				// p.y was 50, then p becomes y=80; p is the caller's Point and is changed in
				// place, so afterwards it holds the last line's y.
				p.setLocation(p.x, orgY + (getFixedY(line)-topY));
				line.setDragPoint(p);
			}
			else
			{
				line.setDragPoint(p);
			}
		}
	}
	
	private int getFixedY(LinkLine line)
	{
		Point p = line.isMoveToEnd() ? line.getStartPoint() : line.getEndPoint();
		return p.y;			
	}
	
	
	public int size()
	{
		return _list.size();
	}
}
