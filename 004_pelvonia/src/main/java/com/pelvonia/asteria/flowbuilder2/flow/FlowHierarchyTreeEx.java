/*
 * A JTree that loads the flow hierarchy one level at a time. When a FlowHolder node marked as
 * needing a further search is expanded, it searches that flow in a SearchProgressWorker and shows
 * the worker's progress dialog. When the worker finishes, addResult puts the new children and the
 * flow's triggers into the model and expands the node again. Tooltips come from the FlowHolder
 * under the mouse.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.flow.FlowHierarchyTreeModelViewTree.FlowHolder;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FlowHierarchyTreeEx extends JTreeEx
{

	private FlowHierarchySearcher _searcher = null;

	/**
	 * The node, project and flow of the latest lazy expansion; addResult reads these, so it always
	 * works on the most recently expanded node.
	 */
	private FlowHolder _flowHolder;
	private String _projectName;
	private String _flowName;

	/**
	 * コンストラクタ
	 *
	 * @param model TreeModel
	 * @param searcher 次の階層の検索に使う検索実行クラス
	 */
	public FlowHierarchyTreeEx(final TreeModel model, FlowHierarchySearcher searcher)
	{
		super(model);

		_searcher = searcher;
	}
	@Override
	public String getToolTipText(MouseEvent e)
	{

		Object o = null;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (Objects.nonNull(path)) {
			// 選択されたノードを取得
			o = path.getLastPathComponent();
			if (o instanceof FlowHolder) {

				FlowHolder holder = (FlowHolder) o;
				return holder.getTooltip();
			}
		}

		// Falls back to the component's name when the mouse is not over a FlowHolder.
		return this.getName();
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event)
		throws ExpandVetoException
	{
		TreePath path = event.getPath();

		Object o = path.getLastPathComponent();
		if (o == null)
			return;

		// 次の階層の検索が可能なら検索
		if (_searcher != null && (o instanceof FlowHolder)) {
			_flowHolder = (FlowHolder) o;
			if (_flowHolder.isNeedNextSearch()) {
				SearchResult result = _flowHolder.getResult();
				if (result != null) {

					_projectName = result.getProjectName();
					_flowName = result.getFlowName();

					SearchProgressWorker searchWork = new SearchProgressWorker(_searcher, _projectName, _flowName) {
						@Override
						protected void done()
						{
							super.done();

							List<FlowHierarchySearchResult> searchHierarchyResult = getResult();
							if (searchHierarchyResult != null) {

								addResult(searchHierarchyResult, path);

							}
						}
					};
					searchWork.execute();

					searchWork.showDialog();

					// Skipping super stops the normal expansion here; the node is expanded later
					// by addResult once the worker is done.
					return;
				}
			}
		}
		super.treeWillExpand(event);

	}

	public void addResult(List<FlowHierarchySearchResult> searchResults, TreePath path)
	{

		FlowHierarchyTreeModelViewTree model = (FlowHierarchyTreeModelViewTree) this.getModel();
		// The model must be a FlowHierarchyTreeModelViewTree. The triggers are searched here, on
		// the calling thread, and not in the worker.
		model.addResults(_flowHolder, searchResults, _searcher.searchTrigger(_projectName, _flowName));

		this.expandPath(path);

	}

}
