/*
 * Swing panel that edits FTP trigger settings: a directory field with a browse button, a
 * run-with-subdirectories checkbox, two red warning labels and the project and flow components.
 * setTrigger copies a trigger into the fields, and createTrigger builds a new FTPTrigger from
 * them; an empty directory and "." are treated as the same value. setup places this panel and the
 * common settings into a TriggerTablePane, moves the project components into the common panel and
 * attaches the pane's change listener. cleanup undoes setup and should be given the same pane.
 * setController registers the controller as project list provider and refreshes the warnings.
 */
package com.pelvonia.asteria.tm.trigger.ftp;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.filechooser.AFolderChooser;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.CommonSettingPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTablePane;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * An implementation of AbstractTriggerPanel for FTP trigger.
 */
public class FTPPanel extends AbstractTriggerPanel {
    /**
     * Its width is aligned with the flow label by setup so both label columns line up.
     */
    private JLabel _lblDir;
    private JTextField _txtDir;
    private JButton _btnDir;
    private JCheckBox _chkSubdir;
    private JLabel _lblAvailable;
    private JLabel _lblUsable;
    private ProjectComponentSet _projectSet;  // Component Set for Project Name(optional) and Flow Name

    @Override
    public ProjectComponentSet getMainFlowField() {
        return _projectSet;
    }

    public FTPPanel() {
        // The constructor later casts getLayout back to SpringLayout, so this must stay a
        // SpringLayout.
        super(new SpringLayout());
        setBorder(BorderFactory.createTitledBorder(UI.LABEL_FTP_SETTING));

        SpringLayout layout = (SpringLayout) getLayout();
        {
            // FTP Service Setting
            _lblDir = new JLabel(UI.LABEL_DIR);
            _txtDir = new JTextField(20);
            _chkSubdir = new JCheckBox(UI.LABEL_FTP_RUN_WITH_SUBDIR);
            // Both warnings start hidden; refresh decides their visibility from the controller.
            _lblAvailable = new JLabel(UI.LABEL_FTP_NOT_AVAILABLE);
            _lblAvailable.setForeground(Color.red);
            _lblAvailable.setVisible(false);
            _lblUsable = new JLabel(UI.LABEL_FTP_NOT_USABLE);
            _lblUsable.setForeground(Color.red);
            _lblUsable.setVisible(false);
        }
        {
            // Flow
            _projectSet = new ProjectComponentSet();
        }
        {
            // Directory Selection
            _btnDir = new JButton(UI.LABEL_REFERENCE);
            _btnDir.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The listener only forwards to selectDirectory, which needs the controller's
                    // client.
                    selectDirectory();
                }
            });
        }

        // Add the components to this panel and layout it.
        {
            add(_lblDir);
            add(_txtDir);
            add(_btnDir);
            add(_chkSubdir);
            add(_lblAvailable);
            add(_lblUsable);

            // The rows are chained: each later call passes the previous row's component (_txtDir,
            // _chkSubdir, _lblAvailable) as its reference, using the same 5-pixel values that
            // setup labels margin and gap.
            SpringLayoutUtil.makeLine(layout, this, this, this,
                    new Component[] { _lblDir, _txtDir, _btnDir },
                    5, 5, 5);
            SpringLayoutUtil.makeLine(layout, this, this, _txtDir,
                    new Component[] { _chkSubdir },
                    5, 5, 5);
            SpringLayoutUtil.makeLine(layout, this, this, _chkSubdir,
                    new Component[] { _lblAvailable },
                    5, 5, 5);
            SpringLayoutUtil.makeLine(layout, this, this, _lblAvailable,
                    new Component[] { _lblUsable },
                    5, 5, 5);
        }
    }

    public void setController(TriggerSettingController ctrl) {
        // Setting the same controller again does nothing, so the provider is not re-registered and
        // no extra refresh runs.
        if (getController() != ctrl) {
            super.setController(ctrl);
            _projectSet.setProjectListProvider(ctrl);

            refresh();
        }

    }

    /**
     * Refresh display according to current settings in TriggerSettingController.
     */
    public void refresh() {
        TriggerSettingController ctrl = getController();
        // With no controller both warnings are shown, as if the service were unavailable and the
        // user not allowed.
        _lblAvailable.setVisible(ctrl == null || !ctrl.isFtpServiceAvailable());
        _lblUsable.setVisible(ctrl == null || !ctrl.isFtpUser());
    }

    /**
     * Setup this panel with specified FTP trigger.
     * @param t  FTP trigger, must be an FTP trigger.
     *           If null, settings will be cleared.
     */
    public void setTrigger(Trigger t) {
        if (t == null) {
            _txtDir.setText("");
            _projectSet.setTriggerObject(null);
            _chkSubdir.setSelected(false);
        } else {
            // A trigger of another type fails here with ClassCastException.
            FTPTrigger ft = (FTPTrigger) t;
            String dir = ft.getDir();
            // "." is shown as an empty field, mirroring createTrigger: stored "." shows "", and
            // saving "" stores "." again.
            if (dir == null || dir.equals(".")) {
                dir = "";
            }

            _txtDir.setText(dir);
            _chkSubdir.setSelected(ft.isRunWithSubDirectory());

            // The related object must be a TriggerObject; null clears the project set, as in the
            // null-trigger branch.
            _projectSet.setTriggerObject((TriggerObject) ft.getRelatedObject());
        }
    }

    public Trigger createTrigger() throws TriggerException {
        String dir = _txtDir.getText();
        // An empty field becomes ".", so a new trigger always gets a non-empty directory.
        if (dir == null || dir.length() == 0) {
            dir = ".";
        }
        // The project id combines the controller's user name with the chosen project name, so a
        // controller must be set before this is called.
        TriggerObject to = new TriggerObject(new ProjectId(_ctrl.getUserName(), _projectSet.getProjectName()), _projectSet.getFlowName());
        FTPTrigger ret = new FTPTrigger(dir, to);
        ret.setRunWithSubDirectory(_chkSubdir.isSelected());
        return ret;
    }

    public void setup(TriggerTablePane panel) {
        // Add new components.
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
        // The common panel is shared between trigger types; FTP triggers hide its session lifetime
        // row.
        pnlCommon.setSessionLifetimeVisible(false);
        pnlCommon.adjustLabelWidth(new JLabel[] { _lblDir, _projectSet.getFlowLabel() });
        // The common panel takes the "fix" constraint and this panel "vary".
        panel.add(pnlCommon, "fix");
        panel.add(this, "vary");

        // Put components for ProjectSet into the panel.
        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        // The same component instances are moved into the common panel's project area, and cleanup
        // removes exactly these.
        Component[] components = _projectSet.getComponents();
        for (int i = 0; i < components.length; i++) {
            flowPanel.add(components[i]);
        }
        SpringLayout layout = (SpringLayout) flowPanel.getLayout();
        SpringLayoutUtil.makeLine(
                layout,
                flowPanel,
                flowPanel,
                flowPanel,
                components,
                5,    // margin,
                5,    // gap,
                5);   // margin
        // Ties the flow panel's bottom edge to the last project component, so it sizes to its
        // content; this needs at least one component.
        layout.putConstraint(SpringLayout.SOUTH, flowPanel,
                0, SpringLayout.SOUTH, components[components.length-1]);

        // Listen the modifications.
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        // One shared listener receives edits to the directory text, the checkbox and the flow name
        // text.
        _txtDir.getDocument().addDocumentListener(l);
        _chkSubdir.addItemListener(l);
        _projectSet.getFlowText().getDocument().addDocumentListener(l);
    }

    public void cleanup(TriggerTablePane panel) {
        // Remove components added by #setup.
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
        // Removal mirrors setup step by step, so the pane must be the one passed to setup.
        panel.remove(pnlCommon);
        panel.remove(this);

        // Remove components for ProjectSet
        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        Component[] components = _projectSet.getComponents();
        for (int i = 0; i < components.length; i++) {
            flowPanel.remove(components[i]);
        }

        // Remove listeners.
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        // Removes the same listener instance that setup added, taken again from the pane.
        _txtDir.getDocument().removeDocumentListener(l);
        _chkSubdir.removeItemListener(l);
        _projectSet.getFlowText().getDocument().removeDocumentListener(l);
    }

    /**
     * Opens a folder chooser on the server's files, starting at the typed directory when it exists
     * there and at "" when it does not or the check throws; on approval the chosen path replaces
     * the field text.
     */
    private void selectDirectory() {
        // Open AFolderChooser to select a directory from server.
        FileClient client = new ExternalFileClient(_ctrl.getClient());
        String dir = _txtDir.getText();
        try {
            if (!client.exists(dir)) {
                dir = "";
            }
        } catch (AsteriaClientException ex) {
            dir = "";
        }

        AFolderChooser chooser = new AFolderChooser(client, dir);
        int ret = chooser.showOpenDialog(this);
        // 0 means the selection was approved
        if (ret == 0) {
            _txtDir.setText( chooser.getSelectedFile().toString() );
        }
    }
}
