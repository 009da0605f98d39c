/*
 * A tree that loads the users of a flow lazily. Expanding a holder that still needs a search runs
 * UseFlowUtil.searchFlow for that holder's project and flow in the application's current root
 * context, and the results are added under the holder.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class UseFlowTreeEx extends JTreeEx {
	/**
	 * Holder from the latest expansion. addResult attaches results to it, so addResult must follow
	 * a treeWillExpand call that set it.
	 */
	private UseFlowTreeModelViewTree.FlowHolder _flowHolder;
	private String _projectName;
	private String _flowName;
	private DesignerApp _app;

	public UseFlowTreeEx(DesignerApp app, TreeModel model) {
		super(model);
		
		_app = app;
	}
	
	/**
	 * Holders show their own tooltip; anywhere else the tree's component name is returned.
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		
		Object o = null;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (Objects.nonNull(path)) {
			o = path.getLastPathComponent();
			if (o instanceof UseFlowTreeModelViewTree.FlowHolder) {
				return ((UseFlowTreeModelViewTree.FlowHolder) o).getTooltip();
			}
		}
		
		return super.getName();
	}
	
	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		
		TreePath path = event.getPath();
		Object pathComponent = path.getLastPathComponent();
		if (pathComponent == null) {
			return;
		}
		
		if (pathComponent instanceof UseFlowTreeModelViewTree.FlowHolder) {
			_flowHolder = (UseFlowTreeModelViewTree.FlowHolder) pathComponent;
		
		
			// When this search runs, expandPath in addResult performs the expansion and the
			// superclass handler is not called. A holder whose search result is null falls through
			// to the normal handling.
			if (_flowHolder.isNeedNextSearch()) {
			
				UseFlowSearchResult result = _flowHolder.getSearchResult();
				if (Objects.nonNull(result)) {
					_projectName = result.getProjectName();
					_flowName = result.getFlowName();
					
					List<UseFlowSearchResult> searchResult = UseFlowUtil.searchFlow(_app.getCurrentRootContext(), 
																				_projectName, _flowName, 1);
					addResult(searchResult, path);
					return;
				}
			}
		}
		
		super.treeWillExpand(event);
	}
	
	public void addResult(List<UseFlowSearchResult> searchResults, TreePath path) {
		UseFlowTreeModelViewTree model = (UseFlowTreeModelViewTree) getModel();
		model.addResults(_flowHolder, searchResults);
		this.expandPath(path);
	}

}
