/*
 * Action that toggles a component's visibility and stores the new state under the action's
 * "Selected" property.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class ComponentVisibleAction extends AbstractAction {

  private JComponent _comp;

  public ComponentVisibleAction(String name, JComponent c) {

    _comp = c;
    putValue(Action.NAME, name);
    // Seeded from the component's visibility at construction, then flipped together with it on
    // each invocation.
    putValue("Selected", _comp.isVisible());
  }

  public void actionPerformed(ActionEvent e) {
    boolean b = !_comp.isVisible();
    _comp.setVisible(b);
    putValue("Selected", b);
  }

}
