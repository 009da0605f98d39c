package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;

/**
 * 큐 트리거.
 *
 */
public class QueueTriggerConverter extends ScheduleTriggerConverter {
	private static final String QUEUE_DELETE_ONLY_SUCCEDED = "onlySucceded";	// 성공한 경우만 삭제한다.
	private static final String QUEUE_DELETE_BEFORE = "before";	// 실행 전에 삭제한다.

	protected void setBasicInfoToMap(DataMap info, Trigger trigger) throws RestException {
		// polling queue trigger객체를 복구한다.
		PollingTrigger pollingTrigger = (PollingTrigger) trigger;

		// QueueAction 객체를 복구한다.
		QueueAction queueAction = (QueueAction) trigger.getRelatedObject();

		// connection 연결이름.
		info.putString("connection", queueAction.getConnectionName());

		// 반복주기.
		// queue 스케줄은 ScheduleRepeat 객체에 반복인터벌 long 값만을 가진다.
		SchedulerItem item = getSchedulerItem(pollingTrigger.getScheduleId());
		// The interval comes from the scheduler entry when one exists, otherwise from the
		// trigger's own schedule info.
		ScheduleInfo scheduleInfo = getScheduleInfo(pollingTrigger, item);
		info.putNumber("interval", scheduleInfo.getRepeat().getInterval());
	}

	/**
	 * QueueAction-ScheduleTrigger 바인딩 객체들로부터 DataMap에 삽입한다.
	 *
	 * @param info Map변환 객체.
	 * @param trigger 큐 트리거.
	 */
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) throws RestException {
		// polling queue trigger 객체를 복구한다.
		PollingTrigger pollingTrigger = (PollingTrigger) trigger;

		// QueueAction 객체를 복구한다.
		QueueAction queueAction = (QueueAction) trigger.getRelatedObject();

		// 대기걸림 발생 시 다중기동.
		info.putBoolean("waitForMultiStart", pollingTrigger.getInProcessAction() == 2);

		// queue 이름.
		info.putString("queueName", queueAction.getQueueName());

		// selector
		info.putString("selector", queueAction.getSelection());

		// 삭제조건.
		String deleteAlways = queueAction.getDeleteCondition() == 1
				? QUEUE_DELETE_ONLY_SUCCEDED : "always";
		// Reading maps 1 to onlySucceded/after, 2 to always/before, and any other value to
		// always/after.
		String deleteWhen = queueAction.getDeleteCondition() == 2
				? QUEUE_DELETE_BEFORE : "after";
		info.putString("delete", deleteAlways);
		info.putString("deleteWhen", deleteWhen);

		// 스케줄 정보.
		ScheduleInfo scheduleInfo = getScheduleInfo(pollingTrigger);

		// This queries the scheduler a second time. Without an entry, the trigger's own holiday
		// settings are reported.
		getHolidayInfo(info, scheduleInfo);
	}

	/**
	 * Map 정보로부터 ScheduleTrigger를 생성한다.
	 *
	 * @param dataMap 상세내용.
	 * @param triggerObject 트리거객체.
	 * @param oldTrigger 원본 트리거.
	 * 
	 * @return ScheduleTrigger 객체.
	 */
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject,
			Trigger oldTrigger) throws DataException, RestException {

		ScheduleInfo scheduleInfo = createScheduleInfo(dataMap, triggerObject.getOwnerName());

		// On update, the new schedule keeps the old trigger's schedule ID. oldTrigger must then be
		// a ScheduleTrigger, or the cast throws.
		if (oldTrigger != null) {
			String oldScheduleId = ((ScheduleTrigger) oldTrigger).getScheduleId();
			scheduleInfo.setID(oldScheduleId);
		}

		// QueueAction.
		String connectionName = dataMap.getString("connection", true); // connection 연결이름.
		QueueAction queueAction = new QueueAction(connectionName, triggerObject);
		queueAction.setQueueName(dataMap.getString("queueName", true));
		queueAction.setSelection(dataMap.getString("selector", ""));	// 미지정될 수 있음.

		int deleteCondition = 0;
		String deleteAlways = dataMap.getString("delete", true);
		String deleteWhen = dataMap.getString("deleteWhen", true);
		// deleteWhen is checked first. before gives 2 whatever delete says; otherwise onlySucceded
		// gives 1, and any other delete value gives 3. Example: delete onlySucceded with
		// deleteWhen before stores 2, which reads back as always and before.
		if (deleteWhen.equals(QUEUE_DELETE_BEFORE)) {
			deleteCondition = 2;
		} else if (deleteAlways.equals(QUEUE_DELETE_ONLY_SUCCEDED)) {
			deleteCondition = 1;
		} else {
			deleteCondition = 3;
		}
		queueAction.setDeleteCondition(deleteCondition);

		// PollingTrigger: Queue polling.
		PollingTrigger pollingTrigger = new PollingTrigger("queue", scheduleInfo, queueAction);

		// 휴일 사용 및 휴일 정보 설정.
		setHolidayInfo(dataMap, scheduleInfo);

		// 다중기동 시 대기 여부.
		pollingTrigger.setInProcessAction(dataMap.getBoolean("waitForMultiStart", true) ? 2 : 1);

		// 종료시 삭제.
		pollingTrigger.setDeleteOnEnd(true);

		// Unlike the base createTrigger, no restart action or arguments are set. waitForMultiStart
		// true is stored as 2 and false as 1, and setDetailInfoToMap reports true only for 2.
		return pollingTrigger;
	}

	/**
	 * ScheduleInfo 생성.
	 * (QueueTrigger전용)
	 *
	 * @param dataMap
	 * @param userName 작성자.
	 *
	 * @return ScheduleInfo 객체.
	 * @throws com.pelvonia.asteria.mc.webapi.DataException 데이터 접근 예외.
	 * 
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#createScheduleInfo(com.pelvonia.asteria.mc.webapi.DataMap, String)
	 */
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException {

		// Queue schedules have no start time and no lifetime. Only the interval number, converted
		// with longValue, drives repetition.
		ScheduleStart scheduleStart = new ScheduleStart(); // 시작일은 없다.
		// 큐의 반복주기는 정수형으로 주어진다.
		ScheduleRepeat scheduleRepeat
				= new ScheduleRepeat(dataMap.getNumber("interval", true).longValue());

		return new ScheduleInfo(userName, scheduleStart, scheduleRepeat, null);
	}

	/**
	 * QueueTrigger 수정기능.
	 * connection 리소스에 대한 가용성을 점검한다.
	 *
	 * @param dataMap
	 * @param user 사용자 정보.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter#checkValid(DataMap, com.pelvonia.asteria.mc.webapi.user.McUser)
	 */
	protected void checkValid(DataMap dataMap, McUser user) throws DataException, RestException {
		String connectionName = dataMap.getString("connection", true);
		// The named connection must exist as a queue connection entry, checked for this user.
		ConnectionUtil.checkConnectionEntryExist("queue", connectionName, user);
	}
}
