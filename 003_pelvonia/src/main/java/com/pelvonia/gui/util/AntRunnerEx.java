/*
 * Runs an Ant build file through the bin\ant.bat launcher under ANT_HOME and captures the
 * process's standard output and error as strings. It can also show both streams in a modal result
 * dialog. The getters and showResultDialog read the fields that run() fills, so call run() first.
 * Each run clears the fields before starting. The dialog is built, shown modally, and disposed in
 * a finally block once it is hidden.
 */
package com.pelvonia.gui.util;

import com.pelvonia.asteria.util.io.ExeCall;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AntRunnerEx {

    private File _buildFile;
    /**
     * Stays null when the process produced no output bytes, not an empty string. The same holds
     * for _err.
     */
    private String _out = null;
    private String _err = null;
    
    public AntRunnerEx(File buildFile) {
        _buildFile = buildFile;
    }
    
    public File getBuildFile() {
        return _buildFile;
    }
    
    public boolean run() throws IOException {
        return run(null);
    }
    
    /**
     * Returns false only when ANT_HOME is unset. Otherwise it returns true once the process call
     * comes back, whatever the build's result, so callers must inspect getOutput and getError to
     * judge success.
     */
    public boolean run(String target) throws IOException {
        _out = null;
        _err = null;
        String antHome = System.getenv("ANT_HOME");
        if (antHome == null) {
            return false;
        }
        // Converts to the platform separator and ensures a trailing one. On Windows, C:/ant
        // becomes C:\ant\ before bin\ant.bat is appended.
        antHome = antHome.replace('/', File.separatorChar);
        if (!antHome.endsWith(File.separator)) {
            antHome = antHome + File.separator;
        }
        ExeCall exe = new ExeCall(antHome + "bin\\ant.bat");
        // The working directory is the build file's folder, so the -f argument below can be the
        // bare file name.
        exe.setDirectory(_buildFile.getParentFile().getCanonicalPath());
        // build.xml is Ant's default file name, so -f is passed only for other names. Passing a
        // null target leaves Ant to choose its default target.
        if (!_buildFile.getName().equals("build.xml")) {
            exe.addArgument("-f");
            exe.addArgument(_buildFile.getName());
        }
        if (target != null) {
            exe.addArgument(target);
        }
        exe.run();

        if (exe.getOutput() != null && exe.getOutput().length > 0) {
            _out = new String(exe.getOutput());
        }
        if (exe.getError() != null && exe.getError().length > 0) {
            _err = new String(exe.getError());
        }
        
        return true;
    }

    public String getOutput() {
        return _out;
    }
    
    public String getError() {
        return _err;
    }
    
    public void showResultDialog(Frame parent) {
        ResultDialog dlg = new ResultDialog(parent, _buildFile.getAbsolutePath(), _out, _err);
        try {
            dlg.setVisible(true);
        }finally {
            dlg.dispose();
        }
    }

    public void showResultDialog(Dialog parent) {
        ResultDialog dlg = new ResultDialog(parent, _buildFile.getAbsolutePath(), _out, _err);
        try {
            dlg.setVisible(true);
        }finally {
            dlg.dispose();
        }
    }
    
    private static class ResultDialog extends JDialog {
        public ResultDialog(Frame parent, String buildFile, String out, String err) {
            super(parent, "ANT - " + buildFile, true);
            init(out, err);
        }
        
        public ResultDialog(Dialog parent, String buildFile, String out, String err) {
            super(parent, "ANT - " + buildFile, true);
            init(out, err);
        }
        
        /**
         * HIDE_ON_CLOSE makes closing return control from the modal setVisible call in
         * showResultDialog, which then disposes the dialog.
         */
        private void init(String out, String err) {
            setDefaultCloseOperation(HIDE_ON_CLOSE);

            // A non-empty error text is appended after a blank line. For example, out "BUILD OK"
            // and err "warn" display as "BUILD OK", an empty line, then "warn".
            if (err != null && err.length() > 0) {
                out = out + "\r\n\r\n" + err;
            }
            JTextArea text = new JTextArea(40, 80);
            text.setText(out);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            getContentPane().add(new JScrollPane(text));
            
            JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton btnClose = new JButton();
            btnClose.setAction(new AbstractAction(ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource").getString("Common.CLOSE")) {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            pnlFoot.add(btnClose);
            getContentPane().add(pnlFoot, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(btnClose);
            // Escape runs the same close action as the button, hiding the dialog. Enter does the
            // same through the default button.
            DialogCloser.setCancelButton(this, btnClose);

            pack();
            setLocationRelativeTo(getParent());
        }
    }
}
