/*
 * A modal dialog that collects the settings for an update: the head revision or a specific
 * numbered revision, plus recursion and externals options. Typing into the number field selects
 * the revision radio button, and clearing the field selects head again. The log button opens a
 * LogDialog on the same files and copies the chosen revision into the field. After the dialog
 * closes with OK, the caller reads getCommand, which builds an Update from the widgets' current
 * state.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

class UpdateToRevisionDialog extends JDialog {

  private HomeNode _hn;
  private String[] _files;
  private DialogCloser _closer;
  private JRadioButton _rbHead;
  private JRadioButton _rbRevision;
  private JNumberField _txtRevision;
  private JCheckBox _chkRecursive;
  private JCheckBox _chkOmitExternals;
  
  public UpdateToRevisionDialog(JFrame parent, String title, HomeNode hn, String[] files) {
    super(parent, title, true);
    _hn = hn;
    _files = files;
    // Closing through the window frame disposes the dialog; isOK then reports whatever the closer
    // recorded.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    SpringLayout layout = new SpringLayout();
    JPanel pnlRevision = new JPanel(layout);
    pnlRevision.setBorder(new TitledBorder(UI.LABEL_REVISION));
    _rbHead = new JRadioButton(UI.LABEL_HEAD_REVISION, true);
    pnlRevision.add(_rbHead);
    JButton btnLog = new JButton(UI.LABEL_DISPLAY_LOG);
    btnLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doLog();
      }
    });
    pnlRevision.add(btnLog);
    _rbRevision = new JRadioButton(UI.LABEL_REVISION);
    pnlRevision.add(_rbRevision);
    _txtRevision = new JNumberField( 0, 5);
    // Only non-negative whole numbers are accepted, so the field can never hold a negative or
    // fractional revision.
    _txtRevision.setAllowNegative( false);
    _txtRevision.setAllowDouble( false);
    // The field starts empty so that head stays the initial choice.
    _txtRevision.setText( "");
    // Keeps the radio buttons in step with the text, for example typing "12" selects the revision
    // button, and deleting back to "" reselects head.
    _txtRevision.getDocument().addDocumentListener( new TextHandler() {
      public void textChanged( String text) {
        if( text != null && text.length() > 0) {
          _rbRevision.setSelected( true);
        }
        else {
          _rbHead.setSelected( true);
        }
      }
    } );
    pnlRevision.add(_txtRevision);
    
    // Grouping makes head and revision mutually exclusive, so selecting one from the listener
    // clears the other.
    ButtonGroup bgRevision = new ButtonGroup();
    bgRevision.add(_rbHead);
    bgRevision.add(_rbRevision);
    // The four components fill the 2x2 grid row by row: head and the log button, then the revision
    // button and the number field.
    SpringLayoutUtil.makeCompactGrid( layout, pnlRevision, 2, 2 /*rows cols*/,
       5, 5,           // initial x, y
       5, 5);          // x, y padding
    SpringLayout layout2 = new SpringLayout();
    JPanel pnlOptions = new JPanel(layout2);
    _chkRecursive = new JCheckBox(UI.LABEL_UPDATE_RECURSIVE);
    _chkOmitExternals = new JCheckBox(UI.LABEL_OMIT_EXTERNALS);
    pnlOptions.add(_chkRecursive);
    pnlOptions.add(_chkOmitExternals);
    SpringLayoutUtil.makeCompactGrid( layout2, pnlOptions, 2, 1 /*rows cols*/,
                         5, 5,           // initial x, y
                         5, 5);          // x, y padding

    _closer = new DialogCloser(this, true, true);
    getContentPane().add(pnlRevision, BorderLayout.NORTH);
    // With no constraint this goes to the centre of the content pane's border layout, between the
    // revision panel and the closer.
    getContentPane().add(pnlOptions);
    getContentPane().add(_closer, BorderLayout.SOUTH);
    pack();
    setResizable(false);
    setLocationRelativeTo(getParent());
  }
  
  /**
   * Delegates to the closer, which holds the OK or cancel outcome.
   */
  public boolean isOK() {
    return _closer.isOK();
  }
  
  private void doLog() {
    try {
      LogDialog dlg = LogDialog.create(_hn, _files, true);
      dlg.setVisible(true);
      if(dlg.isOK()) {
        // Setting the text triggers the document listener, so picking a log entry also selects the
        // revision button.
        _txtRevision.setText(Long.toString(dlg.getSelectedRevision()));
      }
      dlg.dispose();
    }
    catch(IOException ex) {
      MessageDialog.showError(ex);
    }
  }
  
  /**
   * Every stored path is added, and force is always set.
   */
  public Update getCommand() {
    Update command = new Update();
    command.setForce(true);
    for(int i = 0; i < _files.length; i++) {
      command.add(_files[i]);
    }
    // A revision is set only when the revision button is selected and the number is nonzero; a
    // value of 0 leaves it unset, just as choosing head does.
    if(_rbRevision.isSelected() && _txtRevision.longValue() != 0) {
      command.setRevision(Long.toString(_txtRevision.longValue()));
    }
    command.setRecurse(_chkRecursive.isSelected());
    command.setIgnoreExternals(_chkOmitExternals.isSelected());
    return command;
  }
}
