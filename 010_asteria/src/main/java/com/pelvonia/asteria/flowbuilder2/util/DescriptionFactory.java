package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSettingPanel;

import java.awt.Color;
import java.awt.Font;

/**
 * Makes new descriptions with the user's default font and colours ("Description.font",
 * "Description.foreground" and "Description.background" of the profile). As in the settings
 * page, the three keys are used only as a set; otherwise a new Description keeps its own defaults.
 */
public class DescriptionFactory
{
	private static Font _font = null;
	private static Color _foreground = null;
	private static Color _background = null;

	private DescriptionFactory()
	{
	}

	public static void setupProfile(UserProfile profile)
	{
		String strFont = profile.getString("Description.font");
		String strFore = profile.getString("Description.foreground");
		String strBack = profile.getString("Description.background");
		if (strFont == null || strFore == null || strBack == null) {
			_font = null;
			_foreground = null;
			_background = null;
			return;
		}
		Description d = new Description();
		_font = Font.decode(strFont);
		_foreground = ParserUtil.strToColor(strFore, d.getForeground());
		_background = ParserUtil.strToColor(strBack, d.getBackground());
	}

	public static void collectProfile(UserProfile profile)
	{
		if (_font == null) {
			return;
		}
		profile.set("Description.font", DescriptionSettingPanel.fontToStr(_font));
		profile.set("Description.foreground", ParserUtil.colorToStr(_foreground));
		profile.set("Description.background", ParserUtil.colorToStr(_background));
	}

	public static Description newInstance(String text)
	{
		Description ret = new Description(text);
		if (_font != null) {
			ret.setFont(_font);
			ret.setForeground(_foreground);
			ret.setBackground(_background);
		}
		return ret;
	}
}
