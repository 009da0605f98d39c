/*
 * Popup menu for the report list. It offers one action that opens the selected difference's old
 * and new values in an external text diff tool, followed by docking menu items. Each time the menu
 * is about to show, calcEnabled decides whether the action is available, and a double click runs
 * the same action directly. The action writes both values into numbered files in the frame's work
 * directory and passes them to the DiffCommand found for "temp.txt".
 */
package com.pelvonia.asteria.flowdiff.report;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.jide.DockingMenuCustomizer;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ReportPaneMenu extends JPopupMenu implements PopupMenuListener,
    MouseListener {
    /**
     * Raised before each work file is named, so every comparison gets new file names and its two
     * files never share a name.
     */
    private int _filenameIndex = 0;
    private DiffFrame _frame;
    private LocalDiffAction _localDiff = new LocalDiffAction();   

    public ReportPaneMenu(DiffFrame frame) {
        _frame = frame;
        add(_localDiff);
        addSeparator();
        DockingMenuCustomizer.customize(this, frame.getReportPane());
        addPopupMenuListener(this);
    }

    
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        _localDiff.setEnabled(calcEnabled());
    }

    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    
    public void popupMenuCanceled(PopupMenuEvent e) {
    }


    /**
     * True only when a diff command exists, the selected row is a Difference, both values are
     * present and each value spans at least two lines.
     */
    private boolean calcEnabled() {
        DiffCommand command = DiffCommand.getDiffCommand("temp.txt");
        if (command == null) {
            return false;
        }
        
        Difference diff = getSelectedDiff();
        if (diff == null) {
            return false;
        }
        if (diff.getOldValue() == null || diff.getNewValue() == null) {
            return false;
        }
        
        String s1 = diff.getOldValue();
        String s2 = diff.getNewValue();
        
        return getLineCount(s1) > 1 && getLineCount(s2) > 1;
    }
  
    
    /**
     * Counts '\n' plus one, so "a\nb" and "a\n" both give 2 and an empty string gives 1; a lone
     * '\r' is not counted.
     */
    private static int getLineCount(String s) {
        int ret = 1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                ret++;
            }
        }
        return ret;
    }
    
    
    private Difference getSelectedDiff() {
        JList list = _frame.getReportPane().getList();
        Object o = list.getSelectedValue();
        if (!(o instanceof Difference)) {
            return null;
        }
        else {
            return (Difference)o;
        }
    }

    
    /**
     * The text after the last dot is replaced, so "flow.xml" with index 3 becomes "flow-3.txt",
     * and a name without a dot is kept whole. The file is deleted when the JVM exits.
     */
    private File getWorkFile(String name, int filenameIndex) {
        int idx = name.lastIndexOf('.');
        if (idx != -1) {
            name = name.substring(0, idx);
        }
        File f = new File(_frame.getWorkDir(), 
                name + "-" + Integer.toString(filenameIndex) + ".txt");
        f.deleteOnExit();
        return f;
    }


    private class LocalDiffAction extends AbstractAction {
        public LocalDiffAction() {
            putValue(NAME, UI.LABEL_TEXT_DIFF);
            setEnabled(false);
        }

        
        public void actionPerformed(ActionEvent e) {
            // Checked again because a double click calls this method without going through the
            // menu's enabled state.
            if (!calcEnabled()) {
                return;
            }
            BinderDiff bd = _frame.getWorkspace().getDiff();
            String name1 = bd.getBinder1().getFileName();
            String name2 = bd.getBinder2().getFileName();
            
            // Both indexes are raised before use, so the first run writes files 1 and 2 and the
            // next writes 3 and 4. Two binders with the same file name still get distinct files.
            int idx = ++_filenameIndex;
            File f1 = getWorkFile(name1, idx);
            File f2 = getWorkFile(name2, ++_filenameIndex);
            
            Difference diff = getSelectedDiff(); // not null
            
            try {
                // getBytes uses the platform default charset. A failure to write or launch is
                // shown in an error dialog and is not passed on.
                FileUtil.writeFile(f1, diff.getOldValue().getBytes());
                FileUtil.writeFile(f2, diff.getNewValue().getBytes());
                DiffCommand.getDiffCommand("temp.txt").execute(f1, f2);
            }
            catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }


    public void mouseClicked(MouseEvent e) {
        // Only a double click acts; the null event passed on is never read by actionPerformed.
        if (e.getClickCount() != 2) {
            return;
        }
        
        _localDiff.actionPerformed(null);
    }

    
    public void mouseEntered(MouseEvent e) {
    }

    
    public void mouseExited(MouseEvent e) {
    }

    
    public void mousePressed(MouseEvent e) {
    }

    
    public void mouseReleased(MouseEvent e) {
    }
}
