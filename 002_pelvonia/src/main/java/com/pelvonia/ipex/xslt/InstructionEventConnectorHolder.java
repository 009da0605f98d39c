/*
 * Gives get and set access to an InstructionEventConnector on the implementing object.
 */
package com.pelvonia.ipex.xslt;

public interface InstructionEventConnectorHolder
{
  InstructionEventConnector getEventConnector();
  void setEventConnector(InstructionEventConnector EventConnector);
}
