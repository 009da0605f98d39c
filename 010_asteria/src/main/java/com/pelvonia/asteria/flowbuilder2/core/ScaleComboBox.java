/*
 * Editable zoom selector that applies a chosen or typed percentage as a scale on the attached
 * FrameContent and then shows the whole percentage that was applied.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * フロー作図枠の拡大縮小操作のためのコンボボックス。
 */
public class ScaleComboBox extends JComboBox implements ItemListener
{
	/**
	 * Set while the box changes its own selection, so that the item events this fires are ignored
	 * instead of re-entering changeScale.
	 */
	private boolean _bInProcess = false;
	private FrameContent _frameContent = null;

	public ScaleComboBox()
	{
		this(true);
	}

	public ScaleComboBox(boolean bListen)
	{
		super(new String[] { "200%", "150%", "100%", "75%", "50%", "25%" });
		setEditable(true);
		setSelectedItem("100%");
		setEnabled(false);
		if (bListen)
		{
			addItemListener(this);
		}

		Dimension dim = getPreferredSize();
		dim.width = 50;
		setPreferredSize(dim);
	}

	public FrameContent getFrameContent()
	{
		return _frameContent;
	}

	public void setFrameContent(FrameContent fc)
	{
		_frameContent = fc;
	}

	/**
	 * 指定の表示割合をコンボボックスに設定する。
	 *
	 * @param scale パーセント値
	 */
	public void setScale(int scale)
	{
		_bInProcess = true;
		setSelectedItem(Integer.toString(scale) + "%");
		_bInProcess = false;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (_bInProcess)
		{
			return;
		}
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			String text = (String)e.getItem();
			text = text.trim();
			changeScale(text);
		}
	}

	public void changeScale(String text)
	{
		FrameContent fc = _frameContent;
		_bInProcess = true;
		try
		{
			// With no FrameContent attached, nothing is scaled and the display returns to 100%.
			if (fc == null)
			{
				setSelectedItem("100%");
				return;
			}
			// The percent sign is optional, so 75% and 75 both give 0.75. The display is rewritten
			// as a whole percent, so typing 33.3 applies 0.333 but shows 33%.
			if (text.endsWith("%"))
			{
				text = text.substring(0, text.length() - 1);
			}
			double d = Double.parseDouble(text) / 100.0;
			fc.setScale(d);
			int percent = (int)(d * 100);
			setSelectedItem(Integer.toString(percent) + "%");
		}
		catch (NumberFormatException ex)
		{
			// Text that cannot be parsed is replaced with the FrameContent's current scale, e.g.
			// 0.5 shows 50%.
			int percent = (int)(fc.getScale() * 100);
			setSelectedItem(Integer.toString(percent) + "%");
		}
		finally
		{
			_bInProcess = false;
		}
	}
}
