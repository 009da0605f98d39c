/*
 * Shows a diff as a row of filter check boxes above a single-selection list, with a merge or plain
 * list model chosen by the constructor flag. Each check box toggle runs doSetStatus, which passes
 * all five check box states to the model together. setDiff, getDiff and reset go straight to the
 * model, and callers watch the list through the selection listener methods or getSelectedDiff. The
 * toolbar uses a FlowLayout subclass so that the check boxes can wrap when the pane is narrow.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class DiffListPane extends JPanel {
	private JList _list;
	private JCheckBox _chkAdd;
	private JCheckBox _chkDel;
	private JCheckBox _chkChange;
	private JCheckBox _chkMoved;
	private JCheckBox _chkNoChange;
	private BaseHolderDiffListModel _model;


	public DiffListPane(boolean aMerge) {
		super(new BorderLayout());
		if(aMerge) {
			_model = new MergeDiffListModel();
		}
		else {
			_model = new BaseHolderDiffListModel();
		}
		
		// The pane, the list and its scroll pane all inherit the popup menu, so a popup set on
		// this pane also opens over the list.
		setInheritsPopupMenu(true);
		
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 1, 1) {
			// The minimum width is the widest single visible component plus gaps, not the sum of
			// all widths, so the toolbar may shrink until each box sits on its own line; with
			// boxes 60 and 80 wide and hgap 1, the width is 81 plus the insets plus 2.
			public Dimension minimumLayoutSize(Container target) {
				Dimension dim = null;
				synchronized(target.getTreeLock()) {
					int hgap = getHgap();
					int vgap = getVgap();
					boolean useBaseline = getAlignOnBaseline();

					dim = new Dimension(0, 0);
					int nmembers = target.getComponentCount();
					int maxAscent = 0;
					int maxDescent = 0;

					for (int i=0; i < nmembers; i++) {
						Component m = target.getComponent(i);
		    			if (m.isVisible()) {
		    				Dimension d = m.getMinimumSize();
		    				d.width += hgap;
		    				dim.height = Math.max(dim.height, d.height);
		    				dim.width = Math.max(dim.width, d.width);
		    				if (useBaseline) {
		    					int baseline = m.getBaseline(d.width, d.height);
		    					if (baseline >= 0) {
		    						maxAscent = Math.max(maxAscent, baseline);
		    						maxDescent = Math.max(maxDescent,
		    								dim.height - baseline);
									}
	    					}
						}
					}
					if (useBaseline) {
						dim.height = Math.max(maxAscent + maxDescent,
								dim.height);
					}

					Insets insets = target.getInsets();
					dim.width += insets.left + insets.right + hgap * 2;
					dim.height += insets.top + insets.bottom + vgap * 2;
				}
				return dim;
			}
			// Wraps the check boxes onto as many lines as the pane's width requires
			public Dimension preferredLayoutSize(Container target) {
				synchronized (target.getTreeLock()) {
					int hgap = getHgap();
					int vgap = getVgap();
					// FlowLayout has no getWidth, so this calls the enclosing DiffListPane's
					// width, and the wrap limit is the pane's current width.
					int seprWidth = getWidth();
					int tempWidth = 0;
					int tempHeight = 0;
					int totalHeight = 0;
					int lineCount = 1;
					
					for(int i=0, i_n=target.getComponentCount(); i<i_n; i++) {
						Component m = target.getComponent(i);
						Dimension d = m.getPreferredSize();
						
						tempWidth += hgap;
						if(tempWidth + d.width > seprWidth) {
							totalHeight += tempHeight;
							tempHeight = 0;
							tempWidth = 0;
							lineCount++;
						}
						tempHeight = Math.max(tempHeight, d.height);
						tempWidth += d.width;
					}
					// Adds the last line's height and one vgap per line plus one more; the
					// three-box example gives 20 + 20 + 3 = 43.
					totalHeight += tempHeight + (lineCount+1) * vgap;
					return new Dimension(seprWidth, totalHeight);
				}
			}
		};

		JPanel toolbar = new JPanel(layout);
		ActionListener actCheck = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSetStatus();
			}
		};
		
		_chkAdd = new JCheckBox(UI.LABEL_ADD, true);
		_chkAdd.setForeground(DiffConstants.COLOR_ADD);
		_chkAdd.addActionListener(actCheck);

		_chkDel = new JCheckBox(UI.LABEL_DELETE, true);
		_chkDel.setForeground(DiffConstants.COLOR_DELETE);
		_chkDel.addActionListener(actCheck);

		_chkChange = new JCheckBox(UI.LABEL_MODIFIED, true);
		_chkChange.setForeground(DiffConstants.COLOR_CHANGE);
		_chkChange.addActionListener(actCheck);
		
		_chkMoved = new JCheckBox(UI.LABEL_MOVED, false);
		// The moved filter starts selected only in merge mode.
		if(aMerge)
			_chkMoved.setSelected(true);
		
		_chkMoved.setForeground(DiffConstants.COLOR_NO_CHANGE);
		_chkMoved.addActionListener(actCheck);
		
		_chkNoChange = new JCheckBox(UI.LABEL_NOT_MODIFIED);
		_chkNoChange.setForeground(DiffConstants.COLOR_NO_CHANGE);
		_chkNoChange.addActionListener(actCheck);
		
		// Runs before any diff is set, so the model's filter already matches the initial check box
		// states.
		doSetStatus();
		
		toolbar.add(_chkAdd);
		toolbar.add(_chkDel);
		toolbar.add(_chkChange);
		
		// The moved box is shown only in merge mode; otherwise it stays unselected and doSetStatus
		// always passes false for it.
		if(aMerge)
			toolbar.add(_chkMoved);
		
		toolbar.add(_chkNoChange);
		
		_list = new JList(_model);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new BaseObjectDiffRenderer());
		_list.setInheritsPopupMenu(true);
		
		JScrollPane sc = new JScrollPane(_list);
		sc.setInheritsPopupMenu(true);
		
		add(toolbar, BorderLayout.NORTH);
		add(sc, BorderLayout.CENTER);
	}
	
	public JList getList() {
		return _list;
	}

	/**
	 * The argument order is add, delete, change, moved, not changed, and it must match the model's
	 * setStatus parameters.
	 */
	private void doSetStatus() {
		_model.setStatus(_chkAdd.isSelected(),
				_chkDel.isSelected(),
				_chkChange.isSelected(),
				_chkMoved.isSelected(),
				_chkNoChange.isSelected());
	}
	
	public void setDiff(BaseHolderDiff aDiff) {
		_model.setDiff(aDiff);
	}
	
	public BaseHolderDiff getDiff() {
		return _model.getDiff();
	}
	
	public void addListSelectionListener(ListSelectionListener listener) {
        _list.addListSelectionListener(listener);
    }

	public void removeListSelectionListener(ListSelectionListener listener) {
        _list.removeListSelectionListener(listener);
    }
	
	/**
	 * Sets the model to null and then back to the same diff, so the model runs setDiff twice for
	 * the current diff.
	 */
	public void reset() {
		BaseHolderDiff diff = getDiff();
		this.setDiff(null);
		this.setDiff(diff);
	}
	
	/**
	 * JList returns null when nothing is selected, so callers get null then.
	 */
	public BaseObjectDiff getSelectedDiff() {
		return (BaseObjectDiff)_list.getSelectedValue();
	}
	
	protected BaseHolderDiffListModel getListModel() {
		return _model;
	}
}
