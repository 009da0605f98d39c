/*
 * Derives a frame's tooltip title and its icon badge state from the read-only and modified flags
 * of its holder's context.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

/**
 * フレーム内容に関するユーティリティメソッド群です。
 */
public class FrameContentUtil
{
	public static String getTitleString(FrameContent fc)
	{
		// A context that is both read-only and modified gets the read-only label in parentheses
		// followed by TITLE_MODIFIED; with no context the result is the plain title.
		StringBuffer buf = new StringBuffer();
		buf.append(fc.getTitleString());
		Context c = fc.getBaseHolder().getContext();
		if (c != null)
		{
			if (c.isReadOnly())
				buf.append("(").append(UI.LABEL_READONLY).append(")");
			if (c.isModified())
				buf.append(UI.TITLE_MODIFIED);
		}
		return buf.toString();
	}

	public static int calcIconState(FrameContent fc)
	{
		// Read-only wins over modified, so only one badge is chosen.
		int ret = FrameIcon.STATE_NONE;
		Context c = fc.getBaseHolder().getContext();
		if (c != null)
		{
			if (c.isReadOnly())
				ret = FrameIcon.STATE_READONLY;
			else if (c.isModified())
				ret = FrameIcon.STATE_MODIFIED;
		}
		return ret;
	}
}
