/*
 * Carries the event source and process context handed to listener callbacks. Both are set only in
 * the constructor.
 */
package com.pelvonia.ipex.xslt;

public class InstructionEvent
{
  private InstructionEventSource _source;
  private ProcessContext _context;

  public InstructionEvent(InstructionEventSource source, ProcessContext context)
  {
    _source = source;
    _context = context;
  }

  public InstructionEventSource getEventSource() {return _source;}
  public ProcessContext getProcessContext() {return _context;}
}
