/*
 * A panel that starts hidden, shows itself when told that a component was added to the container
 * it listens to, and hides again on every removal.
 */
package com.pelvonia.tool.report.ui.control;

import java.awt.LayoutManager2;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

public class PanelDependingOnDoc extends JPanel implements ContainerListener {

  public PanelDependingOnDoc(LayoutManager2 layout) {
	  super(layout);
	  setVisible(false);
  }
  
  
  @Override
  public void componentAdded(ContainerEvent e) {
		setVisible(true);	  
  }

  @Override
  public void componentRemoved(ContainerEvent e) {
		setVisible(false);
  }
  
}
