/*
 * Converts triggers into response maps and request maps back into triggers, with subclasses
 * supplying the type-specific parts. For output, the basic map gets the shared fields first and
 * then the subclass's basic fields; the detail map starts from the basic map and adds shared and
 * subclass detail fields. For input, validation runs first, then the project and flow target is
 * built, then the subclass creates the trigger. Only after that are the name, mode, enabled flag
 * and description set on it. Mode numbers and names pass through TRIGGER_MODES in both directions.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class TriggerConverter implements KeyConst {
	private static final String MODE_HIGH_PRIORITY	= "highPriority";
	private static final String MODE_PROFILE		= "profile";
	private static final String MODE_DEBUG			= "debug";
	private static final String MODE_NORMAL			= "normal";

	/**
	 * Maps each mode number to its name and is read-only once the class has loaded. Only the
	 * numbers 1, 2, 3 and 6 have a name.
	 */
	protected static final Map<Integer, String> TRIGGER_MODES;
	static {
		Map<Integer, String> modeMap = new HashMap<Integer, String>();
		modeMap.put(1,	MODE_NORMAL);
		modeMap.put(2,	MODE_DEBUG);
		modeMap.put(3,	MODE_PROFILE);
		modeMap.put(6,	MODE_HIGH_PRIORITY);

		TRIGGER_MODES = Collections.unmodifiableMap(modeMap);
	}


	//===== To Map
	public DataMap convertTriggerToBasicMap(Trigger trigger) throws RestException {
		DataMap info = new DataMap();
		setCommonBasicInfo(trigger, info);
		setBasicInfoToMap(info, trigger);

		return info;
	}

	protected void setCommonBasicInfo(Trigger trigger, DataMap info) {
		info.putString("name", trigger.getName());
		info.putString("owner", trigger.getOwnerName());

		TriggerObject triggerObject = trigger.getTriggerObject();
		info.putString("project", triggerObject.getProjectId().getName());
		info.putString("flow", triggerObject.getFlowName());
		// A mode number that is not in the table stores null here.
		info.putString("mode", TRIGGER_MODES.get(trigger.getMode()));
		info.putString("executeUser", trigger.getExecuteUserName());
		info.putBoolean("status", trigger.isEnabled());

		// A last-executed value of 0 is written as an empty string instead of a formatted time.
		String lastExecuted = trigger.getLastExecuted() == 0 ? "" :
				CommonUtils.formatTime(new Date(trigger.getLastExecuted()));
		info.putString("lastExecutedTime", lastExecuted);
	}

	public DataMap convertTriggerToDetailMap(Trigger trigger) throws RestException {
		// Detail output is a superset of basic output because it starts from the same map.
		DataMap info = convertTriggerToBasicMap(trigger);
		setCommonDetailInfo(trigger, info);
		setDetailInfoToMap(info, trigger);

		return info;
	}

	protected void setCommonDetailInfo(Trigger trigger, DataMap info) {
		info.putString("description", trigger.getDescription());
		info.putNumber("executedTimes", trigger.getExecuteCount());
	}

	protected abstract void setBasicInfoToMap(DataMap info, Trigger trigger) throws RestException;
	protected abstract void setDetailInfoToMap(DataMap info, Trigger trigger) throws RestException;

	//===== To Object
	public Trigger converDataMapToTrigger(DataMap dataMap, McUser user) throws DataException, RestException, DataParseException {
		// With no old trigger passed, createTrigger gets null for it.
		return converDataMapToTrigger(dataMap, user, null);
	}
	
	public Trigger converDataMapToTrigger(DataMap dataMap, McUser user, Trigger oldTrigger)
			throws DataException,
					RestException,
					DataParseException {
		try {
			checkValid(dataMap, user);
			
			// The project id pairs the calling user's canonical name with the requested project
			// name, so the trigger always targets a project under that user's name.
			TriggerObject triggerObject = createTriggerObject(dataMap, user.getCanonicalName());
			Trigger newTrigger = createTrigger(dataMap, triggerObject, oldTrigger);

			// These shared fields are set after createTrigger, so they overwrite any value a
			// subclass gave them.
			newTrigger.setName(dataMap.getString("name", true));
			// A missing mode falls back to "normal", which resolves to 1.
			newTrigger.setMode(getTriggerMode(dataMap.getString("mode", MODE_NORMAL)));
			newTrigger.setEnabled(dataMap.getBoolean("status", true));
			newTrigger.setDescription(dataMap.getString("description", ""));

			return newTrigger;
		} catch(IllegalStateException e) {
			// An IllegalStateException from any step above is reported as RestException 2103.
			throw new RestException(2103, e);
		}
	}

	protected TriggerObject createTriggerObject(DataMap dataMap, String userName)
			throws DataException {
		String projectName = dataMap.getString("project", true);
		String flowName = dataMap.getString("flow", true);

		ProjectId projectId = new ProjectId(userName, projectName);
		TriggerObject triggerObject = new TriggerObject(projectId, flowName);

		return triggerObject;
	}

	protected abstract Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject, Trigger oldTrigger)
			throws DataException, RestException, DataParseException;

	/**
	 * Runs before anything is built; by default it checks nothing.
	 */
	protected void checkValid(DataMap dataMap, McUser user)
			throws DataException, RestException, DataParseException { }

	/**
	 * Reverse lookup over the mode table: "debug" gives 2, while an unknown or differently cased
	 * name such as "Debug" ends in RestException 2101 naming the "mode" field.
	 */
	protected int getTriggerMode(String mode) throws RestException {
		for (int key : TRIGGER_MODES.keySet()) {
			if (TRIGGER_MODES.get(key).equals(mode)) {
				return key;
			}
		}

		throw new RestException(2101, "mode");
	}
}
