/*
 * Holds the latest compile log text and shows it in a modal, scrollable dialog parented to the
 * main frame; the action is enabled only while a non-null log is set.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ShowCompileLogAction extends AbstractAction {

  private JFrame _mainFrame = null;
  private String _log = null;

  public ShowCompileLogAction(JFrame mainFrame) {
    _mainFrame = mainFrame;
    setEnabled(false);

  }

  public void setLog(String log) {
    _log = log;
    // Passing null clears the log and disables the action.
    setEnabled(_log != null);
  }

  public void actionPerformed(ActionEvent e) {
    if (_log == null) {
      return ;
    }

    // A new dialog is built for each invocation; being modal, setVisible blocks until the OK
    // button or the window close hides it, and then it is disposed.
    LogDialog dlg = new LogDialog(_mainFrame, _log);
    dlg.setSize(600, 400);
    dlg.setLocationRelativeTo(_mainFrame);
    dlg.setVisible(true);
    dlg.dispose();
  }

  private static class LogDialog extends JDialog {
    public LogDialog(JFrame parent, String log) {
      super(parent, UI.LABEL_SHOW_COMPILE_LOG, true);

      JTextArea text = new JTextArea(log);
      text.setWrapStyleWord(true);
      // Tabs are rendered two columns wide.
      text.setTabSize(2);
      getContentPane().add(new JScrollPane(text));

      JPanel pnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      JButton btn = new JButton(UI.OK);
      btn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      });


      pnl.add(btn);

      getContentPane().add(pnl, BorderLayout.SOUTH);

      // Making OK the default button lets Enter close the dialog.
      getRootPane().setDefaultButton(btn);
    }
  }
}
