/*
 * Loads a local .xfp or .xmp file as a project or function library into the history context.
 * actionPerformed gets a file from selectLoadFile and passes it to doAction, which can also be
 * called directly with a file. doAction closes an already open copy after confirmation, parses by
 * file type, registers the result with the matching manager and makes one of its contexts current.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class LoadLocalFileAction extends AbstractAction
{
    public LoadLocalFileAction()
    {
        int mnemonicKey = KeyEvent.VK_O;
        
        putValue(Action.NAME, UI.POPUPMENU_LOAD_LOCAL_FILE + "(" + ((char)mnemonicKey) + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        File f = selectLoadFile();
        if (f != null)
            doAction(f);
    }
    
    public void doAction(File f)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        HistoryContext context = app.getHistoryContext();
        
        // Without a history context there is nowhere to register the loaded binder, so nothing
        // happens.
        if (context == null)
            return;
        
        FileNode fn = context.getFileNode(f);
        // If this file is already open, the user must confirm; the open node is closed before the
        // file is parsed again, and declining leaves it open and loads nothing.
        if (fn != null && fn.isOpened())
        {
            String msg = BuilderInfo.getInstance().getFormatString(
                1008, f);
            
            if (MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;
            
            fn.close();
        }
        
        try
        {
            Binder ret = null;

            // Type code 1 is parsed as a Project and code 2 as a FunctionLib; any other code
            // leaves ret null, so the file is silently ignored.
            int fileType = FileManager.getFileType(f.getName(), true);
            if (fileType == 1)
            {
                Project project = new ProjectParser(app).parse(f);
                context.getProjectManager().addProject(project);
                ret = project;
            }
            else if (fileType == 2)
            {
                FunctionLib lib = new FunctionLibParser(app).parse(f);
                context.getFunctionLibManager().addFunctionLib(lib);
                ret = lib;
            }
            
            if (ret != null)
            {
                // This second lookup omits the extra flag; a code of 11 marks the loaded binder's
                // context read-only.
                if (FileManager.getFileType(f.getName()) == 11)
                {
                    ret.getBinderContext().setReadOnly(true);
                }
                
                // Focus goes to the binder's own context when it has no children, otherwise to its
                // first child's context.
                Context newContext = ret.getChildCount() == 0 ?
                    ret.getBinderContext() : ret.getChild(0).getContext();
                    
                app.setCurrentContext(newContext);
            }
        }
		catch (IOException ex) { MessageDialog.showError(ex.getMessage()); }
		catch (ParseException ex) { MessageDialog.showError(ex.getMessage()); }
    }

    public static File selectLoadFile()
    {
        Application app = Application.getInstance();
        JFileChooser chooser = FileChooserUtil.getInstance();

        // The .xfp filter is both added and selected, so the dialog opens filtering on .xfp while
        // .xmp stays selectable.
        FileFilter xfp = new FileFilterImpl(UI.FILE_DESCRIPTION_XFP, ".xfp");

        chooser.addChoosableFileFilter(xfp);
        chooser.addChoosableFileFilter(new FileFilterImpl(UI.FILE_DESCRIPTION_XMP, ".xmp"));
        chooser.setFileFilter(xfp);

        int result = chooser.showOpenDialog(app.getMainFrame());

		// The chooser's directory is stored even after a cancel, so the next dialog opens where
		// the user last browsed.
		FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());

        // Any result other than approve returns null, which actionPerformed treats as no file
        // chosen.
        if (result != JFileChooser.APPROVE_OPTION)
        	return null;

        return chooser.getSelectedFile();
    }
}
