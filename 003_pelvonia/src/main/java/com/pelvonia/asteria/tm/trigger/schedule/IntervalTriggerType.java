package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class IntervalTriggerType extends ScheduleTriggerType {

	public static final String TYPE = "Interval";
	/**
	 * Reused by LARGE_ICON and getIconFileName, so both refer to the same image file.
	 */
	private static final String ICON_FILENAME = "intervaltrigger24.png";
	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);

	private static final Icon SMALL_ICON = IconConstants.getImageIcon("intervaltrigger16.png");

	public IntervalTriggerType() {
		super(TYPE, new SchedulePanel(TYPE));
		setName(UI.INTERVAL_TRIGGER_NAME);
		setShortName(UI.INTERVAL_TRIGGER_SHORTNAME);
	}

	public int getMnemonicKey() {
		return KeyEvent.VK_I;
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_INTERVAL_TRIGGER;
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}
}
