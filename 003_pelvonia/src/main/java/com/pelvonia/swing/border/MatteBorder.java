package com.pelvonia.swing.border;

import java.awt.Color;

/**
 * Matte border whose colour can be changed after construction, so one border object can be
 * reused by a renderer for cells of different backgrounds.
 */
public class MatteBorder extends javax.swing.border.MatteBorder
{
	public MatteBorder(int top, int left, int bottom, int right, Color matteColor)
	{
		super(top, left, bottom, right, matteColor);
	}

	public void setMatteColor(Color c)
	{
		color = c;
	}
}
