/*
 * Decorates the inspector's name cells: the wrapped renderer paints the cell, then this class
 * adjusts the font and colours of the component it returns. Required flow properties are shown in
 * bold. Properties marked unknown get the unknown colours, which are read from the UI profile
 * once, when the class loads.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.property.inspector.PropertyGroupInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class FlowPropertyNameRenderer implements TableCellRenderer
{
	/**
	 * A null default colour means the table's own colour is used at render time.
	 */
	private static Color DEFAULT_FOREGROUND	= null;
	private static Color DEFAULT_BACKGROUND	= null;
	private static Color UNKNOWN_FOREGROUND	= Color.yellow;
	private static Color UNKNOWN_BACKGROUND	= Color.gray;

	/**
	 * Runs once at class load, so later profile changes do not reach this renderer; the second
	 * strToColor argument is null for the default colours and yellow or gray for the unknown ones.
	 */
	static
	{
		UserProfile profile = UIProfile.getInstance();

		DEFAULT_FOREGROUND = ParserUtil.strToColor(profile.getString(
				"Inspector.name.foreground.default"), null);

		DEFAULT_BACKGROUND = ParserUtil.strToColor(profile.getString(
				"Inspector.name.background.default"), null);

		UNKNOWN_FOREGROUND = ParserUtil.strToColor(profile.getString(
				"Inspector.name.foreground.unknown"), Color.yellow);

		UNKNOWN_BACKGROUND = ParserUtil.strToColor(profile.getString(
				"Inspector.name.background.unknown"), Color.gray);
	}

	private TableCellRenderer _renderer;

	public FlowPropertyNameRenderer(TableCellRenderer r)
	{
		_renderer = r;
	}

    public Component getTableCellRendererComponent(JTable table,
    	Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		Font font = table.getFont();
		Color bc = DEFAULT_BACKGROUND;
		Color fc = DEFAULT_FOREGROUND;

		FlowProperty prop = null;
		// The value can be the property itself or a PropertyGroupInfo that wraps it; any other
		// value gets only the table font and the default colours.
		if (value instanceof FlowProperty)
		{
			prop = (FlowProperty) value;
		}
		else if (value instanceof PropertyGroupInfo)
		{
			PropertyGroupInfo info = (PropertyGroupInfo) value;
			if (info.getProperty() instanceof FlowProperty)
				prop = (FlowProperty) info.getProperty(); 
		}

		if (prop != null)
		{
			if (prop.isRequired())	font = font.deriveFont(Font.BOLD);

			if (prop.isUnknown())
			{
				bc = UNKNOWN_BACKGROUND;
				fc = UNKNOWN_FOREGROUND;
			}
		}

		// Null colours resolve to the table's colours, so the cell always gets a concrete colour.
		if (bc == null)	bc = table.getBackground();
		if (fc == null)	fc = table.getForeground();

		Component ret = _renderer.getTableCellRendererComponent(table, value,
			isSelected, hasFocus, row, column);

		// Colours are left to the wrapped renderer when the cell is selected or focused, so the
		// selection highlight stays visible; the font is applied in every case.
		if (!isSelected && !hasFocus)
		{
			ret.setBackground(bc);
			ret.setForeground(fc);
		}

		ret.setFont(font);
		
		return ret;
    }
}
