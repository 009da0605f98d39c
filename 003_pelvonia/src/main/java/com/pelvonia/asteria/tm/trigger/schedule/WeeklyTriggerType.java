/*
 * Defines the weekly schedule trigger type: it registers under the type id "schedule.Weekly" with
 * a SchedulePanel built for the same repeat type, and supplies its display names, tooltip,
 * mnemonic key and two icons loaded once into static fields.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;

import javax.swing.Icon;

public class WeeklyTriggerType extends ScheduleTriggerType {

	public static final String TYPE = "Weekly";
	private static final String ICON_FILENAME = "weeklytrigger24.png";
	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);
	private static final Icon SMALL_ICON = IconConstants.getImageIcon("weeklytrigger16.png");

	public WeeklyTriggerType() {
		// TYPE has to equal the "Weekly" string returned by getRepeatType so that getType results
		// match this type's id.
		super(TYPE, new SchedulePanel(TYPE));
		setName(UI.WEEKLY_TRIGGER_NAME);
		setShortName(UI.WEEKLY_TRIGGER_SHORTNAME);
	}

	public int getMnemonicKey() {
		return 'W';
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_WEEKLY_TRIGGER;
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}
}
