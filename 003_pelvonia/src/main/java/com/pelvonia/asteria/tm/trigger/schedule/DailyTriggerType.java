/*
 * Defines the daily schedule trigger type. It passes its type key both to the ScheduleTriggerType
 * base and to a new SchedulePanel, and supplies localized names, the D mnemonic, icons and a
 * tooltip.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class DailyTriggerType extends ScheduleTriggerType {

	/**
	 * Reused by LARGE_ICON and getIconFileName, so both refer to the same image file.
	 */
	private static final String ICON_FILENAME = "dailytrigger24.png";

	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);

	private static final Icon SMALL_ICON = IconConstants.getImageIcon("dailytrigger16.png");

	public static final String TYPE = "Daily";

	public DailyTriggerType() {
		super(TYPE, new SchedulePanel(TYPE));
		setName(UI.DAILY_TRIGGER_NAME);
		setShortName(UI.DAILY_TRIGGER_SHORTNAME);

	}

	public int getMnemonicKey() {
		return KeyEvent.VK_D;
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_DAILY_TRIGGER;
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}

}
