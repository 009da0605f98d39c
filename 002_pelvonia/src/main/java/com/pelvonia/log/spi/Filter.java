package com.pelvonia.log.spi;

/**
   <b>An abstract class that must be implemented
   by components that wish to provide advanced filtering capability.

 */
public
abstract class Filter implements OptionHandler {
  
  /**
    The log event must be dropped immediately without consulting with
    the remaining filters, if any, in the chain.
  */
  public static final int DENY     = -1;  

  /**
     This filter is neutral with respect to the log event. The 
     remaining filters, if any, should be consulted for a final decision.
   */
  public static final int NEUTRAL  =  0;

  /**
     The log event must be logged immediately without consulting with
     the remaining filters, if any, in the chain. 
  */
  public static final int ACCEPT   =  1;

  /**
      Points to the next filter in the filter chain.
      @deprecated
   */
  @Deprecated
  public Filter next;
  
  /**
      Default do-nothing implementation.   */
  public void activateOptions() {
  }

  /**
     Decide what to do.

     <p>If the decision is <code>DENY</code>, then the event will be
     dropped. If the decision is <code>NEUTRAL</code>, then the next
     filter, if any, will be invoked. If the decision is ACCEPT then
     the event will be logged without consulting with other filters in
     the chain.

     @param event The LoggingEvent to decide upon.
     @return decision The decision of the filter.  
   */
  public abstract int decide(LoggingEvent event);
  
 /**
      Set the next filter pointer.
      @param next The next filter in the chain. 
   */
  public void setNext(Filter next) {
    // Replaces any previous successor, and null makes this filter the last in the chain. The
    // public field is deprecated, so use these accessors instead.
    this.next = next;
  }

 /**
     Return the pointer to the next filter.
     @return Filter Return the pointer to the next filter.
  */
  public Filter getNext() {
    // Null for the last filter. Callers walk the chain until then, stopping early on DENY or
    // ACCEPT.
    return next;
  }
}
