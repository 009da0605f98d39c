/*
 * Connects ScheduleTriggers to the engine's scheduler client. register posts a trigger's
 * ScheduleInfo together with an action, unregister removes the schedule by its ID, update
 * re-registers only when the schedule changed, and setEnabled maps to pause or resume. register,
 * unregister and update ignore other trigger kinds. Scheduler failures are rethrown as
 * TriggerException with code 2144 and the cause's text. Subclasses can change the posted action
 * and add checks through the two protected hooks.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;

public class ScheduleTriggerRegistrar implements TriggerRegistrar{

	private static final String METHOD_NAME = "execute";
	private static final String EMPTY = "";

	
	@Override
	public void register(Trigger t) throws TriggerException {
		if(!(t instanceof ScheduleTrigger)) {
			return;
		}
		ScheduleTrigger st = (ScheduleTrigger)t;
		validateTrigger(st);
		ScheduleInfo info = st.getScheduleInfo();
		// A trigger with no ScheduleInfo, such as one just deserialized, is not posted.
		if (info==null)
			return;
		
		SchedulerClient client = FlowEngine.getSchedulerClient();
		
		try{
			info.setServicename(FlowEngine.getServiceName());

			//if you disable the trigger while adding, a little trick here!
			if (!st.isEnabled()) {
				// A disabled trigger is posted with the temporary pause set. After posting, the
				// flag is cleared on the local info and the scheduler receives pause followed by
				// tempResume.
				info.setTempPause(true);
			}

			FlowSchedulerAction action = createSchedulerAction(st);
			// The action carries the schedule ID as the argument "scheduleId".
			action.addArgument("scheduleId", st.getScheduleId());
			client.post(info, action.getSchedulerAction());
			
			// it is TEMP PAUSE
			if (!st.isEnabled()) {
				info.setTempPause(false);
				client.pause(info.getID());
				client.tempResume(info.getID());
			}

		}catch(SchedulerException e){
			throw new TriggerException(2144,e.toString());
		}
	}

	@Override
	public void unregister(Trigger t) throws TriggerException {
		if(!(t instanceof ScheduleTrigger)) {
			return;
		}
		
		ScheduleTrigger st = (ScheduleTrigger)t;
		
		String  id          = st.getScheduleId();

		SchedulerClient client = FlowEngine.getSchedulerClient();

		try{
			// Removing only when the ID exists makes unregister do nothing for schedules that were
			// never posted.
			if (client.exist(id))
				client.remove(id);
		}catch(SchedulerException e){
			throw new TriggerException(2144,e.toString());
		}
	}

	@Override
	public void update(Trigger oldTrigger, Trigger newTrigger) throws TriggerException {
		if (oldTrigger == null || newTrigger == null) {
			return;
		}
		if (!(oldTrigger instanceof ScheduleTrigger) || !(newTrigger instanceof ScheduleTrigger)) {
			return;
		}
		ScheduleTrigger st = (ScheduleTrigger)newTrigger;
		validateTrigger(st);
		
		ScheduleInfo oldInfo = ((ScheduleTrigger)oldTrigger).getScheduleInfo();
		ScheduleInfo newInfo = ((ScheduleTrigger)newTrigger).getScheduleInfo();
		
		// Equal info skips re-registration. A null on either side counts as changed, so an old
		// null with a new info only registers the new one.
		if (isEqualScheduleInfo(oldInfo, newInfo))
			return;

		// The old schedule is removed before the new one is posted.
		if (oldInfo != null) {
			unregister(oldTrigger);
		}

		if (newInfo != null) {
			register(newTrigger);
		}
		
	}

	protected FlowSchedulerAction createSchedulerAction(ScheduleTrigger st) {
		return new FlowSchedulerAction(FlowSchedulerAction.TARGETRESTCONTEXT, METHOD_NAME, CallHandlerInterface.CallType.PROCESS);
	}
	
	protected void validateTrigger(ScheduleTrigger trigger) throws TriggerException {
		
	}

	/**
	 * Compares the user name, the restart action and the info's toString text, with null strings
	 * counting as empty. The valid start and end times are checked only when both infos have a
	 * repeat.
	 */
	private static boolean isEqualScheduleInfo(ScheduleInfo i1, ScheduleInfo i2) {
		if (i1==null||i2==null)
			return false;
		// username
		if (!isEqual(i1.getUsername(), i2.getUsername()))
			return false;

		// restartAction
		if (i1.getRestartAction() != i2.getRestartAction())
			return false;

		// command  見た目のコマンドのみ比較。スペースの違いも違うと判定される
		if (!isEqual(i1.toString(), i2.toString()))
			return false;
			
		// validtime
		ScheduleRepeat r1 = i1.getRepeat();
		ScheduleRepeat r2 = i2.getRepeat();
		if (r1!=null&&r2!=null) {
			if (r1.getValidTimeStart()==null) {
				if (r2.getValidTimeStart()!=null)
					return false;
			} else {
				if (!r1.getValidTimeStart().equals(r2.getValidTimeStart()))
					return false;
			}
			
			if (r1.getValidTimeEnd()==null) {
				if (r2.getValidTimeEnd()!=null)
					return false;
			} else {
				if (!r1.getValidTimeEnd().equals(r2.getValidTimeEnd()))
					return false;
			}
		}
			
		return true;
	}
	
	private static boolean isEqual(String s1, String s2) {
		if (s1==null)
			s1 = EMPTY;
		if (s2==null)
			s2 = EMPTY;
		
		// Example: null and "" are equal, but "a" and "a " are not.
		return s1.equals(s2)?true:false;
	}

	@Override
	public boolean setEnabled(Trigger t, boolean b) throws TriggerException {
		
		// Precondition: t must be a ScheduleTrigger or the cast throws. true resumes and false
		// pauses, returning the client's result.
		ScheduleTrigger st = (ScheduleTrigger)t;

		String id = st.getScheduleId();

		SchedulerClient client = FlowEngine.getSchedulerClient();

		try {
			if (b) {
				return client.resume(id);
			}else {
				return client.pause(id);
			}
		}catch(SchedulerException e){
			throw new TriggerException(2144,e.toString());
		}
	}
	
}
