/*
 * Implements SchedulerClient by forwarding every call to a single SchedulerClientRest that the
 * constructor creates. Each method passes its arguments and its result through unchanged. The two
 * failures the REST client reports, IllegalArgumentException and AsteriaClientException, become a
 * SchedulerException with the original as its cause, so callers handle one checked type. Other
 * runtime exceptions are not caught and reach the caller as they are.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerClientRest;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.ScheduleInfo;

import java.util.Date;

public class ExternalSchedulerClient implements SchedulerClient {
	
	/**
	 * Only the constructors set this field, and every method delegates to it; nothing replaces it
	 * afterwards.
	 */
	private SchedulerClientRest _client = null;
	
	/**
	 * Uses the REST client's own default settings; SchedulerClientRest decides which endpoint that
	 * means.
	 */
	public ExternalSchedulerClient() {
		_client = new SchedulerClientRest();
	}
	
	/**
	 * Points the REST client at the given URL without passing any credentials.
	 */
	public ExternalSchedulerClient(String url) {
		_client = new SchedulerClientRest(url);
	}
	
	/**
	 * Works like the URL constructor but also hands the username and password to the REST client.
	 */
	public ExternalSchedulerClient(String url, String username, String password) {
		_client = new SchedulerClientRest(url, username, password);
	}

	@Override
	public String post(ScheduleInfo info, SchedulerAction action) throws SchedulerException {
		try {
			// The REST client's string result is returned without interpretation.
			return _client.post(info, action);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public SchedulerItem get(String id) throws SchedulerException {
		try {
			// A null result is passed on as is; FlowSchedulerAction treats a null item as a
			// schedule that no longer exists.
			return _client.get(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}

	@Override
	public String[] getList(String username) throws SchedulerException {
		try {
			// The array comes straight from the REST client; nothing is filtered or copied here.
			return _client.getList(username);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public String[] getListByServicename(String servicename) throws SchedulerException {
		try {
			return _client.getListByServicename(servicename);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public SchedulerItem[] getScheduleList(String username) throws SchedulerException {
		try {
			return _client.getScheduleList(username);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public SchedulerItem[] getScheduleListByServicename(String servicename) throws SchedulerException {
		try {
			return _client.getScheduleListByServicename(servicename);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}

	@Override
	public boolean remove(String id) throws SchedulerException {
		try {
			return _client.remove(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean exist(String id) throws SchedulerException {
		try {
			// FlowSchedulerAction uses a false result here to decide that a finished schedule
			// should be removed.
			return _client.exist(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean pause(String id) throws SchedulerException {
		try {
			return _client.pause(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean resume(String id) throws SchedulerException {
		try {
			return _client.resume(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean tempPause(String id) throws SchedulerException {
		try {
			// tempPause and tempResume, like pause and resume, only forward the id; any difference
			// between the two pairs lies in the REST client.
			return _client.tempPause(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean tempResume(String id) throws SchedulerException {
		try {
			return _client.tempResume(id);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}

	@Override
	public boolean tempPauseByServicename(String servicename) throws SchedulerException {
		try {
			// Takes a service name instead of a schedule id and otherwise follows the same
			// wrapping.
			return _client.tempPauseByServicename(servicename);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean tempResumeByServicename(String servicename) throws SchedulerException {
		try {
			return _client.tempResumeByServicename(servicename);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public Date[] getNextExecDatetime(String id, int max) throws SchedulerException {
			// Delegates to the three-argument form with maxPerDay fixed at -1, so both overloads
			// share one error path.
			return this.getNextExecDatetime(id, max, -1);
	}
	
	@Override
	public Date[] getNextExecDatetime(String id, int max, int maxPerDay) throws SchedulerException {
		try {
			// max and maxPerDay are forwarded without range checks, so a rejection by the REST
			// client surfaces as a SchedulerException.
			return _client.getNextExecDatetime(id, max, maxPerDay);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public String[] getHolidayList() throws SchedulerException {
		try {
			return _client.getHolidayList();
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public boolean existHoliday(String name) throws SchedulerException {
		try {
			return _client.existHoliday(name);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public com.pelvonia.asteria.schedule.Holiday getHoliday(String name) throws SchedulerException {
		try {
			return _client.getHoliday(name);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public void setHoliday(String name, com.pelvonia.asteria.schedule.Holiday holiday) throws SchedulerException {
		try {
			// There is no result, so the only sign of success is that no SchedulerException is
			// thrown.
			_client.setHoliday(name, holiday);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
	@Override
	public void removeHoliday(String name) throws SchedulerException {
		try {
			_client.removeHoliday(name);
		} catch (IllegalArgumentException e) {
			throw new SchedulerException(e);
		} catch (AsteriaClientException e) {
			throw new SchedulerException(e);
		}
	}
	
}
