/*
 * Describes one kind of trigger for display: its title, short name, editing panel, icons and the
 * table columns shown for its triggers. The constructor registers eight shared column renderers
 * that read a Trigger's fields, and getSummary depends on a subclass also registering one under
 * the summary label. Column choices are loaded and saved per locale language and type. Static
 * helpers turn timestamps and mode numbers into text, and a shared license table is read from a
 * properties resource once.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;

abstract public class TriggerType extends ConfigurableColumnInfo
{
	/**
	 * Starts as the constructor's type string; setName replaces it, and getTitle and toString both
	 * return the current value.
	 */
	private String _name;
	private String _shortName;
	private AbstractTriggerPanel _panel;

	private static final TriggerLicenseProvider _licenseProvider = new TriggerLicenseProvider();

	public static class TriggerLicenseProvider {
		private static final Map<String, String> TRIGGER_LICENSE_MAP;
		static {
			// Read once when this nested class initializes; any failure, including a missing
			// resource, is printed and leaves the map empty instead of failing class loading.
			Map<String, String> map = new HashMap<>();
			try (InputStream is = Thread.currentThread()
									.getContextClassLoader()
									.getResourceAsStream("com/pelvonia/asteria/license/TriggerLicense.properties")) {
				Properties props = new Properties();
				props.load(is);
				props.forEach((k,v)->map.put((String)k, (String)v));
			} catch (Exception e) {
				e.printStackTrace();
			}
			TRIGGER_LICENSE_MAP = Collections.unmodifiableMap(map);
		}

		public String getLicenseString(String triggerType) {
			// An empty map means loading failed or the file had no entries, so every lookup
			// throws; after a good load an unknown type gives null.
			if (TRIGGER_LICENSE_MAP.size() == 0) throw new IllegalStateException("Failed to initialize TriggerLicenseProvider");
			return TRIGGER_LICENSE_MAP.get(triggerType);
		}
	}

	public TriggerType(String type, AbstractTriggerPanel panel)
	{
		super(type);
		_name = type;
		_panel = panel;
		// Called from the constructor, so the shared columns exist before any subclass constructor
		// body runs.
		setupCommonColumnRenderer();
	}

	/**
	 * With an English default locale and type X the key is TriggerTable.SelectedColumns.en.X, so
	 * selections are stored per language and must use the same key as collectProfile.
	 */
	public void setupProfile(UserProfile profile) {
		loadSelectedColumnNames(profile, "TriggerTable.SelectedColumns."+ Locale.getDefault().getLanguage()+"."+getType());
	}
	public void collectProfile(UserProfile profile) {
		saveSelectedColumnNames(profile, "TriggerTable.SelectedColumns."+ Locale.getDefault().getLanguage()+"."+getType());
	}

	public String getTitle()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setShortName(String shortName)
	{
		_shortName = shortName;
	}

	public String getShortName()
	{
		return _shortName;
	}

	public String toString()
	{
		return _name;
	}

	public AbstractTriggerPanel getPanel()
	{
		return _panel;
	}

	abstract public String getNamePrefix();
	abstract public int getMnemonicKey();
	abstract public Icon getSmallIcon();
	abstract public Icon getLargeIcon();
	abstract public String getIconFileName();
	abstract public String getShortDescription();

	abstract public void refresh();

	/**
	 * The constructor registers no summary renderer, so a subclass that never adds one makes this
	 * throw; the renderer must return a String.
	 */
	public String getSummary(Trigger t)
	{
		ColumnRenderer renderer = getColumnRenderer(UI.LABEL_SUMMARY);
		if (renderer == null)
			throw new IllegalStateException();
		return (String) renderer.getColumn(t);
	}

	public String getLicenseString() {
		return null;
	}

	/**
	 * @return 날짜를 우리가 아는 형태로 (년/월/일 _시:분:초)로 표기
	 */
	public static final String formatDate(long time)
	{
		// Zero is read as no time and gives an empty string.
		if (time == 0)
			return "";
		return formatDate(new Date(time));
	}

	public static final String formatDate(Date date)
	{
		if (date == null)
			return "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1; neither month nor day is zero-padded.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(year).append('/').append(month).append('/').append(day);
		formatTime(sb, hour, minute, second);
		return sb.toString();
	}

	protected static final void formatTime(StringBuffer sb, int hour, int minute, int second)
	{
		// All three zero appends nothing. Otherwise the hour is unpadded and the minute padded,
		// and seconds appear only when non-zero: hour 9, minute 5, second 0 appends " 9:05", and
		// second 7 appends " 9:05:07".
		if ((hour != 0) || (minute != 0) || (second != 0))
		{
			sb.append(' ').append(hour).append(':');
			if (minute < 10)
				sb.append('0');
			sb.append(minute);
			if (second != 0)
			{
				sb.append(':');
				if (second < 10)
					sb.append('0');
				sb.append(second);
			}
		}
	}

	protected TriggerLicenseProvider getLicenseProvider() {
		return _licenseProvider;
	}

	private void setupCommonColumnRenderer()
	{
		// Name
		registerColumnRenderer(UI.LABEL_NAME,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return trigger.getName();
		}
		},
		false);
		// Flow
		registerColumnRenderer(UI.LABEL_FLOW,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return trigger.getTriggerObject();
		}
		},
		false);
		// Status
		registerColumnRenderer(UI.LABEL_STATUS,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return ((trigger.isEnabled()) ?
						UI.SHORTNAME_RESUME_TRIGGER :
						UI.SHORTNAME_PAUSE_TRIGGER);
		}
		},
		false);
		// Execute Count
		registerColumnRenderer(UI.LABEL_EXEC_COUNT,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return Long.toString(trigger.getExecuteCount());
		}
		},
		false);
		// Last Executed
		registerColumnRenderer(UI.LABEL_LAST_EXEC,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			long lastExecuted = trigger.getLastExecuted();
			// A zero timestamp renders as an empty string, as formatDate(long) also does.
			if (lastExecuted == 0)
				return "";
			return TriggerType.formatDate(new Date(lastExecuted));
		}
		},
		false);
		// Execute Mode
		registerColumnRenderer(UI.LABEL_EXEC_MODE,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			// A mode outside 1 to 6 makes getModeStr throw out of this renderer.
			return getModeStr(trigger.getMode());
		}
		},
		false);
		// Execute User
		registerColumnRenderer(UI.LABEL_EXEC_USER,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return trigger.getExecuteUserName();
		}
		},
		false);
		// Description
		registerColumnRenderer(UI.LABEL_DESCRIPTION,
							   new ColumnRenderer()
		{
		public Object getColumn(Object t)
		{
			Trigger trigger = (Trigger) t;
			return trigger.getDescription();
		}
		},
		false);
	}

	/**
	 * Maps mode numbers 1 to 6 to their label constants, for example 2 to the debug label; any
	 * other value, including 0, throws rather than returning a default.
	 */
	public static String getModeStr(int mode) {
		switch (mode)
		{
		case 1:
			return UI.EXEC_MODE_NORMAL;
		case 2:
			return UI.EXEC_MODE_DEBUG;
		case 3:
			return UI.EXEC_MODE_PROFILE;
		case 4:
			return UI.EXEC_MODE_TRACE;
		case 5:
			return UI.EXEC_MODE_BREAKABLE;
		case 6:
			return UI.EXEC_MODE_HIGH;
		default:
			throw new IllegalStateException();
		}
	}
}
