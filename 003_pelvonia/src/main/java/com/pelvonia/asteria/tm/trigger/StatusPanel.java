/*
 * Read-only panel that shows a trigger's state, execution count and last execution time on one
 * SpringLayout line; setTrigger fills the three fields or blanks them.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class StatusPanel extends JPanel {
    private JTextField _txtExecCount;
    private JTextField _txtLastExec;
    private JTextField _txtStatus;

    public StatusPanel() {
        super(new SpringLayout());
        setBorder(new TitledBorder(UI.LABEL_STATUS));
        SpringLayout layout = (SpringLayout)getLayout();

        JLabel lblExecCount = new JLabel(UI.LABEL_EXEC_COUNT);
        JLabel lblLastExec = new JLabel(UI.LABEL_LAST_EXEC);
        JLabel lblStatus = new JLabel(UI.LABEL_STATUS);
        _txtExecCount = new JTextField(4);
        _txtExecCount.setEditable(false);
        _txtLastExec = new JTextField(20);
        _txtLastExec.setEditable(false);
        _txtStatus = new JTextField(6);
        _txtStatus.setEditable(false);
        
        // Status comes first on screen, even though the count and time labels are created first.
        add(lblStatus);
        add(_txtStatus);
        add(lblExecCount);
        add(_txtExecCount);
        add(lblLastExec);
        add(_txtLastExec);

        // Places the six labels and fields in one line through SpringLayoutUtil; the SOUTH
        // constraint ends the panel 5 pixels below the status field, which gives the panel its
        // height.
        SpringLayoutUtil.makeLine(layout, this, this, this,
                                  new Component[] {
                                      lblStatus, _txtStatus, lblExecCount, _txtExecCount, lblLastExec, _txtLastExec
                                  },
                                  5, 5, 5);
        layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, _txtStatus);
    }
    
    /**
     * A null trigger clears all three fields. Otherwise the status shows the resume label when the
     * trigger is enabled and the pause label when it is not, and the last run time is formatted by
     * TriggerType.formatDate.
     */
    public void setTrigger(Trigger t) {
        if (t != null) {
            _txtStatus.setText(t.isEnabled()? UI.SHORTNAME_RESUME_TRIGGER : UI.SHORTNAME_PAUSE_TRIGGER);
            _txtExecCount.setText(Long.toString(t.getExecuteCount()));
            _txtLastExec.setText(TriggerType.formatDate(t.getLastExecuted()));
        }
        else {
            _txtStatus.setText("");
            _txtExecCount.setText("");
            _txtLastExec.setText("");
        }
    }
}
