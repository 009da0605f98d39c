/*
 * Listener callbacks for an InstructionEvent, named for before, during and after processing. Each
 * may throw XSLTException.
 */
package com.pelvonia.ipex.xslt;

public interface InstructionEventListener
{
  void preProcess(InstructionEvent event) throws XSLTException;
  void onProcess(InstructionEvent event) throws XSLTException;
  void postProcess(InstructionEvent event) throws XSLTException;
}
