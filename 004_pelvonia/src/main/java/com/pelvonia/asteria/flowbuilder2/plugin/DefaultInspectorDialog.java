/*
 * Builds a modal Swing dialog that shows an InspectorPane for one BaseObject, with edits tied to
 * the current context's undo manager. A SpringLayout pins the pane to the main panel's edges,
 * leaving a strip at the bottom where a centered close button sits. Closing only hides the dialog;
 * the pane's listeners are cleared only in dispose.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Modal dialog that shows the property inspector for an object.
 */
public class DefaultInspectorDialog
    extends JDialog {
  /**
   * Kept as a field so that dispose can clear the pane's listeners.
   */
  private InspectorPane _inspectorPane = null;

  public DefaultInspectorDialog(Frame parentFrame, BaseObject o) {
    super(parentFrame);
    // Being modal, setVisible(true) blocks the caller until the dialog is hidden.
    setModal(true);
    setPreferredSize(new Dimension(485, 500));
    setTitle(UI.EDIT_PROPERTY);

    _inspectorPane = new InspectorPane();
    Context c = Application.getInstance().getCurrentContext();
    // With no current context, a null undo manager is passed to the pane.
    UndoManager um = c != null ? c.getUndoManager() : null;
    _inspectorPane.setPropertyEditable(o, um);

    // close button
    JButton closeButton = new JButton(UI.LABEL_CLOSE);

    // main pane
    JPanel mainPanel = new JPanel();
    // layout for main pane
    SpringLayout layout = new SpringLayout();
    mainPanel.setLayout(layout);

    // 버튼부
    JPanel buttonPanel = new JPanel(new BorderLayout());

    // button box layout for centering.
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(closeButton);
    buttonPanel.add(buttons, BorderLayout.CENTER);

    // layout of main pane
    layout.putConstraint(SpringLayout.NORTH, _inspectorPane,
                         5, SpringLayout.NORTH, mainPanel);
    // The -50 offset leaves a strip below the pane. The button panel starts 5 pixels below the
    // pane and reaches the main panel's bottom, so it gets about 45 pixels.
    layout.putConstraint(SpringLayout.SOUTH, _inspectorPane,
                         -50, SpringLayout.SOUTH, mainPanel);
    layout.putConstraint(SpringLayout.WEST, _inspectorPane,
                         5, SpringLayout.WEST, mainPanel);
    layout.putConstraint(SpringLayout.EAST, _inspectorPane,
                         -5, SpringLayout.EAST, mainPanel);

    // 버튼부
    layout.putConstraint(SpringLayout.NORTH, buttonPanel, 5,
                         SpringLayout.SOUTH, _inspectorPane);
    // The button panel shares the pane's left and right edges, keeping the two aligned as the
    // dialog resizes.
    layout.putConstraint(SpringLayout.WEST, buttonPanel, 0,
                         SpringLayout.WEST, _inspectorPane);
    layout.putConstraint(SpringLayout.EAST, buttonPanel, 0,
                         SpringLayout.EAST, _inspectorPane);
    layout.putConstraint(SpringLayout.SOUTH, buttonPanel, 0,
                         SpringLayout.SOUTH, mainPanel);

    // add to panel
    mainPanel.add(_inspectorPane);
    mainPanel.add(buttonPanel);

    // close button hides the dialog

    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // This hides the dialog rather than disposing it, so the same instance and pane can be
        // shown again.
        DefaultInspectorDialog.this.close();
      }
    });

    // set dialog to default pane
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // pack sizes the dialog from the 485x500 preferred size set above, and the dialog is then
    // centered over the parent frame.
    this.pack();
    this.setLocationRelativeTo(parentFrame);
  }

  public void close() {
    this.setVisible(false);
  }

  public void dispose() {
    // Detaches the pane's listeners before super.dispose releases the window's resources.
    _inspectorPane.clearListener();
    super.dispose();
  }
}
