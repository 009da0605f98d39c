/*
 * Writes a message to the execution context's log at the level chosen by the LogLevel property,
 * then calls passStream and reports success. When no message is set, the component's own name is
 * logged instead.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * <p>Description: Log Component</p>
 */
public class LogComponent extends SimpleComponent {

  /** Component Name */
  public static final String COMPONENT_NAME = "Log";
  public String getComponentName() { return COMPONENT_NAME; }

  /**
   * These values match the order of the enumerations added in the constructor, so getIndex selects
   * the case directly.
   */
  private static final int LOGLEVEL_FATAL = 0;
  private static final int LOGLEVEL_ERROR = 1;
  private static final int LOGLEVEL_WARN = 2;
  private static final int LOGLEVEL_INFO = 3;
  private static final int LOGLEVEL_DEBUGINFO = 4;
  private static final int LOGLEVEL_DEBUG = 5;

  /** Message property */
  private StringProperty _message = new StringProperty("Message");
  /** LogLevel property */
  private EnumProperty _loglevel = new EnumProperty("LogLevel", true, true, "info");

  /**
   * Constructor
   */
  public LogComponent() {
    // Takes one incoming link and accepts format 1023 on both the input and output connectors.
    getInputConnector().setAcceptLinkCount(1);
    getInputConnector().setAcceptType(1023);
    getOutputConnector().setAcceptType(1023);

    _loglevel.addEnumeration("fatal");
    _loglevel.addEnumeration("error");
    _loglevel.addEnumeration("warn");
    _loglevel.addEnumeration("info");
    _loglevel.addEnumeration("debugInfo");
    _loglevel.addEnumeration("debug");

    registerProperty(_message);
    registerProperty(_loglevel);
  }

  /**
   * execute
   *
   * @param context ExecuteContext
   * @return boolean
   * @throws FlowException
   */
  public boolean execute(ExecuteContext context) throws FlowException {

    String msg = null;

    // An unset Message falls back to the component's name, so something is always logged.
    if (_message.isNull()) {
      msg = getName();
    }
    else {
      msg = _message.strValue();
    }

    // For example, "warn" is the third enumeration added, so its index is 2 and the message goes
    // to context.warn.
    switch (_loglevel.getIndex()) {
      case LOGLEVEL_FATAL:
        context.fatal(msg);
        break;
      case LOGLEVEL_ERROR:
        context.error(msg);
        break;
      case LOGLEVEL_WARN:
        context.warn(msg);
        break;
      case LOGLEVEL_INFO:
        context.info(msg);
        break;
      case LOGLEVEL_DEBUGINFO:
        context.debugInfo(msg);
        break;
      case LOGLEVEL_DEBUG:
        context.debug(msg);
        break;
      default:
        // Reached only if the index lies outside the six enumerations added in the constructor.
        throw new IllegalStateException();
    }

    passStream();

    return true;
  }


}
