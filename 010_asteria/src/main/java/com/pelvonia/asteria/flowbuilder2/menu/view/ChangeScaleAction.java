/*
 * Toolbar action that owns a scale combo box. Invoking it resets the scale to 100%. Each context
 * switch enables or disables both the action and the combo, points the combo at the new context's
 * frame content and shows that content's scale as a percentage.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.ScaleComboBox;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.swing.menu.ToolBarComponentProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class ChangeScaleAction extends AbstractAction implements ApplicationListener, ToolBarComponentProvider {

  private JPanel _panel = null;
  private ScaleComboBox _combo = new ScaleComboBox();

  public ChangeScaleAction() {
    // Pinning preferred and maximum size to the minimum keeps the combo from stretching inside a
    // toolbar.
    _combo.setPreferredSize(_combo.getMinimumSize());
    _combo.setMaximumSize(_combo.getMinimumSize());
  }

  public void actionPerformed(ActionEvent e) {
    _combo.changeScale("100%");
  }

  /**
   * The wrapping panel is built on the first request and reused, so repeated calls return the same
   * component.
   */
  public Component getComponent() {
    if (_panel == null) {
      _panel = new JPanel();
      _panel.setOpaque(false);
      _panel.add(_combo);
    }
    return _panel;
  }

  public void stateChanged(ApplicationEvent e) {
  }

  public void switchContext(ApplicationEvent e) {
    Context context = (Context) e.getNewValue();

    FrameContent fc = null;
    if ((context != null) && context.hasFrameContent()) {
      fc = context.getFrameContent();
    }

    this.setEnabled(fc != null);
    _combo.setEnabled(fc != null);

    if (fc != null) {
      // The scale is a factor turned into a percent: 1.5 becomes 150, and the int cast truncates,
      // so 0.333 becomes 33.
      int n = (int) (fc.getScale() * 100d);
      _combo.setScale(n);
    }

    // Called even when fc is null, so the combo drops any previous frame content.
    _combo.setFrameContent(fc);

  }


}
