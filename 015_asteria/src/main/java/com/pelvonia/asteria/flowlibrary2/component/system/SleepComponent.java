/*
 * Suspends the executing thread for SleepTime, which defaults to 5 and is passed to Thread.sleep
 * as milliseconds. It can log an info message before and after the pause, and then calls
 * passStream. While execute runs it records its thread, so cancel, called from another thread, can
 * interrupt the sleep. An interruption is logged as an error and does not stop the component, so
 * the wakeup message and passStream still follow.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * <p>Description: Sleep Component</p>
 */
public class SleepComponent extends SimpleComponent {

  /** Component Name */
  public static final String COMPONENT_NAME = "Sleep";

  public String getComponentName() { return COMPONENT_NAME; }

  /**
   * Message code used when SleepTime is negative.
   */
  private final static String ERROR_NEGATIVE_VALUE          = "1"; // MessageCode

  /** SleepTime property */
  private final IntegerProperty _sleep = new IntegerProperty("SleepTime", true, true, 5L);

  /** SleepMessage property */
  private final StringProperty _sleepMsg = new StringProperty("SleepMessage",  false, true);

  /** WakeupMessage property */
  private final StringProperty _wakeupMsg = new StringProperty("WakeupMessage",  false, true);

  /**
   * Non-null only while execute is between recording the thread and finishing passStream; cancel
   * reads it.
   */
  private Thread _thread = null;

  /**
   * Constructor
   */
  public SleepComponent() {
    super();
    // InputConnector
    getInputConnector().setAcceptType(1023);
    getInputConnector().setAcceptLinkCount(1);
    // OutputConnector
    getOutputConnector().setAcceptType(1023);

    // Property
    registerProperty(_sleep);
    registerProperty(_sleepMsg);
    registerProperty(_wakeupMsg);
  }

  /**
   * execute
   *
   * @param context ExecuteContext
   * @return boolean
   * @throws FlowException
   */
  public boolean execute(ExecuteContext context) throws FlowException {

    long sleep = _sleep.longValue();

    // A negative time is reported through the component's message code before any message is
    // logged or any sleep starts.
    if (sleep < 0) {
      // Sleep Time must not be less than zero.
      throw new ComponentExceptionByMessageCode(this, ERROR_NEGATIVE_VALUE, Long.valueOf(sleep));
    }

    _thread = Thread.currentThread();

    try {
      if (!_sleepMsg.isNull()) {
        context.info(_sleepMsg.strValue());
      }
      Thread.sleep(sleep);
    }
    catch( InterruptedException e ) {
      // Logging the interruption lets execution continue rather than fail.
      context.error(e);
    }

    if (!_wakeupMsg.isNull()) {
      context.info(_wakeupMsg.strValue());
    }

    passStream();

    // Cleared only after passStream, so a cancel during passStream still interrupts this thread.
    _thread = null;
    return true;
  }

  /**
   * cancel
   *
   * @return boolean
   */
  public boolean cancel() {

    // Returns true when an executing thread was interrupted, and false when none is running.
    if (_thread != null) {
      try {
        _thread.interrupt();
        return true;
      }
      catch(NullPointerException e) {
        // the executing thread may have cleared _thread in the meantime
      }
    }

    return false;
  }
}
