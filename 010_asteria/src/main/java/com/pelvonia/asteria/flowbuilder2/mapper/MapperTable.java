/*
 * Shows the top-level items of a MapperTableModel and their expanded children in a single-column
 * Swing table, and manages expanding and collapsing them. Every cell is drawn by one static
 * MapperCellRenderer whose look (grid lines, line colour, expand icon) is read from the UI profile
 * when the class loads. A mouse listener toggles expansion when the expand icon is clicked and
 * asks the model to recompute its rows. The table also listens for "Scale" changes from a
 * MapperPanel to move connector link points, can paint its rows into a Graphics for an image, and
 * builds tooltips from connectors.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.TableCellRenderer;

public class MapperTable extends JTable implements PropertyChangeListener {

	/**
	 * All MapperTable instances share this renderer, so its settings and its size, as changed by
	 * paintImage, apply to every table.
	 */
	private static final MapperCellRenderer	DEFAULT_RENDERER = new MapperCellRenderer();
	private static           boolean SHOW_LINES = true;
	private static           Color   LINE_COLOR = Color.black;
	static {
	    // These values are read once, when the class loads; later profile changes do not affect
	    // tables that already exist.
	    UserProfile profile = UIProfile.getInstance(); 
		
		SHOW_LINES  = profile.getBoolean("Mapper.showLines", SHOW_LINES);
		DEFAULT_RENDERER.setAlwaysShowExpandIcon( profile.getBoolean("Mapper.alwaysShowExpandIcon", false) );
		
		LINE_COLOR  = ParserUtil.strToColor( profile.getString("Mapper.lineColor"), LINE_COLOR );
	}
	
	public MapperTable(MapperTableModel model)
	{
		super(model);
		
		// With empty traversal key sets, Tab and Shift-Tab stop moving focus out of the table and
		// go to the table's own key handling.
		setFocusTraversalKeys(
			KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			Collections.EMPTY_SET
		);
		setFocusTraversalKeys(
			KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			Collections.EMPTY_SET
		);
		addMouseListener( new Listener() );
		
		setGridColor(LINE_COLOR);
		setShowGrid(SHOW_LINES);
		// With the grid hidden, a zero row margin leaves no blank gap between rows.
		if( !SHOW_LINES ) setRowMargin(0);
		getTableHeader().setReorderingAllowed(false);
		
		setUI( new MapperTableUI() );
		
		// Any non-null tooltip text registers the table with Swing's ToolTipManager, so the real
		// text comes from getToolTipText(MouseEvent) below.
		setToolTipText("Dummy");
	}
	
	private TableCellRenderer	_renderer = DEFAULT_RENDERER;
	@Override
	public TableCellRenderer getCellRenderer(int row, int col) {
		// Returns the shared static renderer for every row and column.
		return DEFAULT_RENDERER;
	}
	
	// 折りたたみ制御用リスナー
	private class Listener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if( !(e.getSource() instanceof JTable) ) return;
			
			JTable table = (JTable)e.getSource();
			Point  p = e.getPoint();
			int    column = table.columnAtPoint(p);
			int    row = table.rowAtPoint(p);
			Object o = table.getValueAt(row, column);
			if( !(o instanceof MappingWrapper) ) return;
			
			MappingWrapper item = (MappingWrapper)o;
			if( !item.hasChildren() ) return;
			// The expand icon's rectangle depends on the item's depth and the row height and is
			// relative to the cell, so it is shifted by the cell's origin before the click point
			// is tested.
			Rectangle r = ExpandItemRenderer.getExpansionRect( item.getDepth(), table.getRowHeight(row) );
			Rectangle cellRect = table.getCellRect(row, column, false);
			r.x += cellRect.x;
			r.y += cellRect.y;
			if( r.contains(p) ) {
				item.setExpand( !item.isExpand() );
				// The outer table's selection is cleared and its model is told the clicked row, so
				// collapsed descendants take that row index.
				clearSelection();
				((MapperTableModel)getModel()).calcRowIndex(item, row);
			}
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		if( e.getSource() instanceof MapperPanel
				&& "Scale".equals( e.getPropertyName() ) ) {
			// Each link point is scaled by old/new; for example, with old 1.0, new 2.0 and point
			// (100, 50), the point is reset to (50, 25).
			double o = ((Double)e.getOldValue()).doubleValue();
			double n = ((Double)e.getNewValue()).doubleValue();
			
			List list = ((MapperTableModel)getModel()).getMappingItems();
			for( int i = 0; i < list.size(); i++ ) {
				MappingItemWrapper item = (MappingItemWrapper)list.get(i);
				if( item.getConnector() != null ) {
					Point p = item.getConnector().getLinkPoint();
					int x = (int)(p.x * o / n);
					int y = (int)(p.y * o / n);
					
					item.getConnector().resetPoint( new Point(x, y) );
				}
			}
		}
	}
	
	public void expandMappedItem()
	{
		MapperTableModel model = (MapperTableModel)getModel();
		// Mapped top-level items get their whole subtree expanded; unmapped ones have only the
		// top-level item collapsed, and the structural change event then clears the model's cached
		// row count.
		for( int i = 0; i < model.getTopLevelItemCount(); i++ ) {
			MappingWrapper item = model.getTopLevelItem(i);
			
			if( MapperUtil.isMapped(item) ) {
				ExpandItemIterator it = new ExpandItemIterator( item );
				while( it.hasNext() ) {
					((MappingWrapper)it.next()).setExpand(true);
				}
			} else {
				item.setExpand(false);
			}
		}
		model.fireTableChanged(true);
	}
	
	/**
	 * 表示項目を画像にする。
	 */
	public int paintImage(Graphics g, int x, int y)
	{
		// Every row is drawn at the fixed table row height, one under another, starting at (x, y).
		int height = getRowHeight();
		int ret = 0;
		
		MapperCellRenderer r = DEFAULT_RENDERER;
		MapperTableModel model = (MapperTableModel)getModel();
		int cnt = model.getRowCount();
		for( int i = 0; i < cnt; i++ ) {
			Object o = model.getValueAt(i, 0);
			
			Component c = r.getTableCellRendererComponent(this, o, false, false, i, 0);
			Color bc = c.getBackground();
			if( bc == MapperCellRenderer.OTHER_LAYER_BACK
					|| bc == MapperCellRenderer.BOLD_BACK ) {
				c.setBackground( getBackground() );
			}
			Dimension size = r.getPreferredSize();
			int w = size.width + 5;
			if( w > ret ) ret = w;
			// The width used is the largest so far, so later rows are never narrower than earlier
			// ones; the return value is the width of the widest row plus 5.
			c.setSize(ret, height);
			
			Graphics g2 = g.create(x, y, ret, height);
			c.paint(g2);
			y += height;
		}
		
		// The shared renderer is shrunk back to 0x0 so the size set here does not carry over into
		// its next use.
		r.setSize(0, 0);
		return ret;
	}
	
	/**
	 * 表示項目を画像にする場合の幅。
	 */
	public int getImageWidth()
	{
		// Measures the same per-row width as paintImage (preferred width plus 5) and returns the
		// maximum, or 0 for an empty model, without painting.
		int ret = 0;
		
		MapperCellRenderer r = DEFAULT_RENDERER;
		MapperTableModel model = (MapperTableModel)getModel();
		int cnt = model.getRowCount();
		for( int i = 0; i < cnt; i++ ) {
			Object o = model.getValueAt(i, 0);
			
			r.getTableCellRendererComponent( this, o, false, false, i, 0 );
			Dimension size = r.getPreferredSize();
			int w = size.width + 5;
			if( w > ret ) ret = w;
		}
		return ret;
	}
	
	@Override
	public JToolTip createToolTip()
	{
		// A MultilineToolTip built with 800 is used so that long connector tooltips can span
		// several lines.
		JToolTip tip = new MultilineToolTip(800);
		tip.setComponent(this);
		return tip;
	}
	
	@Override
	public String getToolTipText(MouseEvent e)
	{
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);
		if( row == -1 || col == -1 ) return null;
		Object o = getValueAt(row, col);
		if( !(o instanceof MappingItemWrapper) ) return null;
		MappingItemWrapper item = (MappingItemWrapper)o;
		// Items with no connector, or a connector with no links, show their name; linked items
		// show the connector's tooltip.
		if( item.getConnector() == null
				|| item.getConnector().getLinkCount() == 0 ) {
			return item.getName();
		} else {
			return item.getConnector().getTooltip();
		}
	}
}
