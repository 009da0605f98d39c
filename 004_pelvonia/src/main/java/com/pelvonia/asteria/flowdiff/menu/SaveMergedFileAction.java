/*
 * Saves the merged project held by the frame's workspace. It assumes the workspace is in merge
 * mode, so its diff is a MergeDiff and its current pane is a TriplePane. A null diff does nothing,
 * and an IOException is shown as an error message.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.core.TriplePane;
import com.pelvonia.asteria.flowdiff.diff.MergeDiff;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public class SaveMergedFileAction extends AbstractAction {
    
	private static final long serialVersionUID = -3004294405131692467L;
	private DiffFrame _frame;
    
    public SaveMergedFileAction(DiffFrame frame) {
        _frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        MergeDiff diff = (MergeDiff)_frame.getWorkspace().getDiff();        
        if (diff != null) {
            try {
                // The merge panel is marked unmodified only when the save ends without an
                // IOException, because that call comes after the save in the same try block.
                diff.saveMergedProject();
                ((TriplePane)_frame.getWorkspace().getCurrentPane()).setMergePanelModifiedStatus(false);
            }
            catch (IOException e1) {
                MessageDialog.showError(e1.getMessage());
            }           
        }
    }
}
