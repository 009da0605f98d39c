/*
 * Lists the triggers owned by the logged-in user as XML, optionally narrowed by a TriggerType
 * parameter. execute resolves the user from the session, and getTriggerList maps the requested
 * type onto the TriggerManager's type names. The inherited assignTriggerTo then writes each
 * resulting trigger into its own Trigger element under one List element.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.security.aac.User;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Service Method Handler
 * GetTriggerList 요청 처리
 * 
 */
public class GetTriggerListMethod extends AbstractTriggerMethod
{
	public static final String METHOD_NAME = "GetTriggerList";

	public GetTriggerListMethod()
	{
	}
	
	public Document execute(String sessionId) throws Exception
	{
		FlowSession loginSession = getLoginSession(sessionId);
		
		User user = loginSession.getUser();
		
		String type = getParam("TriggerType");
		
		Trigger[] list = getTriggerList(user, type);
		
		Element ret = ResponseUtil.createResponseElement(METHOD_NAME);
		Element elList = ResponseUtil.createChildElement(ret, "List");
		for(int i=0; i<list.length; i++)
		{
			Element elTrigger = ResponseUtil.createChildElement(elList, "Trigger");
			assignTriggerTo(list[i], elTrigger);
		}
		return ret.getOwnerDocument();
	}

	/**
	 * @param user
	 * @param type
	 * @return
	 */
	private Trigger[] getTriggerList(User user, String type) 
	{
		// Triggers are looked up by the user's canonical name.
		String username = user.getCanonicalName();
		
		TriggerManager tm = FlowEngine.getTriggerManager();
		// Without a TriggerType parameter every trigger of the user is returned, unfiltered.
		if( type == null )
			return tm.getUserTriggers(username);

		// schedule variants map to "schedule" and are filtered below; "mail" maps to "pop"
		boolean bSchedule = false;
		String triggerType = type;
		if( "schedule".equals(type) || "interval".equals(type) || 
				"daily".equals(type) || "weekly".equals(type) || "monthly".equals(type) )
		{
			triggerType = "schedule";
			bSchedule = true;
		}
		else if( "mail".equals(type) )
			triggerType = "pop";
		
		// Example: type weekly queries all schedule triggers and keeps only those whose schedule
		// type is weekly; type schedule keeps only those whose schedule type equals schedule
		// itself.
		Trigger[] ret = tm.getTriggers(username, triggerType);
		if( bSchedule == false )
			return ret;
		
		List<Trigger> list = new ArrayList<Trigger>();
		for(int i=0; i<ret.length; i++)
		{
			// The cast relies on every trigger returned for the schedule type being a
			// ScheduleTrigger; any other kind would raise ClassCastException.
			String scheduleType = getScheduleTriggerType((ScheduleTrigger) ret[i]);
			if( type.equals(scheduleType) )
				list.add(ret[i]);
		}
		// Sizing the array exactly lets toArray fill and return it directly.
		ret = new Trigger[list.size()];
		return list.toArray(ret);
	}
	
}
