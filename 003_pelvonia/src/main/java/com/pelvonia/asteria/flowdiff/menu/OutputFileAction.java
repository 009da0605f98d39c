/*
 * Writes the current workspace diff into a folder the user picks, then opens the index.html found
 * there. The action starts disabled. When fired, actionPerformed first checks that a modified diff
 * exists. It then asks for the target folder, creates it, and confirms before overwriting an
 * existing index.html. Finally it runs a SpecBuilder on a background SwingWorker while a
 * ProgressDialog, registered as the builder's progress listener, shows its progress.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.SpecBuilder;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOption;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.gui.progress.ProgressDialog;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.SwingWorker;
import com.jidesoft.swing.FolderChooser;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class OutputFileAction extends AbstractAction
{
    private DiffFrame _frame;

    public OutputFileAction(DiffFrame frame)
    {
        _frame = frame;

        // Starts disabled and nothing in this class enables it, so the owner has to call
        // setEnabled(true) once a diff can be output.
        setEnabled(false);
    }

    // ActionListener
    public void actionPerformed(ActionEvent e)
    {
        BinderDiff diff = _frame.getWorkspace().getDiff();
        if (diff == null)
        {
            return;
        }

        if (!diff.isModified())
        {
            // 出力データがありません
            MessageDialog.showError(3004);
            return;
        }

        // A relative path, so the chooser opens on a data folder resolved against the process
        // working directory.
        File defaultDir = new File("data");
        FolderChooser chooser = new FolderChooser(defaultDir);
        chooser.setDialogTitle(UI.LABEL_OUTPUT_FILE);
        chooser.setSelectedFile(defaultDir);
        if (chooser.showSaveDialog(_frame) != FolderChooser.APPROVE_OPTION)
        {
            return;
        }

        File dir = chooser.getSelectedFile();
        // mkdirs can fail without throwing, so the check below repeats the existence test and also
        // rejects a plain file of that name.
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        if (!dir.exists() || !dir.isDirectory())
        {
            // dirが存在しないか、有効ではありません
            MessageDialog.showError(2288, dir.toString());
            return;
        }

        File indexPage = new File(dir, "index.html");
        if (indexPage.exists())
        {
            // Only answer 0 continues; any other answer returns and leaves the existing page
            // untouched.
            int n = MessageDialog.showConfirm(1001, "index.html", 0);
            if (n != 0)
            {
                return;
            }
        }

        final SpecOption option = new SpecOption(false, false, false, false);
        final SpecBuilder builder = new SpecBuilder(dir, option);
        ProgressDialog dlg = new ProgressDialog(_frame, UI.LABEL_OUTPUT_FILE);
        try
        {
            // 進捗状況の反映
            builder.addProgressListener(dlg);

            // The listener is attached before the worker starts so that no progress event is lost.
            // construct runs builder.execute with the diff and returns its success flag boxed as a
            // Boolean.
            SwingWorker worker = new SwingWorker()
            {
                public Object construct()
                {
                    return new Boolean(builder.execute(diff));
                }
            };

            worker.start();

            dlg.setVisible(true);

            // The value read here is the Boolean that construct returned, so the page is opened
            // only when the build reported success.
            if (((Boolean) worker.get()).booleanValue())
            {
                // 生成したindex.htmlを開く
                Browser.getInstance().run(indexPage);
            }
        }
        finally
        {
            // Disposed even when the build or the browser launch throws.
            dlg.dispose();
        }
    }
}
