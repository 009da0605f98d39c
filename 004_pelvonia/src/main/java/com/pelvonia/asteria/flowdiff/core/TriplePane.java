/*
 * Adds a third, merged view to a flow diff, nesting a split of side 1 and the merged result on the
 * left and putting side 2 on the right. The merged panel is replaced whenever the merge flow
 * changes. Section selection mirrors the components of one merge section across all three panels,
 * and applySelection pushes one side's choice into the merged panel and then updates the section
 * list. Active-context handling extends the two-way rule to the third panel.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.merge.SectionList;

import java.awt.event.MouseListener;

import javax.swing.JSplitPane;

public class TriplePane extends DualPane {
	private static final long serialVersionUID = -5379334200972425259L;

	/**
	 * Set by the overridden init during the superclass constructor; adding an initializer here
	 * would run afterwards and reset it to null.
	 */
	private SectionList _sectionList;

	public TriplePane(FlowDiff fDiff) {
		super(fDiff);
	}

	/**
	 * Assumes the diff is a FlowMergeDiff. The merged panel's title comes from the merge flow's
	 * own short title plus " (merged)", and it starts marked as modified.
	 */
	@Override
	protected void init(BaseHolderDiff hDiff) {
		FlowMergeDiff flowMergeDiff = (FlowMergeDiff) hDiff;
		setResizeWeight(0.5);

		FrameContent fc1 = null;
		FrameContent fc2 = null;
		FrameContent fcMerged = null;

		if (flowMergeDiff.getBaseHolder1() != null)
			fc1 = flowMergeDiff.getBaseHolder1().getContext().getFrameContent();

		if (flowMergeDiff.getBaseHolder2() != null)
			fc2 = flowMergeDiff.getBaseHolder2().getContext().getFrameContent();

		if (flowMergeDiff.getMergeFlow() != null)
			fcMerged = flowMergeDiff.getMergeFlow().getContext().getFrameContent();

		MyPanel panel1 = new MyPanel(fc1);
		MyPanel panel2 = new MyPanel(fc2);
		MyPanel panelMerged = new MyPanel(fcMerged, String.format("%s (merged)", fcMerged.getShortTitle()));
		panelMerged.setPanelModifiedStatus(true);

		// Only the two compared sides can start active; the merged panel starts inactive.
		if (panel1.hasContent())
			panel1.setActive(true);
		else
			panel2.setActive(true);

		JSplitPane dual = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		dual.setLeftComponent(panel1);
		dual.setRightComponent(panelMerged);
		// An inner split of 0.55 inside an outer split of 0.6666 gives side 1 about 37%, the
		// merged panel about 30% and side 2 about 33% of the width.
		dual.setDividerLocation(0.55f);

		setLeftComponent(dual);
		setRightComponent(panel2);
		setDividerLocation(0.6666f);

		_hDiff = flowMergeDiff;
		_sectionList = flowMergeDiff.getSectionList();
	}

	/**
	 * Skips the merged panel, so getContent1 and getContent2, and everything inherited that uses
	 * them, still mean the two compared sides.
	 */
	@Override
	protected FrameContent getContent(boolean bLeft) {
		MyPanel panel = (MyPanel) (bLeft ? ((JSplitPane) getLeftComponent()).getLeftComponent() : getRightComponent());
		return panel.getContent();
	}

	public FrameContent getContentMerged() {
		return getPanelMerged().getContent();
	}

	/**
	 * Builds a fresh merged panel from the current merge flow and titles it after whichever
	 * compared side has content, left first.
	 */
	public void updateContentMerged() {
		FlowMergeDiff flowMergeDiff = (FlowMergeDiff) _hDiff;

		FrameContent content = null;
		if (flowMergeDiff.getMergeFlow() != null) {
			content = flowMergeDiff.getMergeFlow().getContext().getFrameContent();
		}

		FrameContent nonEmptyContent = getContent1() != null ? getContent1() : getContent2();
		MyPanel panelMergedNew = new MyPanel(content, String.format("%s (merged)", nonEmptyContent.getShortTitle()));
		panelMergedNew.setPanelModifiedStatus(true);

		((JSplitPane) getLeftComponent()).setRightComponent(panelMergedNew);

		// Copies the DiffFrame mouse listeners from that side's drawing panel onto the new merged
		// content's panel, so it reacts to clicks like the compared panels do.
		if (content != null) {
			for (MouseListener listener : nonEmptyContent.getPanel().getMouseListeners()) {
				if (listener instanceof DiffFrame.MyMouseListener) {
					panelMergedNew.getContent().getPanel().addMouseListener(listener);
				}
			}
		}
	}

	public void setMergePanelModifiedStatus(boolean modified) {
		getPanelMerged().setPanelModifiedStatus(modified);
	}

	/**
	 * Added or deleted diffs exist on one side only, so no section is mirrored for them.
	 */
	protected void selectSection(BaseObjectDiff diff) {
		if (_hDiff.isAdded() || _hDiff.isDeleted())
			return;

		Selection selectionPanel1 = getContent(true).getPanel().getSelection();
		Selection selectionPanel2 = getContent(false).getPanel().getSelection();
		Selection selectionPanelMerged = getContentMerged().getPanel().getSelection();

		// All three selections are cleared first, so a null diff just deselects everything.
		selectionPanel1.clear();
		selectionPanel2.clear();
		selectionPanelMerged.clear();

		if (diff != null) {
			// Every component of the section is treated as a ComponentMergeDiff so that its merged
			// counterpart can be selected too.
			for (BaseObjectDiff curDiff : _sectionList.getSectionComponents(diff)) {
				BaseObject object1 = curDiff.getBaseObject1();
				BaseObject object2 = curDiff.getBaseObject2();
				BaseObject objectMerged = ((ComponentMergeDiff) curDiff).getMergeComponent();

				if (object1 != null) {
					selectionPanel1.addObject(object1);
				}
				if (object2 != null) {
					selectionPanel2.addObject(object2);
				}
				if (objectMerged != null) {
					selectionPanelMerged.addObject(objectMerged);
				}
			}
		}
	}

	/**
	 * The side panel and the merged panel go to a GridPanelMergeUtil built over the section list,
	 * and only then is the section list told which side was taken for this diff.
	 */
	public void applySelection(ComponentMergeDiff diff, boolean left) {
		MyPanel targetPanel = left ? getPanel1() : getPanel2();
		MyPanel panelMerged = getPanelMerged();

		GridPanelMergeUtil mergeUtil = new GridPanelMergeUtil(_sectionList);
		mergeUtil.setPanel(targetPanel, panelMerged);
		mergeUtil.applySelection();

		_sectionList.updateSectionDiffs(diff, left);
	}

	/**
	 * Checks side 1, then side 2, then the merged panel, returning the first active one.
	 */
	@Override
	public Context getActiveContext() {
		MyPanel panel1 = getPanel1();
		MyPanel panel2 = getPanel2();
		MyPanel panelMerged = getPanelMerged();

		if (panel1.isActive())
			return panel1.getContent().getBaseHolder().getContext();

		if (panel2.isActive())
			return panel2.getContent().getBaseHolder().getContext();

		if (panelMerged.isActive())
			return panelMerged.getContent().getBaseHolder().getContext();

		return null;
	}

	@Override
	public void setActiveContext(Context context) {
		MyPanel panel1 = getPanel1();
		MyPanel panel2 = getPanel2();
		MyPanel panelMerged = getPanelMerged();

		// At most one panel is left active, and an unknown context changes nothing.
		if (panel1.getContent() != null && panel1.getContent().getBaseHolder().getContext() == context) { // set left panel active
			panel1.setActive(true);
			panel2.setActive(false);
			panelMerged.setActive(false);
		} else if (panel2.getContent() != null && panel2.getContent().getBaseHolder().getContext() == context) { // set right panel active
			panel1.setActive(false);
			panel2.setActive(true);
			panelMerged.setActive(false);
		} else if (panelMerged.getContent() != null && panelMerged.getContent().getBaseHolder().getContext() == context) { // set merged panel active
			panel1.setActive(false);
			panel2.setActive(false);
			panelMerged.setActive(true);
		}
	}

	/**
	 * Resets both the inner and the outer divider to their starting ratios.
	 */
	@Override
	public void setCorrectDividerLocation() {
		((JSplitPane) getLeftComponent()).setDividerLocation(0.55f);
		setDividerLocation(0.6666f);
	}

	private MyPanel getPanel1() {
		return (MyPanel) ((JSplitPane) getLeftComponent()).getLeftComponent();
	}

	private MyPanel getPanel2() {
		return (MyPanel) getRightComponent();
	}

	private MyPanel getPanelMerged() {
		return (MyPanel) ((JSplitPane) getLeftComponent()).getRightComponent();
	}

}
