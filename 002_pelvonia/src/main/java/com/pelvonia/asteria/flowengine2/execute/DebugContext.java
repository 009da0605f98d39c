/*
 * Turns a LogContext into a verbose tracing context. Every debugInfo call is promoted to info, and
 * the component, loop, transaction and connection hooks each emit a numbered info message before
 * delegating to the superclass. Every info, warn, error, fatal and debug overload first does what
 * the superclass does, then also hands a level tag such as "[WARN ]" and the formatted text to
 * log, so each message travels both paths. Plain-text messages are wrapped with a fixed code and
 * the current component's name. Transactions that are not ExtendedTransaction are wrapped when
 * added, so that later commit and rollback messages can name the component that registered them.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.transaction.ExtendedTransaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.Xid;

/**
 * Internal Class
 */
public class DebugContext extends LogContext {

  public DebugContext(FlowWorkInfo info) {
    super(info);
  }

  public DebugContext(FlowWorkInfo info, boolean doInheritConnection) {
    super(info, doInheritConnection);
  }

  /**
   * Goes through this class's own info override, so the text reaches both the superclass info path
   * and log, wrapped with code 52 and the current component's name. _current must be non-null when
   * this is called.
   */
  @Override
  public void debugInfo(String m) {
    info(52, _current.getName(), m);
  }
  
  /**
   * The numbered debugInfo overloads map one to one onto info, filling missing arguments with
   * null, so debug detail is always written at info level in this context.
   */
  @Override
  public void debugInfo(int code) {
    info(code);
  }

  @Override
  public void debugInfo(int code, Object o1) {
    info(code, o1, null, null);
  }

  @Override
  public void debugInfo(int code, Object o1, Object o2) {
    info(code, o1, o2, null);
  }

  @Override
  public void debugInfo(int code, Object o1, Object o2, Object o3) {
    info(code, o1, o2, o3);
  }

  /**
   * The message text passed on is empty; the throwable itself carries the detail.
   */
  @Override
  public void debugInfo(Throwable t) {
    info("", t);
  }

  @Override
  public void debugInfo(String m, Throwable t) {
    info(m, t);
  }

  /**
   * Always true, matching the overloads above, none of which drops a debugInfo message.
   */
  @Override
  public boolean isDebugInfoEnabled() {
    return true;
  }

  /**
   * Logs code 41 with the component name before the superclass initialises the component, so the
   * message appears even when super.init throws.
   */
  @Override
  protected void init(Component c) throws FlowException {
    info(41, c.getName());
    super.init(c);
  }

  /**
   * endFlow (code 47) and term (code 46) likewise log before delegating.
   */
  @Override
  public void endFlow(Component c, boolean abort) {
    info(47, c.getName());
    super.endFlow(c, abort);
  }

  @Override
  public void term(Component c) {
    info(46, c.getName());
    super.term(c);
  }

  /**
   * Logs the run number as getExecuteCount() + 1 before the superclass runs the component; with a
   * count of 0 the message carries 1. executeLoop below does the same with code 43.
   */
  @Override
  protected boolean execute(Component c, boolean loopBack) throws FlowException {
    info(42, c.getName(), Long.valueOf(c.getExecuteCount() + 1));
    boolean ret = super.execute(c, loopBack);
    return ret;
  }

  @Override
  protected int executeLoop(Component c, boolean loopBack) throws FlowException {
    info(43, c.getName(), Long.valueOf(c.getExecuteCount() + 1));
    int ret = super.executeLoop(c, loopBack);
    return ret;
  }

  /**
   * Wraps any transaction that is not an ExtendedTransaction in a TransactionWrapper whose
   * toString is the current component's name, or "Unknown" when there is none. commit and rollback
   * below fall back to toString for such transactions, so their messages then show that name.
   */
  @Override
  public void addTransaction(Transaction t) throws FlowException {
    if (!(t instanceof ExtendedTransaction)) {
      Component c = getCurrentComponent();
      String name = c == null ? "Unknown" : c.getName();
      t = new TransactionWrapper(t, name);
    }
    super.addTransaction(t);
  }
  
  /**
   * Unlike addTransaction, a missing current component is passed on as null rather than "Unknown".
   */
  @Override
  void commitTransactionManager(TransactionManager t) throws FlowException {
    Component c = getCurrentComponent();
    String name = c == null ? null : c.getName();
    info(49, name);
    super.commitTransactionManager(t);
  }
  
  @Override
  void rollbackTransactionManager(TransactionManager t) throws FlowException {
    Component c = getCurrentComponent();
    String name = c == null ? null : c.getName();
    info(50, name);
    super.rollbackTransactionManager(t);
  }

  @Override
  void start(ExtendedTransaction t, Xid xid) throws FlowException {
    info(54, t.getTransactionName(), xid);
    super.start(t, xid);
  }
  
  @Override
  void prepare(ExtendedTransaction t) throws FlowException {
    info(55, t.getTransactionName());
    super.prepare(t);
  }
  
  /**
   * An ExtendedTransaction supplies its own name; anything else, including a TransactionWrapper,
   * is named by toString.
   */
  @Override
  void commit(Transaction t) throws FlowException {
    String name = t instanceof ExtendedTransaction ? ((ExtendedTransaction)t).getTransactionName() : t.toString();
    info(56, name);
    super.commit(t);
  }
  
  @Override
  void rollback(Transaction t) throws FlowException {
    String name = t instanceof ExtendedTransaction ? ((ExtendedTransaction)t).getTransactionName() : t.toString();
    info(57, name);
    super.rollback(t);
  }
  
  /**
   * The connection hooks log the entry's connection type and name with codes 21, 22 and 25 before
   * the superclass acts.
   */
  @Override
  public void init(Connection con) throws FlowException {
    ConnectionEntry entry = con.getEntry();
    info(21, entry.getConnectionType(), entry.getName());
    super.init(con);
  }
  
  @Override
  public void term(Connection con) throws FlowException {
    ConnectionEntry entry = con.getEntry();
    info(22, entry.getConnectionType(), entry.getName());
    super.term(con);
  }
  
  @Override
  public void reset(Connection con) throws FlowException {
    ConnectionEntry entry = con.getEntry();
    info(25, entry.getConnectionType(), entry.getName());
    super.reset(con);
  }
  
  /**
   * Calls the superclass first, then sends the same text to log under "[INFO ]", wrapped with code
   * 51 and the current component's name. The overloads that follow repeat this super-then-log
   * pattern for each level.
   */
  @Override
  public void info(String m) {
    super.info(m);
    log("[INFO ]", format(51, _current.getName(), m));
  }

  @Override
  public void info(int code) {
    super.info(code);
    log("[INFO ]", format(code, null, null, null));
  }

  @Override
  public void info(int code, Object o1) {
    super.info(code, o1);
    log("[INFO ]", format(code, o1, null, null));
  }

  @Override
  public void info(int code, Object o1, Object o2) {
    super.info(code, o1, o2);
    log("[INFO ]", format(code, o1, o2, null));
  }

  @Override
  public void info(int code, Object o1, Object o2, Object o3) {
    super.info(code, o1, o2, o3);
    log("[INFO ]", format(code, o1, o2, o3));
  }

  /**
   * Throwable variants log the throwable's own message together with the throwable.
   */
  @Override
  public void info(Throwable t) {
    super.info(t);
    log("[INFO ]", t.getMessage(), t);
  }

  @Override
  public void info(String m, Throwable t) {
    super.info(m, t);
    log("[INFO ]", m, t);
  }

  /**
   * Plain-text warn, error, fatal and debug use codes 1054, 2055, 2056 and 53 respectively to wrap
   * the text with the component name.
   */
  @Override
  public void warn(String m) {
    super.warn(m);
    log("[WARN ]", format(1054, _current.getName(), m));
  }

  @Override
  public void warn(int code) {
    super.warn(code);
    log("[WARN ]", format(code, null, null, null));
  }

  @Override
  public void warn(int code, Object o1) {
    super.warn(code, o1);
    log("[WARN ]", format(code, o1, null, null));
  }

  @Override
  public void warn(int code, Object o1, Object o2) {
    super.warn(code, o1, o2);
    log("[WARN ]", format(code, o1, o2, null));
  }

  @Override
  public void warn(int code, Object o1, Object o2, Object o3) {
    super.warn(code, o1, o2, o3);
    log("[WARN ]", format(code, o1, o2, o3));
  }

  @Override
  public void warn(Throwable t) {
    super.warn(t);
    log("[WARN ]", t.getMessage(), t);
  }

  @Override
  public void warn(String m, Throwable t) {
    super.warn(m, t);
    log("[WARN ]", m, t);
  }

  @Override
  public void error(String m) {
    super.error(m);
    log("[ERROR]", format(2055, _current.getName(), m));
  }

  @Override
  public void error(int code) {
    super.error(code);
    log("[ERROR]", format(code, null, null, null));
  }

  @Override
  public void error(int code, Object o1) {
    super.error(code, o1);
    log("[ERROR]", format(code, o1, null, null));
  }

  @Override
  public void error(int code, Object o1, Object o2) {
    super.error(code, o1, o2);
    log("[ERROR]", format(code, o1, o2, null));
  }

  @Override
  public void error(int code, Object o1, Object o2, Object o3) {
    super.error(code, o1, o2, o3);
    log("[ERROR]", format(code, o1, o2, o3));
  }

  @Override
  public void error(Throwable t) {
    super.error(t);
    log("[ERROR]", t.getMessage(), t);
  }

  @Override
  public void error(String m, Throwable t) {
    super.error(m, t);
    log("[ERROR]", m, t);
  }
  
  @Override
  public void fatal(String m) {
    super.fatal(m);
    log("[FATAL]", format(2056, _current.getName(), m));
  }

  @Override
  public void fatal(int code) {
    super.fatal(code);
    log("[FATAL]", format(code, null, null, null));
  }

  @Override
  public void fatal(int code, Object o1) {
    super.fatal(code, o1);
    log("[FATAL]", format(code, o1, null, null));
  }

  @Override
  public void fatal(int code, Object o1, Object o2) {
    super.fatal(code, o1, o2);
    log("[FATAL]", format(code, o1, o2, null));
  }

  @Override
  public void fatal(int code, Object o1, Object o2, Object o3) {
    super.fatal(code, o1, o2, o3);
    log("[FATAL]", format(code, o1, o2, o3));
  }

  @Override
  public void fatal(Throwable t) {
    super.fatal(t);
    log("[FATAL]", t.getMessage(), t);
  }

  @Override
  public void fatal(String m, Throwable t) {
    super.fatal(m, t);
    log("[FATAL]", m, t);
  }

  @Override
  public void debug(String m) {
    super.debug(m);
    log("[DEBUG]", format(53, _current.getName(), m));
  }

  @Override
  public void debug(int code) {
    super.debug(code);
    log("[DEBUG]", format(code, null, null, null));
  }

  @Override
  public void debug(int code, Object o1) {
    super.debug(code, o1);
    log("[DEBUG]", format(code, o1, null, null));
  }

  @Override
  public void debug(int code, Object o1, Object o2) {
    super.debug(code, o1, o2);
    log("[DEBUG]", format(code, o1, o2, null));
  }

  @Override
  public void debug(int code, Object o1, Object o2, Object o3) {
    super.debug(code, o1, o2, o3);
    log("[DEBUG]", format(code, o1, o2, o3));
  }

  @Override
  public void debug(Throwable t) {
    super.debug(t);
    log("[DEBUG]", t.getMessage(), t);
  }

  @Override
  public void debug(String m, Throwable t) {
    super.debug(m, t);
    log("[DEBUG]", m, t);
  }
  
  /**
   * Gives a plain Transaction a readable name. commit and rollback go straight to the wrapped
   * transaction; only toString differs.
   */
  private static class TransactionWrapper implements Transaction {
    private Transaction _tran;
    private String _name;
    
    public TransactionWrapper(Transaction t, String name) {
      _tran = t;
      _name = name;
    }
    
    @Override
    public void commit(ExecuteContext context) throws FlowException {
      _tran.commit(context);
    }
    
    @Override
    public void rollback(ExecuteContext context) throws FlowException {
      _tran.rollback(context);
    }

    @Override
    public String toString() {
      return _name;
    }
  }
}
