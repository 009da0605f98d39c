/*
 * Defines the one-time schedule trigger type. It passes its type key both to the
 * ScheduleTriggerType base and to a new SchedulePanel, and supplies localized names, the O
 * mnemonic, icons and a tooltip.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class OneTimeTriggerType extends ScheduleTriggerType {

	public static final String TYPE = "OneTime";

	/**
	 * The one-time type uses the scheduletrigger images rather than images named after its own
	 * type key.
	 */
	private static final String ICON_FILENAME = "scheduletrigger24.png";

	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);

	private static final Icon SMALL_ICON = IconConstants.getImageIcon("scheduletrigger16.png");

	public OneTimeTriggerType() {
		super(TYPE, new SchedulePanel(TYPE));
		setName(UI.ONE_TIME_TRIGGER_NAME);
		setShortName(UI.ONE_TIME_TRIGGER_SHORTNAME);
	}

	public int getMnemonicKey() {
		return KeyEvent.VK_O;
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_ONE_TIME_TRIGGER;
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}

}
