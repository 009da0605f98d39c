/*
 * Converts POP3 mail polling triggers between a DataMap and a PollingTrigger wrapping a
 * POP3Action. The action holds a mail connection name, optional attachment and exception flows, a
 * delete rule, an HTML mail mode and a transaction flag. The polling schedule comes from
 * createScheduleInfo. Two lookup tables translate the API's string names for the delete rule and
 * HTML mode into the integers the action stores, and back again. checkValid confirms that a pop3
 * connection entry with the given name exists for the user.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MailTriggerConverter extends ScheduleTriggerConverter {
	
	private static final String MAIL_ATTACHMENT = "attachment";
	private static final String MAIL_HTML = "html";
	private static final String MAIL_TEXT = "text";
	
	private static final String MAIL_DEPENDS = "dependsOnReturnValue";
	private static final String MAIL_KEEP = "keep";
	private static final String MAIL_DELETE = "delete";
	
	/**
	 * Delete rule names map as follows: "delete" is 1, "dependsOnReturnValue" is 2 and "keep" is
	 * 3. Only 2 also carries returnValueForDelete.
	 */
	protected static final Map<String, Integer> DELETE_CONDITIONS;
	
	/**
	 * HTML mail names map as follows: "text" is 10, "html" is 20 and "attachment" is 30.
	 */
	protected static final Map<String, Integer> HTML_MAIL_TYPES;
	
	static {
		Map<String, Integer> deleteMap = new HashMap<String, Integer>();
		deleteMap.put(MAIL_DELETE, 1);
		deleteMap.put(MAIL_KEEP, 3);
		deleteMap.put(MAIL_DEPENDS, 2);
		DELETE_CONDITIONS = Collections.unmodifiableMap(deleteMap);
		
		Map<String, Integer> htmlMap = new HashMap<String, Integer>();
		htmlMap.put(MAIL_TEXT, 10);
		htmlMap.put(MAIL_HTML, 20);
		htmlMap.put(MAIL_ATTACHMENT, 30);
		HTML_MAIL_TYPES = Collections.unmodifiableMap(htmlMap);
	}
	
	@Override
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) throws RestException {
		PollingTrigger pollingTrigger = (PollingTrigger) trigger;
		// The trigger must be a PollingTrigger and its related object a POP3Action; anything else
		// throws ClassCastException.
		POP3Action pop3Action = (POP3Action) trigger.getRelatedObject();
		
		info.putString("connection", pop3Action.getConnectionName());
		
		// The interval is taken from the ScheduleInfo resolved with the scheduler item for this
		// trigger's schedule ID.
		SchedulerItem item = getSchedulerItem(pollingTrigger.getScheduleId());
		ScheduleInfo scheduleInfo = getScheduleInfo(pollingTrigger, item);
		info.putNumber("interval", scheduleInfo.getRepeat().getInterval());
	}

	@Override
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) throws RestException  {
		PollingTrigger pollingTrigger = (PollingTrigger) trigger;
		POP3Action pop3Action = (POP3Action) trigger.getRelatedObject();
		
		TriggerObject attachmentFlow = pop3Action.getAttachmentFlow();
		DataMap attachmentFlowMap = new DataMap();
		// The key is spelled "attachementFlow" here and in createTrigger, so reading and writing
		// match.
		info.putDataMap("attachementFlow", attachmentFlowMap);
		// With no attachment flow, the map is still added, with empty project and flow strings.
		attachmentFlowMap.putString("project", (attachmentFlow == null) ? "" : attachmentFlow.getProjectId().getName());
		attachmentFlowMap.putString("flow", (attachmentFlow == null) ? "" : attachmentFlow.getFlowName());
		
		TriggerObject exceptionFlow = pop3Action.getExceptionFlow();
		DataMap exceptionFlowMap = new DataMap();
		info.putDataMap("exceptionFlow", exceptionFlowMap);
		exceptionFlowMap.putString("project", (exceptionFlow == null) ? "" : exceptionFlow.getProjectId().getName());
		exceptionFlowMap.putString("flow", (exceptionFlow == null) ? "" : exceptionFlow.getFlowName());
		
		info.putBoolean("sameTransaction", pop3Action.isTransaction());
		info.putString("htmlMail", getHtmlMailType(pop3Action.getHtmlMail()));
		// In-process action 2 reads as true and any other value as false. createTrigger writes 2
		// for true and 1 for false.
		info.putBoolean("waitForMultiStart", pollingTrigger.getInProcessAction() == 2);
		
		int deleteCondition = pop3Action.getDeleteCondition();
		info.putString("deleteMail", getDeleteMailType(deleteCondition));
		// returnValueForDelete is written only for condition 2, the same case in which
		// createTrigger reads it.
		if(deleteCondition == 2) {
			info.putString("returnValueForDelete", pop3Action.getReturnValueForDelete());
		}
		
		ScheduleInfo scheduleInfo = getScheduleInfo(pollingTrigger);
		getHolidayInfo(info, scheduleInfo);
	}
	
	@Override
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject, 
			Trigger oldTrigger) throws DataException, RestException {
		// On update, the new schedule takes the old trigger's schedule ID, so oldTrigger must be a
		// ScheduleTrigger.
		ScheduleInfo scheduleInfo = createScheduleInfo(dataMap, triggerObject.getOwnerName());
		if(oldTrigger != null) {
			String oldScheduleId = ((ScheduleTrigger)oldTrigger).getScheduleId();
			scheduleInfo.setID(oldScheduleId);
		}
		
		String connectionName = dataMap.getString("connection", true);
		POP3Action pop3Action = new POP3Action(connectionName, triggerObject);
		
		DataMap attachmentMap = dataMap.getDataMap("attachementFlow");
		if(attachmentMap != null) {
			pop3Action.setAttachmentFlow(createTriggerObject(attachmentMap, triggerObject.getOwnerName()));
		}
		DataMap exceptionMap = dataMap.getDataMap("exceptionFlow");
		if(exceptionMap != null) {
			pop3Action.setExceptionFlow(createTriggerObject(exceptionMap, triggerObject.getOwnerName()));
		}
		
		int deleteMailInt = getDeleteMailInt(dataMap.getString("deleteMail", true));
		pop3Action.setDeleteCondition(deleteMailInt);
		if(deleteMailInt == 2) {
			// Falls back to "" when the field is absent.
			pop3Action.setReturnValueForDelete(dataMap.getString("returnValueForDelete", ""));
		}
		
		pop3Action.setTransaction(dataMap.getBoolean("sameTransaction", true));
		pop3Action.setHtmlMail(getHtmlMailInt(dataMap.getString("htmlMail", true)));
		
		// "pop" is the trigger type ConverterFactory registers for the "mail" name.
		PollingTrigger pollingTrigger = new PollingTrigger("pop", scheduleInfo, pop3Action);
		
		setHolidayInfo(dataMap, scheduleInfo);
		
		// waitForMultiStart is read with the flag true and is stored as 2 when true and 1 when
		// false.
		pollingTrigger.setInProcessAction(
				dataMap.getBoolean("waitForMultiStart", true).booleanValue() ? 2 : 1);
		pollingTrigger.setDeleteOnEnd(true);
		
		return pollingTrigger;
	}
	
	@Override
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException {
		// Builds the schedule from interval alone, with a no-argument ScheduleStart and a null
		// lifetime; startTime and endTime are not read here.
		ScheduleStart scheduleStart = new ScheduleStart();
		
		ScheduleRepeat scheduleRepeat = new ScheduleRepeat(dataMap.getNumber("interval", true).longValue());
		
		return new ScheduleInfo(userName, scheduleStart, scheduleRepeat, null);
	}
	
	@Override
	protected void checkValid(DataMap dataMap, McUser user) throws DataException, RestException {
		String connectionName = dataMap.getString("connection", true);
		
		ConnectionUtil.checkConnectionEntryExist("pop3", connectionName, user);
	}
	
	/**
	 * Reverse lookup by scanning the table. An integer that is not in it, such as 40, gives null.
	 */
	private String getHtmlMailType(int htmlMail) {
		for(String key : HTML_MAIL_TYPES.keySet()) {
			if(HTML_MAIL_TYPES.get(key) == htmlMail) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * Looks up the HTML mode table despite the parameter name. An unknown name such as "rtf"
	 * throws RestException 2101 naming the htmlMail field.
	 */
	private int getHtmlMailInt(String deleteCondition) throws RestException {
		Integer condition = HTML_MAIL_TYPES.get(deleteCondition);
		if(condition == null) {
			throw new RestException(2101, "htmlMail");
		}
		
		return condition.intValue();
	}
	
	/**
	 * Reverse lookup by scanning the table; an unlisted condition such as 4 gives null.
	 */
	private String getDeleteMailType(int deleteCondition) {
		for(String key : DELETE_CONDITIONS.keySet()) {
			if(DELETE_CONDITIONS.get(key) == deleteCondition) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * An unknown name such as "archive" throws RestException 2101 naming the deleteMail field.
	 */
	private int getDeleteMailInt(String deleteCondition) throws RestException {
		Integer condition = DELETE_CONDITIONS.get(deleteCondition);
		if(condition == null) {
			throw new RestException(2101, "deleteMail");
		}
		
		return condition.intValue();
	}
	
}
