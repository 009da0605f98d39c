/*
 * Declares a flow component that holds the settings for waiting on an EMR step: cluster and step
 * IDs, a timeout in minutes, a polling interval, a status output and two exception outputs. The
 * constructor registers all of these with the base class. Its execute method throws
 * UnsupportedOperationException on every call, so the component carries configuration but does no
 * waiting itself. Two private helpers turn the timeout setting into a wall-clock deadline and
 * check the current time against it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.Calendar;
import java.util.Date;

public class EMRWaitJobComponent2 extends EMRComponent {
	private static final String			COMPONENT_NAME				= "AWS_EMRWaitJob2";
	private static final String			PROPERTY_CLUSTER_ID			= "ClusterId";
	private static final String			PROPERTY_STEP_ID			= "StepId";
	private static final String			PROPERTY_WAIT_TIMEOUT		= "WaitTimeout";
	private static final String			PROPERTY_POLLING_INTERVAL	= "PollingInterval";
	private static final String			PROPERTY_STATUS				= "Status";
	private static final String			PROPERTY_NOT_FOUND_EXCEPTION= "NotFoundException";
	private static final String			PROPERTY_TIMEOUT_EXCEPTION	= "TimeoutException";
	/** ジョブNotFound例外識別コード */
	protected static final String		CODE_JOB_NOT_FOUND			= "2";
	/** ジョブタイムアウト例外識別コード */
	protected static final String		CODE_JOB_TIMEOUT			= "3";
	/** ジョブタイムアウトエラーステータス */
	private static final int			ERROR_STATE_JOB_TIMEOUT		= 10;
	/** デフォルトタイムアウト(分) */
	private static final int			DEFAULT_TIMEOUT				= 30;
	/** デフォルトポーリング間隔 */
	private static final int			DEFAULT_POLLING_INTERVAL	= 60;

	private StringProperty				_clusterId					= new StringProperty(
																			PROPERTY_CLUSTER_ID,
																			true,
																			true);
	private StringProperty				_stepId						= new StringProperty(
																			PROPERTY_STEP_ID,
																			true,
																			true);
	/**
	 * Timeout in minutes, defaulting to 30; calcTimeout treats a value of 0 as no deadline at all.
	 */
	private IntegerProperty				_timeout					= new IntegerProperty(
																			PROPERTY_WAIT_TIMEOUT,
																			false,
																			true,
																			DEFAULT_TIMEOUT);
	private IntegerProperty				_pollingInterval			= new IntegerProperty(
																			PROPERTY_POLLING_INTERVAL,
																			false,
																			true,
																			DEFAULT_POLLING_INTERVAL);
	private StringProperty				_status						= new StringProperty(PROPERTY_STATUS,
																			false,
																			true);
	private ExceptionProperty			_jobNotFound				= new ExceptionProperty(
																			PROPERTY_NOT_FOUND_EXCEPTION,
																			3);
	private ExceptionProperty			_jobTimeout					= new ExceptionProperty(
																			PROPERTY_TIMEOUT_EXCEPTION,
																			ERROR_STATE_JOB_TIMEOUT);

	public EMRWaitJobComponent2() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		registerComponentProperties(_clusterId, _stepId, _timeout, _pollingInterval, _status, _jobNotFound,
			_jobTimeout);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Every call fails with UnsupportedOperationException, whatever the context holds.
		throw new UnsupportedOperationException("Deprecated");
	}

	/**
	 * A null deadline means waiting without limit, so it never reports a timeout; otherwise the
	 * result is true only once the current time is strictly after the deadline.
	 */
	private boolean isTimeout(Date timeoutAt) {
		if (timeoutAt != null) {
			return new Date().after(timeoutAt);
		}
		return false;
	}

	private Date calcTimeout() {
		// タイムアウト(分)が0の場合は無限待機
		if (_timeout.intValue() == 0) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		// Adds the timeout to the current minute field and relies on the Calendar's default
		// lenient handling to carry overflow into hours and days: at 10:45 with a 30-minute
		// timeout the field becomes 75, and getTime normalizes it to 11:15.
		int minute = cal.get(Calendar.MINUTE) + _timeout.intValue();
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	/**
	 * The awsErrorCode argument is ignored, so every AWS error maps to the same component code.
	 */
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// エラーコードを存在しないコードに変更します
		return "201";
	}

}
