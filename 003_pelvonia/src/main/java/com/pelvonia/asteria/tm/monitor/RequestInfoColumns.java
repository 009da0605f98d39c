/*
 * Defines the table columns shown for RequestInfo rows: status, session ID, request ID, flow and
 * created time, plus a worker name column when a subclass constructor asks for it. One shared
 * instance is built in the static block and returned by getInstance. Its column choices are saved
 * to and loaded from the user profile under a key for each language. Status codes become labels
 * through getStatusStr, and times become text through formatDate.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;

import java.util.Calendar;
import java.util.Locale;

public class RequestInfoColumns extends ConfigurableColumnInfo
{
	private static RequestInfoColumns _instance;
	
	public static ConfigurableColumnInfo getInstance()
	{
		return _instance;
	}
	
	public static String getStatusStr(int status)
	{
		// Codes -1 through 4 each map to a label; any other value throws IllegalStateException, so
		// a status outside that range makes the status column throw.
		switch (status) {
		case -1:
			return UI.RUNNING_STATUS_WAITING;
		case 0:
			return UI.RUNNING_STATUS_DISPOSE;
		case 1:
			return UI.RUNNING_STATUS_QUEUE;
		case 2:
			return UI.RUNNING_STATUS_NORMAL;
		case 3:
			return UI.RUNNING_STATUS_SUSPEND;
		case 4:
			return UI.RUNNING_STATUS_END;
		default:
			throw new IllegalStateException();
		}
	}
	
	static {
		_instance = new RequestInfoColumns();
	}
	
	public RequestInfoColumns()
	{
		this("_request",false);
	}
	
	/**
	 * Subclasses pass their own type and can ask for the worker name column.
	 */
	protected RequestInfoColumns(String type,boolean useNameColumn)
	{
		super(type);

		if (useNameColumn)
			registerColumnRenderer(UI.LABEL_NAME,
					new ColumnRenderer() {
						/**
						 * Overrides ColumnRenderer.getColumn
						 */
						public Object getColumn(Object t)
						{
							RequestInfo ri = (RequestInfo)t;
							return ri.getWorkerName();
						}
					},true);

		registerColumnRenderer(UI.LABEL_STATUS,
				new ColumnRenderer() {
					/**
					 * Overrides ColumnRenderer.getColumn
					 */
					public Object getColumn(Object t)
					{
						RequestInfo ri = (RequestInfo)t;
						return getStatusStr(ri.status());
					}
				},true);
		
		registerColumnRenderer(UI.LABEL_SESSION_ID,
				new ColumnRenderer() {
					/**
					 * Overrides ColumnRenderer.getColumn
					 */
					public Object getColumn(Object t)
					{
						RequestInfo ri = (RequestInfo)t;
						return ri.getSessionId();
					}
				},true);
		
		registerColumnRenderer(UI.LABEL_REQUEST_ID,
				new ColumnRenderer() {
					/**
					 * Overrides ColumnRenderer.getColumn
					 */
					public Object getColumn(Object t)
					{
						RequestInfo ri = (RequestInfo)t;
						return ri.getRequestId();
					}
				},true);

		registerColumnRenderer(UI.LABEL_FLOW,
				new ColumnRenderer() {
					/**
					 * Overrides ColumnRenderer.getColumn
					 */
					public Object getColumn(Object t)
					{
						RequestInfo ri = (RequestInfo)t;
						// A request with no project ID shows an empty flow cell instead of
						// building a TriggerObject.
						return ri.getProjectId()==null?"":
							(new TriggerObject(ri.getProjectId(),ri.getFlowName())).toString();
					}
				},true);
		
		registerColumnRenderer(UI.LABEL_CREATED_DATE,
				new ColumnRenderer() {
					/**
					 * Overrides ColumnRenderer.getColumn
					 */
					public Object getColumn(Object t)
					{
						RequestInfo ri = (RequestInfo)t;
						return formatDate(ri.getCreatedTime());
					}
				},true);
	}
	
	public void setupProfile(UserProfile profile)
	{
		// The key ends in the default locale's language code, so column choices saved under one
		// language are not read under another.
		loadSelectedColumnNames(profile,"RequestTable.SelectedColumns."+
				Locale.getDefault().getLanguage());
	}
	
	public void collectProfile(UserProfile profile)
	{
		saveSelectedColumnNames(profile,"RequestTable.SelectedColumns."+
				Locale.getDefault().getLanguage());
	}

	public String getTitle()
	{
		return UI.LABEL_REQUEST_TAB;
	}

	/**
	 * One Calendar is shared by every formatDate call and is reset to the given time before its
	 * fields are read.
	 */
	private static Calendar _calendar = Calendar.getInstance();
	
	private static final String formatDate(long date)
	{
		// A time of 0 shows as an empty cell instead of the epoch.
		if (date == 0L) return "";
		
		_calendar.setTimeInMillis(date);
		
		int year  = _calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added. No part of the date is zero padded, so
		// month 3 prints as 3.
		int month = _calendar.get(Calendar.MONTH) + 1;
		int day   = _calendar.get(Calendar.DATE);
		int hour  = _calendar.get(Calendar.HOUR_OF_DAY);
		int minute= _calendar.get(Calendar.MINUTE);
		int second= _calendar.get(Calendar.SECOND);
		
		StringBuffer sb = new StringBuffer();
		sb.append(year).append('/').append(month).append('/').append(day);
		formatTime(sb, hour, minute, second);
		return sb.toString();
	}

	private static final void formatTime(StringBuffer sb,int hour,int minute,int second)
	{
		// A time of exactly midnight gives no time part. Otherwise the hour is unpadded, the
		// minute is padded, and seconds appear only when non-zero: 9, 5, 0 gives " 9:05" and 9, 5,
		// 7 gives " 9:05:07".
		if (hour==0 && minute==0 && second==0) return;
		sb.append(' ').append(hour).append(':');
		if (minute<10) sb.append('0');
		sb.append(minute);
		if (second!=0) {
			sb.append(':');
			if (second<10) sb.append('0');
			sb.append(second);
		}
	}
}
