/*
 * Connects the job scheduler and the flow engine. An instance collects a REST context, a method
 * name, a call type and named arguments. getSchedulerAction turns these into a RestSchedulerAction
 * aimed at the engine's own REST URL, and that action is what gets posted to the scheduler. The
 * static methods act on the engine. execute and polling look up a trigger, check that both it and
 * the trigger manager are enabled, and queue work. remove unregisters a schedule trigger, and
 * registerRecovery and recovery schedule and then run transaction recovery.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingAccepter;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingWorkInfo;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingWorker;
import com.pelvonia.asteria.jobscheduler.RestSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.imime.BooleanHolder;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.Xid;

public class FlowSchedulerAction {
	private static final Logger log = new Logger("com.pelvonia.asteria.flow.ScheduleListener", EngineInfo.getInstance());

	public static final CallHandlerInterface.ContextType TARGETRESTCONTEXT = CallHandlerInterface.ContextType.FLOWSCHEDULE;

	private CallHandlerInterface.ContextType _targetRestContext = null;
	private String _methodName = null;
	private CallHandlerInterface.CallType _callType = null;
	/**
	 * Adding the same name twice keeps only the last value, and a HashMap does not keep the order
	 * of the arguments.
	 */
	private Map<String, Serializable> _argMap = new HashMap<String, Serializable>();

	public FlowSchedulerAction(CallHandlerInterface.ContextType targetRestContext, String methodName, CallHandlerInterface.CallType callType) {
		_targetRestContext = targetRestContext;
		_methodName = methodName;
		_callType = callType;
	}

	public void addArgument(String name, Serializable value) {
		_argMap.put(name, value);
	}

	/**
	 * Builds a new RestSchedulerAction on every call, reads FlowEngine.getRestUrl() at that moment
	 * and copies every argument added so far; later addArgument calls do not change an action that
	 * is already built.
	 */
	public SchedulerAction getSchedulerAction() {
		// schedulerUrlはflowengineのrestUrlを使う
		RestSchedulerAction ret = new RestSchedulerAction(FlowEngine.getRestUrl(), _targetRestContext, _methodName, _callType);
		for (Map.Entry<String, Serializable> argumentEntry : _argMap.entrySet()) {
			ret.addArgument(argumentEntry.getKey(), argumentEntry.getValue());
		}
		return ret;
	}

	// ジョブをキックするためのメソッド。
	public static void execute(String id) {
		log.info(303, id);

		TriggerManager tm = FlowEngine.getTriggerManager();
		// Looks the trigger up under the type "schedule" with the schedule id, the same key that
		// remove uses to unregister it.
		ScheduleTrigger trigger = (ScheduleTrigger) tm.getTrigger("schedule", id);

		if (trigger == null) {
			log.error(2124, id);
			error();
			return;
		}

		// trigger, triggerManager
		if (trigger.isEnabled() == false || tm.isAllTriggersEnabled() == false) {
			log.error(2107, trigger);
			error();
			return;
		}

		Flow flow = FlowEngine.getProjectManager().getFlow(trigger);
		if (flow == null) {
			log.error(2127, trigger);
			error();
			return;
		}

		// User
		String executeUserName = trigger.getExecuteUserName();
		User executeUser = null;
		if (executeUserName != null) {
			try {
				AACClient aac = FlowEngine.getAACClient();
				// The execute user is read with the super user's rights. A failed lookup stops the
				// run, while a null name just leaves the user unset.
				executeUser = aac.getUser(FlowEngine.getSuperUser(), executeUserName);
			} catch (AACException e) {
				log.error(2130, executeUserName);
				error();
				return;
			}
		}

		// Session
		FlowSessionManager sm = FlowEngine.getSessionManager();
		BooleanHolder bh = new BooleanHolder(false);
		// bh becomes true only when the session is new, so an existing session keeps whatever user
		// it already has.
		FlowSession session = (FlowSession) sm.getOrCreateSession(id, bh);

		if (bh.b && executeUser != null) {
			// session新規作成の場合はユーザ情報を入れる
			session.setUser(executeUser);
		}

		// WorkInfo
		// schedule(Trigger)のモードを引い継ぐ
		FlowWorkInfo info = new FlowWorkInfo();
		info.setFlow(flow);
		info.setMode(trigger.getMode());
		info.setSession(session);
		info.setTrigger(trigger);
		info.setParam(trigger.getParams());
		// Mode 6 work goes to the high-priority queue; every other mode keeps the queue type that
		// FlowWorkInfo starts with.
		if (info.getMode() == 6) {
			info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
		}
		info.setCleanResultOnFinish(true);

		// enqueue
		FlowEngine.getRequestQueueManager().addWorkInfo(info);
		// The work is queued before the end-of-schedule check, so a scheduler failure here is only
		// logged and never cancels this run.
		try {
			// 終了判定 delete
			boolean bDelete = isDeleteSchedule(trigger);
			if (bDelete) {
				SchedulerClient client = FlowEngine.getSchedulerClient();
				// The removal is itself posted as a scheduler job owned by the super user, which
				// calls "remove" with this schedule id on the engine's REST URL.
				ScheduleInfo si = new ScheduleInfo(AACUtil.getCanonicalName(FlowEngine.getSuperUser()), new ScheduleStart());

				FlowSchedulerAction action = new FlowSchedulerAction(TARGETRESTCONTEXT, "remove", CallHandlerInterface.CallType.DELETE);
				action.addArgument("scheduleId", id);
				client.post(si, action.getSchedulerAction());
			}
		} catch (SchedulerException e) {
			log.error(2144, e.toString());
			error();
		}
	}

	/**
	 * Decides whether the schedule has run for the last time. It answers from the trigger's cached
	 * ScheduleInfo where it can and otherwise asks the scheduler whether the id still exists. A
	 * SchedulerException propagates to execute.
	 */
	private static boolean isDeleteSchedule(ScheduleTrigger trigger) throws SchedulerException {
		if (trigger.isDeleteOnEnd() == false) {
			return false; // DeleteOnEnd で無い
		}
		SchedulerClient client = FlowEngine.getSchedulerClient();
		String id = trigger.getScheduleId();

		ScheduleInfo info = trigger.getScheduleInfo();
		if (info == null) {
			// 0.trigger側に持っていない場合：
			// 1. schedulerへstatus要求を出す
			// 2. 存在しない場合-->削除
			// 3. 存在する場合. trigger側にstatusをセット
			com.pelvonia.asteria.jobscheduler.SchedulerItem item = client.get(id);
			// A missing schedule is already gone, so it is removed at once; otherwise the info is
			// cached and the next run decides from it.
			if (item == null) {
				return true; // 即削除
			}
			// trigger側にstatusをセット
			trigger.setScheduleInfo(item.getInfo());

			return false;
		}

		// 1. ScheduleInfo中のrepeatが空の場合
		if (info.getRepeat() == null) {
			return true; // 即削除
		}
		// 2. ScheduleInfo中のlifetimeが空の場合
		if (info.getLifetime() == null) {
			return false;
		}
		// 3. ScheduleInfo中のlifetime.typeがcountの場合
		if (ScheduleLifetime.LifetimeType.COUNT.equals(info.getLifetime().getType())) {
			return !client.exist(id);
		}
		// 4. repeat.RepeaterType.iteratorの場合
		if (ScheduleRepeat.RepeaterType.ITERATOR.equals(info.getRepeat().getRepeaterType())) {
			return !client.exist(id);
		}
		// 5. ScheduleInfo中lifetime.typeがendの場合
		Date end = info.getLifetime().getTime();
		assert (end != null);

		long now = System.currentTimeMillis();
		// The interval is multiplied by 1000L to get milliseconds, and the long arithmetic keeps
		// large intervals from overflowing int.
		long interval = info.getRepeat().getInterval() * 1000L;
		long next = now + interval;
		long endtime = end.getTime();
		// 次も次の次も終了日時より十分前なら削除しない
		if (next <= endtime && Math.abs(endtime - next) >= 60 * 1000 && endtime - interval - interval >= now) {
			return false;
		}

		// 終了日時が近い場合はschedulerに残っているかで判定する
		return !client.exist(id);
	}

	// ジョブをキックするためのメソッド。Pollingトリガ用
	public static void polling(String type, String id) {
		// Unlike execute, the caller supplies the trigger type, and the work goes to the
		// PollingAccepter queue rather than the request queue.
		TriggerManager tm = FlowEngine.getTriggerManager();
		PollingTrigger t = (PollingTrigger) tm.getTrigger(type, id);

		if (t == null) {
			PollingWorker.log.error(2135, type, id);
			error();
			return;
		}

		// trigger, triggerManager
		if (t.isEnabled() == false || tm.isAllTriggersEnabled() == false) {
			log.error(2107, t);
			error();
			return;
		}

		// PollingAccepter
		PollingAccepter.getQueue().add(new PollingWorkInfo(t));
	}

	/**
	 * Every failure path calls this just before it returns; it does nothing, so the early returns
	 * alone stop processing.
	 */
	private static void error() {
		// エラーはログ出力済みのため、ここでは何もしない
	}

	/**
	 * Unregisters the schedule trigger for this id if one is registered; an unknown id is ignored.
	 */
	public static void remove(String id) {
		TriggerManager tm = FlowEngine.getTriggerManager();

		// scheduleがtrigger未登録か。
		Trigger t = tm.getTrigger("schedule", id);
		if (t != null) {
			tm.unregister(t);
		}
	}

	// XID。schedulerに入れるtid=XIDのgetGlobalTransactionIdStr()
	public static void registerRecovery(Xid xid, int second) {
		// xid must be an XidImpl or the cast throws ClassCastException. Its global id string
		// serves as both the schedule id and the transactionId argument.
		String tid = ((XidImpl) xid).getGlobalTransactionIdStr();
		try {
			SchedulerClient client = FlowEngine.getSchedulerClient();
			// The start is built from second. A scheduler failure is only logged, so the caller is
			// not told that recovery was not scheduled.
			ScheduleInfo si = new ScheduleInfo(AACUtil.getCanonicalName(FlowEngine.getSuperUser()), new ScheduleStart(second));
			si.setID(tid);

			FlowSchedulerAction action = new FlowSchedulerAction(TARGETRESTCONTEXT, "recovery", CallHandlerInterface.CallType.PROCESS);
			action.addArgument("transactionId", tid);
			client.post(si, action.getSchedulerAction());
		} catch (SchedulerException e) {
			log.error(2144, e.toString());
			error();
		}
	}

	public static void recovery(String tid) {
		// tidからXidを復元してリカバリを実行する
		Xid xid = new XidImpl(tid);
		log.debug("recovery: " + xid);

		RecoveryManager rm = FlowEngine.getRecoveryManager();
		rm.execute(xid);
	}
}
