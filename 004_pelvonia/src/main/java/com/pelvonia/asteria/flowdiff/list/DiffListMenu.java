/*
 * Context menu for the diff list pane. In merge mode it holds one action whose label and behaviour
 * are recomputed each time the menu is about to open. For a flow that exists on one side only, the
 * action adds or deletes that flow in the merged project; otherwise it switches the selected
 * component's section to the other side's version. Outside merge mode no action is added, and the
 * menu gets only the docking customisation.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.core.TriplePane;
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.MergeDiff;
import com.pelvonia.asteria.flowdiff.merge.ComponentMergeDiffInfo;
import com.pelvonia.gui.jide.DockingMenuCustomizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DiffListMenu extends JPopupMenu implements PopupMenuListener
{
	private static final long serialVersionUID = -7591318034820597526L;
	private DiffFrame _frame;
	/**
	 * Stays null outside merge mode; popupMenuWillBecomeVisible checks this before refreshing.
	 */
	private MergeComponentAction _mergeComponentAction = null;
	
	public DiffListMenu(DiffFrame frame)
	{
		super();
		_frame = frame;
		if(_frame.isMerge())
		{
			_mergeComponentAction = new MergeComponentAction();
			add(_mergeComponentAction);
			addSeparator();
		}
		DockingMenuCustomizer.customize(this, _frame.getListPane());
		addPopupMenuListener(this);
		
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		if(_mergeComponentAction != null)
			_mergeComponentAction.setEnabled(_mergeComponentAction.updateActionType());
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e)
	{}

	private class MergeComponentAction extends AbstractAction
	{
		private static final long serialVersionUID = 8155422679733932146L;
		private static final int MERGE_ACTION_NONE = 0;
		private static final int MERGE_ACTION_LEFT_SECTION = 1;
		private static final int MERGE_ACTION_RIGHT_SECTION = 2;
		private static final int MERGE_ACTION_ADD_FLOW = 3;
		private static final int MERGE_ACTION_DELETE_FLOW = 4;
		/**
		 * Set by updateActionType when the menu opens and read by actionPerformed on click.
		 */
		private int _mergeAction;
		
		private MergeComponentAction()
		{
			putValue(Action.NAME, UI.LABEL_DIFF_NO_ACTION);
			setEnabled(false);
		}

		/**
		 * Returns whether the action should be enabled. The checks run in order: no flow diff,
		 * then a flow present on one side only (add when no merged flow exists yet, delete
		 * otherwise), then the selected component's section status. The choice toggles: when the
		 * left version is in use the action offers the right one, and otherwise the left.
		 */
		private boolean updateActionType()
		{
			MergeDiffListModel model = (MergeDiffListModel)_frame.getListPane().getListModel();
			FlowMergeDiff flowDiff = (FlowMergeDiff)model.getDiff();
			if(flowDiff == null)
			{
				putValue(Action.NAME, UI.LABEL_DIFF_NO_ACTION);
				_mergeAction = MERGE_ACTION_NONE;
				return false;
			}
			if(flowDiff.isAdded() || flowDiff.isDeleted())
			{
				if(flowDiff.getMergeFlow() == null)
				{
					putValue(Action.NAME, UI.LABEL_DIFF_ADD_FLOW);
					_mergeAction = MERGE_ACTION_ADD_FLOW;
				}
				else
				{
					putValue(Action.NAME, UI.LABEL_DIFF_DELETE_FLOW);
					_mergeAction = MERGE_ACTION_DELETE_FLOW;
				}
				return true;
			}

			ComponentMergeDiff diff = (ComponentMergeDiff)_frame.getListPane().getSelectedDiff();
			ComponentMergeDiffInfo.DiffSection.Status sectionStatus = model.getSectionStatus(diff);
			boolean moved = model.isSectionMoved(diff);
			// There is no action for a component without a section status or for one that is
			// unmodified and not moved; a moved section stays actionable even when unmodified.
			if(sectionStatus == null || (!moved && sectionStatus == ComponentMergeDiffInfo.DiffSection.Status.unmodified))
			{
				putValue(Action.NAME, UI.LABEL_DIFF_NO_ACTION);
				_mergeAction = MERGE_ACTION_NONE;
				return false;
			}
			
			if(model.isLeftVersionUsed(diff))
			{
				putValue(Action.NAME, UI.LABEL_DIFF_USE_RIGHT_VERSION);
				_mergeAction = MERGE_ACTION_RIGHT_SECTION;
			}
			else
			{
				putValue(Action.NAME, UI.LABEL_DIFF_USE_LEFT_VERSION);
				_mergeAction = MERGE_ACTION_LEFT_SECTION;
			}
			return true;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			TriplePane pane = (TriplePane)_frame.getWorkspace().getCurrentPane();
			switch(_mergeAction)
			{
			case MERGE_ACTION_ADD_FLOW:
			case MERGE_ACTION_DELETE_FLOW:
				MergeDiff projectDiff = (MergeDiff)_frame.getWorkspace().getDiff();
				FlowMergeDiff flowDiff = (FlowMergeDiff)_frame.getListPane().getDiff();
				if(_mergeAction == MERGE_ACTION_ADD_FLOW)
					projectDiff.mergeFlow(flowDiff);
				else
					projectDiff.deleteMergedFlow(flowDiff);
				
				// After a flow is added or removed, the merged view is refreshed, its divider is
				// reset and the merge panel is marked modified.
				pane.updateContentMerged();
				pane.setCorrectDividerLocation();
				pane.setMergePanelModifiedStatus(true);
				
				break;
				
			case MERGE_ACTION_LEFT_SECTION:
			case MERGE_ACTION_RIGHT_SECTION:
				// The selection and its status are read again on click, and the enabling test is
				// repeated before anything is applied.
				ComponentMergeDiff diff = (ComponentMergeDiff)_frame.getListPane().getSelectedDiff();
				MergeDiffListModel model = (MergeDiffListModel)_frame.getListPane().getListModel();
				ComponentMergeDiffInfo.DiffSection.Status sectionStatus = model.getSectionStatus(diff);
				boolean moved = model.isSectionMoved(diff);
				if(sectionStatus != null && (moved || sectionStatus != ComponentMergeDiffInfo.DiffSection.Status.unmodified))
				{
					// The second argument is true for the left section and false for the right.
					pane.applySelection(diff, _mergeAction == MERGE_ACTION_LEFT_SECTION);
					// 머지 패널을 modified 상태로 표시합니다.
					pane.setMergePanelModifiedStatus(true);
				}
				break;
				
			case MERGE_ACTION_NONE:
			default:
				break;
			}
		}
	}
}
