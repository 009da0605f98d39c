/*
 * Waits inside a flow until a named step of an EMR job flow is no longer pending or running, then
 * passes the stream on. The constructor registers the job flow id, step name, timeout, polling
 * interval and not-found exception properties. execute reads those properties on each run and gets
 * the EMR client for service type 4. It then sleeps one interval before each EMRManager.getStatus
 * call, until the step's state ends the loop. SDK service and client errors become flow
 * exceptions, a step name missing from the job flow raises message code 2, and passing the timeout
 * while the step is active raises code 3.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.StepExecutionState;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.EMRManager;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.JobNotFoundException;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import org.w3c.dom.Element;

/**
 * Amazon EMRジョブ完了待ち ( waitEMRJob )
 */
public class EMRWaitJobComponent extends AmazonComponent {

	private static final String PROPERTY_JOB_FLOW_ID = "JobFlowId";
	private static final String PROPERTY_JOB_NAME    = "JobName";
	private static final String PROPERTY_TIMEOUT     = "Timeout";
	private static final String PROPERTY_POLLING_INTERVAL = "PollingInterval";
	private static final String PROPERTY_NOT_FOUND_EXCEPTION = "NotFoundException";

	/**
	 * Message codes handed to ComponentExceptionByMessageCode: 2 when the step name is absent from
	 * the job flow, 3 when the deadline passes while the step is still active.
	 */
	protected static final String CODE_JOB_NOT_FOUND = "2";
	protected static final String CODE_JOB_TIMEOUT = "3";
	/**
	 * State carried by the not-found exception; the NotFoundException property is registered with
	 * the same value.
	 */
	protected static final int STATE_JOB_NOT_FOUND = 2;

	/**
	 * Timeout is counted in minutes and PollingInterval in seconds, as execute converts them.
	 */
	private static final int DEFAULT_TIMEOUT = 30;
	private static final int DEFAULT_POLLING_INTERVAL = 60;

	private StringProperty  _jobFlowId;
	private StringProperty  _jobName;
	private IntegerProperty _timeout;
	private IntegerProperty _pollingInterval;
	private ExceptionProperty _jobNotFound;

	public EMRWaitJobComponent() {
		getInputConnector().setAcceptType(511);
		// Only one incoming link is accepted.
		getInputConnector().setAcceptLinkCount(1); 
		getOutputConnector().setAcceptType(511);

		_jobFlowId = new StringProperty(PROPERTY_JOB_FLOW_ID, true, true);
		_jobName = new StringProperty(PROPERTY_JOB_NAME, true, true);
		_timeout = new IntegerProperty(PROPERTY_TIMEOUT, false, true, DEFAULT_TIMEOUT);
		_pollingInterval = new IntegerProperty(PROPERTY_POLLING_INTERVAL, false, true, DEFAULT_POLLING_INTERVAL);
		_jobNotFound = new ExceptionProperty(PROPERTY_NOT_FOUND_EXCEPTION, STATE_JOB_NOT_FOUND);
		registerComponentProperties(_jobFlowId, _jobName, _timeout, _pollingInterval, _jobNotFound);
	}

	public String getComponentName() {
		return "AWS_EMRWaitJob";
	}

	@Override
	protected int getServiceType() {
		// Type code 4 is the EMR client in ServiceInterfaceProvider, which is why execute can cast
		// the service interface to AmazonElasticMapReduceClient.
		return 4;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		AmazonElasticMapReduceClient emrClient = (AmazonElasticMapReduceClient) getServiceInterface(context);
		EMRManager emrManager = new EMRManager(emrClient);

		try {
			// Seconds to milliseconds: the default 60 gives 60000 ms between polls.
			int pollingSecond = _pollingInterval.intValue() * 1000;
			// Timeout is in minutes; 0 waits without limit. A flow's Timeout is given to the first
			// property of that name, AmazonComponent's, which is registered before this one's.
			int timeout = ((IntegerProperty) getProperty(PROPERTY_TIMEOUT)).intValue();
			// Long arithmetic keeps large minute counts from overflowing; for example, 30 minutes
			// puts the deadline 1,800,000 ms ahead.
			long timeoutAt = System.currentTimeMillis() + timeout * 60000L;
			boolean running = true;
			while (running) {
				try {
					// The sleep comes before each poll, so even an already finished step is
					// reported only after one full interval.
					Thread.sleep(pollingSecond);
				}
				catch (InterruptedException e) {
					// An interrupt ends the wait without an error, and execution continues to
					// passStream.
					break;
				} catch (Exception e) {
					// no way here.
				}
				StepExecutionState  state = emrManager.getStatus(_jobFlowId.strValue(), _jobName.strValue());
				// Null means EMR returned no job flow for the id; the loop ends and the stream is
				// passed on as if the step had finished.
				if (state == null) {
					break;
				}
				if (context.isDebugInfoEnabled()) {
					context.debugInfo("Job " +_jobFlowId.strValue() + "/" + _jobName.strValue() + " state:" + state + "");
				}
				// Only PENDING, RUNNING and CONTINUE keep polling, until the Timeout has passed;
				// failed or cancelled steps end the wait just like completed ones.
				switch (state)  {
				case PENDING:
				case RUNNING:
				case CONTINUE:
					// The deadline is only checked after a poll, so the real wait can exceed
					// Timeout by up to one polling interval.
					if (timeout != 0 && System.currentTimeMillis() > timeoutAt) {
						throw new ComponentExceptionByMessageCode(this, CODE_JOB_TIMEOUT, _jobName.strValue());
					}
					// continue applies to the enclosing while loop, so running stays true.
					continue;	// while
				default:
					if (context.isDebugInfoEnabled()) {
						context.debugInfo("Job " +_jobFlowId.strValue() + "/" + _jobName.strValue() + " finished");
					}
					// CANCEL_PENDING, CANCELLED, FAILED, INTERRUPTED, COMPLETED, 
					running = false;
					// break only leaves the switch; clearing running above is what stops the loop.
					break;
				}
			}
		} catch (AmazonServiceException ase) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(ase.getErrorCode() + " , " + ase.getMessage(), ase);
			}
			throw createAWSException(ase);
		} catch (AmazonClientException ace) {
			// Client-side SDK failures arrive here; service errors are caught first because
			// AmazonServiceException subclasses this type, and swapping the handlers would route
			// them here.
			throw new FlowException(ace);
		} catch (JobNotFoundException e) {
			if (context.isDebugInfoEnabled()) {
				context.debugInfo(e.getJobName(), e);
			}
			// Passes the same state value, 2, that the NotFoundException property was registered
			// with.
			throw new ComponentExceptionByMessageCode(this, CODE_JOB_NOT_FOUND, e.getJobName(), STATE_JOB_NOT_FOUND);
		}
		// スルーする
		passStream();
		return true;
	}

	class ObjectGetCompiler extends ComponentCompiler {

		ObjectGetCompiler(){
			// Binds the compiler to the enclosing component instance.
			super(EMRWaitJobComponent.this);
		}

		@Override
		public Component compile(Element el) throws CompileException {
			// Compilation is left entirely to ComponentCompiler, and its result is returned
			// unchanged.
			Component cmp = super.compile(el);
			return cmp;
		}
	}
}
