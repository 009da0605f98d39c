/*
 * Describes the URL trigger kind: it pairs the type key "url" with a URLPanel editor, registers
 * the table columns shown for URL triggers, and supplies the icons, mnemonic, tooltip, name prefix
 * and license string. Shared columns reuse the base class renderers. The summary, path, protocol
 * and session-lifetime columns cast the row object to URLTrigger and read its fields.
 */
package com.pelvonia.asteria.tm.trigger.url;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class URLTriggerType extends TriggerType {
	private static final String ICON_FILENAME = "urltrigger24.png";    //needed image file

	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);
	private static final Icon SMALL_ICON = IconConstants.getImageIcon("urltrigger16.png");

	public static final String TYPE = "url";

	public URLTriggerType() {
		super(TYPE, new URLPanel());
		setName(UI.URL_TRIGGER_NAME);
		setShortName(UI.URL_TRIGGER_SHORTNAME);
		
		registerColumnRenderer(UI.LABEL_NAME, getColumnRenderer(UI.LABEL_NAME), true);
		
		registerColumnRenderer(UI.LABEL_SUMMARY, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				// The summary and path columns both show the trigger's URL.
				URLTrigger ut = (URLTrigger)(t);
				return ut.getURL();
			}
		}, true);
		
		registerColumnRenderer(UI.LABEL_PATH, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				URLTrigger ut = (URLTrigger)(t);
				return ut.getURL();
			}
		}, false);
		
		registerColumnRenderer(UI.LABEL_FLOW, getColumnRenderer(UI.LABEL_FLOW), true);
		
		registerColumnRenderer(UI.LABEL_PROTOCOL, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				URLTrigger ut = (URLTrigger)t;
				// Both flags give "http/https"; neither flag throws IllegalStateException, a case
				// URLPanel.createTrigger refuses to build.
				if (ut.isHttp() && ut.isHttps())
					return "http/https";
				else if (ut.isHttp())
					return "http";
				else if(ut.isHttps())
					return "https";
				else
					throw new IllegalStateException();
			}
		}, false);

		registerColumnRenderer(UI.LABEL_STATUS, getColumnRenderer(UI.LABEL_STATUS), true);
		registerColumnRenderer(UI.LABEL_EXEC_COUNT, getColumnRenderer(UI.LABEL_EXEC_COUNT), true);
		registerColumnRenderer(UI.LABEL_LAST_EXEC, getColumnRenderer(UI.LABEL_LAST_EXEC), true);
		registerColumnRenderer(UI.LABEL_EXEC_MODE, getColumnRenderer(UI.LABEL_EXEC_MODE), true);
		registerColumnRenderer(UI.LABEL_EXEC_USER, getColumnRenderer(UI.LABEL_EXEC_USER), true);
		
		registerColumnRenderer(UI.LABEL_SESSION_LIFETIME, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				URLTrigger ut = (URLTrigger)t;
				// The raw lifetime value is formatted by ScheduleUtil.getIntervalString.
				return ScheduleUtil.getIntervalString(ut.getSessionLifetime());
			}
		}, false);
		
		registerColumnRenderer(UI.LABEL_DESCRIPTION, getColumnRenderer(UI.LABEL_DESCRIPTION), true);
	}

	public int getMnemonicKey() {
		return KeyEvent.VK_U;
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_URL_TRIGGER;
	}

	public String getNamePrefix() {
		return "URL";
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}

	/**
	 * Asks the license provider for the "url" type's string; any exception, including one from
	 * getLicenseProvider, yields the fixed fallback string.
	 */
	public String getLicenseString() {
		try {
			TriggerLicenseProvider provider = getLicenseProvider();
			return provider.getLicenseString(TYPE);
		}
		catch (Exception e) {
			return "plan-coredoubleplus";
		}
	}
	
	/**
	 * Empty: this type has nothing to update on refresh.
	 */
	public void refresh() {
	}
}
