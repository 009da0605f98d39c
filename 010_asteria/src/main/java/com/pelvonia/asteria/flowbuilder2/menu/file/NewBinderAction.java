/*
 * Base for actions that create a new binder at the selected tree location, with subclasses
 * supplying doAction. actionPerformed resolves the target folder and its root, refuses read-only
 * roots and connects a disconnected home node first. Enablement is recomputed on tree selection
 * changes, on the adapter's connect and disconnect callbacks, and on application state changes.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeAdapter;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public abstract class NewBinderAction extends AbstractAction implements TreeSelectionListener, ApplicationListener
{
	/**
	 * Holds the root of the current selection; valueChanged hands it each new root so that connect
	 * and disconnect recompute enablement.
	 */
	private HomeNodeAdapter _adapter = new Adapter();

    public void actionPerformed(ActionEvent ev)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        TreePane tree = app.getTreePane();
        
		// If the selection has no folder-like ancestor, the history context becomes the target.
		FlowTreeNode target = getTargetNode(tree.getSelectedNode());
        if (target == null)
			target = app.getHistoryContext();

		if (target == null)
			return;

		RootContext root = TreeUtil.getRootContext(target);

		if (root.isReadOnly())
			return;
			
		if ((root instanceof HomeNode) && !((HomeNode)root).isConnected())
		{
			try
			{
				// A false return from connect, or an IOException, aborts the action before
				// doAction.
				if (!((HomeNode)root).connect())
					return;
			}
			catch (IOException ex)
			{
				MessageDialog.showError(ex);
				return;
			}
		}
        
        doAction(app, root, target);
    }
    
    protected abstract void doAction(DesignerApp app, RootContext root, FlowTreeNode target);
	
	/**
	 * Walks up from the node to the nearest HistoryContext, HomeNode or DirectoryNode; a null
	 * node, or one with no such ancestor, gives null.
	 */
	private FlowTreeNode getTargetNode(FlowTreeNode node)
	{
		for ( ; node != null; node = node.getParent())
		{
			if (node instanceof HistoryContext ||
				node instanceof HomeNode ||
				node instanceof DirectoryNode)
			{
				return node;
			}
		}
		
		return null;
	}

	public void valueChanged(TreeSelectionEvent ev)
	{
		DesignerApp app = (DesignerApp)Application.getInstance();
		TreePane tree = app.getTreePane();
		
        RootContext root = TreeUtil.getRootContext(tree.getSelectedNode());
		
		_adapter.setRootContext(root);
		
		calcEnabled();
	}
	
	private void calcEnabled()
	{
		DesignerApp app = (DesignerApp)Application.getInstance();
		TreePane tree = app.getTreePane();

		RootContext root = TreeUtil.getRootContext(tree.getSelectedNode());
		
		// Disabled while debugging or when the selected root is read-only; a null root leaves the
		// action enabled.
		setEnabled(app.isDebugging() == false && (root == null || !root.isReadOnly()));
	}
	
	private class Adapter extends HomeNodeAdapter
	{
		public void connected(HomeNodeEvent ev)
		{
			calcEnabled();
		}
		
		public void disconnected(HomeNodeEvent ev)
		{
			calcEnabled();
		}
	}

	public void stateChanged(ApplicationEvent ev)
	{
		calcEnabled();
	}
	
	public void switchContext(ApplicationEvent ev)
	{
	}
}
