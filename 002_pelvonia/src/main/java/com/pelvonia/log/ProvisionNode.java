package com.pelvonia.log;

import java.util.Vector;

/**
  This class is a specialized Vector used to provide the provisioning
  function for instances of Logger.
*/
class ProvisionNode extends Vector<Logger> {
private static final long serialVersionUID = -4479121426311014469L;
  ProvisionNode(Logger category) {
    super();
    // A node is never empty; its first element is the logger given here.
    addElement(category);
  }
}
