/*
 * Panel that pairs a row of four status check boxes with a single-selection list of child diffs
 * backed by BaseHolderDiffListModel. Any check box toggle pushes all four states into the model,
 * which rebuilds the list; setDiff and getDiff pass straight through to the model. The toolbar
 * uses a FlowLayout subclass whose preferred height grows as the pane narrows, so wrapped check
 * boxes stay visible. Popup requests on the list and scroll pane fall through to this panel, whose
 * createPopupMenu supplies the menu.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.gui.jide.DockingMenuCustomizer;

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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class DiffListPane extends JPanel
{
	private JList _list;
	private JCheckBox _chkAdd;
	private JCheckBox _chkDel;
	private JCheckBox _chkChange;
	private JCheckBox _chkNoChange;
	private BaseHolderDiffListModel _model = new BaseHolderDiffListModel();
	
	public DiffListPane()
	{
		super(new BorderLayout());
		
		setInheritsPopupMenu(true);
		
		// The minimum size lets the toolbar shrink to its widest single check box, while the
		// preferred size wraps rows to the pane's current width.
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 1, 1)
        { 
             // Width is the widest visible component plus one hgap, then insets and two more
             // hgaps; height is the tallest component, widened to ascent plus descent when
             // baseline alignment is on, plus insets and two vgaps.
             public Dimension minimumLayoutSize( Container target ) 
             {
                 synchronized( target.getTreeLock() ) 
                 {
                     int hgap = getHgap();
                     int vgap = getVgap();
                     boolean useBaseline = getAlignOnBaseline();
                     Dimension dim = new Dimension( 0, 0 );
                     int nmembers = target.getComponentCount();
                     int maxAscent = 0;
                     int maxDescent = 0;
                     for ( int i = 0; i < nmembers; i++ ) {
                         Component m = target.getComponent( i );
                         if ( m.isVisible() ) {
                             Dimension d = m.getMinimumSize();
                             d.width += hgap;
                             dim.height = Math.max( dim.height, d.height );
                             dim.width = Math.max( dim.width, d.width );
                             if ( useBaseline ) {
                                 int baseline = m.getBaseline( d.width, d.height );
                                 if ( baseline >= 0 ) {
                                     maxAscent = Math.max( maxAscent, baseline );
                                     maxDescent = Math.max( maxDescent, dim.height - baseline );
                                }
                            }
                        }
                    }
                     if ( useBaseline ) dim.height = Math.max( maxAscent + maxDescent, dim.height );
                     Insets insets = target.getInsets();
                     dim.width += insets.left + insets.right + hgap*2; 
                     dim.height += insets.top + insets.bottom+vgap*2;
                     return dim;
                }
            }
             // Simulates row wrapping: with a pane width of 200, hgap 1 and four boxes 80 wide,
             // the third box gives 163+80>200 and starts row two, the fourth fits after it
             // (81+80=161), so height is two row heights plus 3*vgap.
             public Dimension preferredLayoutSize( Container target ) 
             {
                 synchronized( target.getTreeLock() ) 
                 {
                     int hgap = getHgap();
                     int vgap = getVgap();
                     // The width comes from the whole pane rather than the toolbar; before the
                     // pane is laid out this is 0, so every component starts a new row.
                     int seprWidth = DiffListPane.this.getWidth();
                     int tempWidth = 0;
                     int tempHeight = 0;
                     int totalHeight = 0;
                     int lineCount = 1;
                     for ( int i = 0, i_n = target.getComponentCount(); i < i_n; i++ ) 
                     {
                         Component m = target.getComponent( i );
                         Dimension d = m.getPreferredSize();
                         tempWidth += hgap;
                         if ( tempWidth + d.width > seprWidth ) 
                         {
                             totalHeight += tempHeight;
                            tempHeight = 0;
                             tempWidth = 0;
                            lineCount++;
                        }
                         tempHeight = Math.max( tempHeight, d.height );
                         tempWidth += d.width; 
                    }
                     // Adds the last row's height and one vgap per row plus one.
                     totalHeight += tempHeight + (lineCount+1)*vgap;
                    return new Dimension( seprWidth, totalHeight );
                }
            }
        };
        
		JPanel toolbar = new JPanel(layout);

		// A single listener serves all four boxes, since every toggle resends the full set of
		// flags.
		ActionListener actCheck = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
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
		
		// Unlike the other three, the unchanged box starts unchecked, so unchanged items are
		// hidden at first.
		_chkNoChange = new JCheckBox(UI.LABEL_NOT_MODIFIED);
		_chkNoChange.setForeground(DiffConstants.COLOR_NO_CHANGE);
		_chkNoChange.addActionListener(actCheck);
		
		// Must run after all four boxes exist because it reads each one, and it makes the model's
		// flags match the boxes' initial states.
		doSetStatus();
		
		toolbar.add(_chkAdd);	
		toolbar.add(_chkDel);	
		toolbar.add(_chkChange);	
		toolbar.add(_chkNoChange);	
			
		_list = new JList(_model);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only BaseObjectDiff values reach the list, so the cast in getSelectedDiff holds.
		_list.setCellRenderer(new BaseObjectDiffRenderer());
		_list.setInheritsPopupMenu(true);
		
		JScrollPane sc = new JScrollPane(_list);
		sc.setInheritsPopupMenu(true);

		add(toolbar, BorderLayout.NORTH);
		add(sc);
	}

	public JList getList()
	{
		return _list;
	}

	private void doSetStatus()
	{
		_model.setStatus(
				_chkAdd.isSelected(),
				_chkDel.isSelected(),
				_chkChange.isSelected(),
				_chkNoChange.isSelected());
	}
	
	/**
	 * Builds a fresh, empty menu on each call and passes it with this pane to
	 * DockingMenuCustomizer to fill.
	 */
	public JPopupMenu createPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		
		DockingMenuCustomizer.customize(menu, this);
		
		return menu;
	}
	
	public void setDiff(BaseHolderDiff diff)
	{
		_model.setDiff(diff);
	}

	public BaseHolderDiff getDiff()
	{
		return _model.getDiff();
	}
	
	public void addListSelectionListener(ListSelectionListener l)
	{
		_list.addListSelectionListener(l);
	}
	
	public void removeListSelectionListener(ListSelectionListener l)
	{
		_list.removeListSelectionListener(l);
	}
	
	/**
	 * Setting null first defeats the model's same-reference check, forcing the list to be
	 * recomputed from the same diff.
	 */
	public void reset()
	{
		BaseHolderDiff diff = getDiff();
		setDiff(null);
		setDiff(diff);
	}
	
	public BaseObjectDiff getSelectedDiff()
	{
		// Returns null when nothing is selected.
		return (BaseObjectDiff)_list.getSelectedValue();
	}
}
