/*
 * Tooltip that paints an object's name and, when the object has a description, a copy of that
 * description beneath it, with both sized to one shared width.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.gui.description.Description;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JToolTip;

/**
 * BaseObject の名前と説明を表示するカスタム JToolTip の実装。
 */
public class BaseObjectToolTip extends JToolTip
{
	private Description _title = null;
	private Description _body = null;

	public BaseObjectToolTip(BaseObject obj)
	{
		_title = new Description(obj.getName());
		_title.setFont(getFont());
		_title.setForeground(getForeground());
		_title.setBackground(getBackground());

		if (obj.getDescription() != null)
		{
			_body = (Description)obj.getDescription().clone();
			_body.setSelected(false);
			_body.setDrawHandles(false);
			Color c = _body.getBackground();
			_body.setBackground(new Color(
				c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));

			// The body sits directly below the title (y = title height), and the narrower of the
			// two is widened to match; e.g. an 80-wide title over a 120-wide body becomes 120
			// wide.
			int x = 0;
			int y = _title.getHeight();
			_body.setLocation(x, y);
			if (_title.getWidth() < _body.getWidth())
			{
				_title.setSize(_body.getWidth(), _title.getHeight());
			}
			else
			{
				_body.setSize(_title.getWidth(), _body.getHeight());
			}
		}
	}

	public Dimension getPreferredSize()
	{
		// The preferred size uses the wider of the two widths and the sum of the two heights.
		Dimension d;

		d = _title.getSize();
		if (_body != null)
		{
			Dimension d2 = _body.getSize();
			if (d2.width > d.width)
			{
				d.width = d2.width;
			}
			d.height += d2.height;
		}
		return d;
	}

	protected void paintComponent(Graphics g)
	{
		_title.paint(g);
		if (_body != null)
		{
			Color oc = g.getColor();
			// The body area is filled white before the description paints over it, and the
			// original colour is restored afterwards.
			g.setColor(Color.white);
			g.fillRect(_body.getX(), _body.getY(), _body.getWidth(), _body.getHeight());
			_body.paint(g);
			g.setColor(oc);
		}
	}
}
