/*
 * Exposes the element holder, template and instruction behind an instruction event.
 */
package com.pelvonia.ipex.xslt;

public interface InstructionEventSource
{
  ElementHolder getElementHolder();
  Template getSourceTemplate();
  Instruction getSourceInstruction();
}
