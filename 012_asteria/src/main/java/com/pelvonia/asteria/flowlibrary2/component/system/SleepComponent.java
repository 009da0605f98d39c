/*
 * Flow component that pauses the executing thread for SleepTime, logging optional messages before
 * and after, then calls passStream. execute records its own thread so that cancel, called from
 * another thread, can interrupt the sleep.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * スリープコンポーネントクラス
 */
public class SleepComponent extends SimpleComponent {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "Sleep";

	/**
	 * @return　コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * The value goes straight to Thread.sleep, so it is in milliseconds: the default 5 waits 5 ms.
	 * A negative value makes Thread.sleep throw IllegalArgumentException.
	 */
	private IntegerProperty _sleep = new IntegerProperty("SleepTime", true, true, 5L);
	private StringProperty _sleepMsg = new StringProperty("SleepMessage",false,true);
	private StringProperty _wakeupMsg = new StringProperty("WakeupMessage",false,true);
	private Thread _thread;

	/**
	 * コンストラクタ
	 */
	public SleepComponent() {
		
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		registProperty(_sleep);
		registProperty(_sleepMsg);
		registProperty(_wakeupMsg);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		long sleep = _sleep.longValue() ;

		_thread = Thread.currentThread();

		try {
			if (!_sleepMsg.isNull()) {	
				context.info(_sleepMsg.strValue());
			}
			Thread.sleep(sleep);
		} catch(InterruptedException e) {
			// An interrupt, such as one from cancel, is logged as an error but does not fail the
			// component. The wakeup message, passStream and return true still follow.
			context.error(e);
		}
		if (!_wakeupMsg.isNull()) {	
			context.info(_wakeupMsg.strValue());
		}

		passStream();
		_thread = null;

		return true;
	}

	public boolean cancel() {
		// _thread is read twice. If execute clears it in between, interrupt is called on null, and
		// the NullPointerException is reported as false.
		if (_thread!= null) {
			try {
				_thread.interrupt();
				return true;
			}
			catch (NullPointerException e) {
				// thread end
				return false;
			}
		}
		else 
			return false;
	}
}
