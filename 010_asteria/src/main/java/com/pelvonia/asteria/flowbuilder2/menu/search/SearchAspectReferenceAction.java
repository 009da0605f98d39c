/*
 * Opens a dialog that reviews where a definition is used, for either an aspect node or a project
 * node picked in the tree. The constructor fixes the target node. actionPerformed asks getDialog
 * to build the dialog and shows it, or shows a not-found message when getDialog returns null.
 * getDialog reads the designer's current root context, builds one search source from the node and
 * that context, adds it to the dialog as a pane and initialises the dialog before returning it.
 * Parse and I/O failures while building are reported in an error dialog instead of being thrown
 * on.
 */
package com.pelvonia.asteria.flowbuilder2.menu.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientatedSynchronizer;
import com.pelvonia.asteria.flowbuilder2.aspect.SynchronizeDialog;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 定義参照の確認アクション
 */
public class SearchAspectReferenceAction extends AbstractAction
{
	// 対象の AspectNode または ProjectNode
	private FlowTreeNode node = null;

	/**
	 * SearchAspectReferenceAction コンストラクタです。
	 * @param   anode   AspectNode オブジェクト
	 */
	public SearchAspectReferenceAction(AspectNode anode)
	{
		this.node = anode;
        // 'F' is both the mnemonic key and the suffix shown in the label, giving "<label>(F)";
        // MNEMONIC_KEY takes the char's integer code.
        char mne = 'F'; //findのF
        this.putValue(Action.NAME, UI.DEFINITION_REVIEW + "(" + mne +")");
        this.putValue(Action.MNEMONIC_KEY, new Integer(mne));
	}

	/**
	 * SearchAspectReferenceAction コンストラクタです。
	 * @param   pnd    ProjectNode オブジェクト
	 */
	public SearchAspectReferenceAction(ProjectNode pnd)
	{
		this.node = pnd;
        // The project-node variant sets only the name, so it has no mnemonic and no "(F)" suffix.
        this.putValue(Action.NAME, UI.DEFINITION_REVIEW);
	}

	/**
	 * アクションイベントの処理を行います。
	 *
	 * @param e アクションイベント
	 */
    public void actionPerformed(ActionEvent e)
    {
        SynchronizeDialog dlg = null;
        try
        {
        	dlg = this.getDialog();
        	// Null means there was no current root context, or the node was neither an aspect node
        	// nor a project node.
        	if(dlg==null)
        	{
        		MessageDialog.showMessage(UI.DEFSET_NOT_FOUND_DEFINITION);
        		return;
        	}
        	// The dialog is shown only after getDialog has added its pane and called init.
        	dlg.setVisible(true);
        }
        catch(ParseException ex)
        {
            MessageDialog.showError(ex);
        }
        catch(IOException ex)
        {
            MessageDialog.showError(ex);
        }
    }

    public SynchronizeDialog getDialog() throws IOException, ParseException
    {
		DesignerApp app = (DesignerApp)Application.getInstance();
		RootContext ctx = app.getCurrentRootContext();
		// instanceof is false for null, so this returns null when the designer has no current root
		// context.
		if(!(ctx instanceof RootContext))
			return null;

		SynchronizeDialog dlg = null;
        if(node instanceof AspectNode)
        {
        	AspectNode anode = (AspectNode)node;
			SynchronizeDialog.SearchSource src = SynchronizeDialog.getSource(anode, ctx, null);
			dlg = SynchronizeDialog.getDialog(app.getMainFrame(), UI.DEFINITION_REVIEW, false);
			dlg.addPane(src);
        }
        else if(node instanceof ProjectNode)
        {
        	ProjectNode pnd = (ProjectNode)node;
			SynchronizeDialog.SearchSource src = SynchronizeDialog.getSource(pnd, ctx, null);
			dlg = SynchronizeDialog.getDialog(app.getMainFrame(), UI.DEFINITION_REVIEW, false);
			dlg.addPane(src);

			// For a project with no binder, or one whose binder context is read-only, the dialog's
			// button is disabled.
			if((pnd.getBinder()==null) || pnd.getBinder().getBinderContext().isReadOnly())
				dlg.setButtonEnabled(false);
        }

		// dlg stays null when the node is neither type; init is then skipped and null is returned.
		if(dlg!=null)
			dlg.init(false);

		return(dlg);
    }

    private String[] getReferenceId(ProjectNode node, RootContext ctx) throws IOException, ParseException
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        String[] formatid = null;
    	if(node.isOpened())
    	{
    		Project project = node.getProject();
            formatid = AspectOrientatedSynchronizer.getReferenceId(project);//ReferenceIDを取得する
    	}else{
    		ProjectManager pm = ctx.getProjectManager();
            Project project = null;
            try
            {
                String filename = pm.getProjectFilePath(node.getProjectName());
                project = pm.loadProject(filename);
                pm.addProject(project);

        		formatid = AspectOrientatedSynchronizer.getReferenceId(project);//ReferenceIDを取得する
            }
            finally
            {
                if(project != null){
                    pm.removeProject(project);
                    project.release();

                }
            }
    	}

        return formatid;

    }

}
