/*
 * Shows a binder diff in two parts: a header with an icon, a combo box of the diff's children and
 * a scale combo, and below it a tabbed document pane where each tab holds a DualPane for one child
 * diff. setDiff replaces the whole diff: it closes every tab, releases the old diff's binders,
 * pushes the stored ignore flags into the new diff, fills the combo and opens the first child.
 * Choosing a combo entry goes through openDocument, which reuses the open tab for that same child
 * diff object or asks the frame for a new pane. Activating a tab moves the frame's current context
 * and its list and report panes to that tab's child diff. The ignore and sync flags live here, so
 * they carry over to each new diff and each new tab.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.ScaleComboBox;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.asteria.flowdiff.list.PropertyEditableDiffRenderer;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.util.GuiUtil;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DiffWorkspace extends JPanel {
	private DiffFrame _frame;
	private BinderDiff _diff;
	
	private JLabel _lblIcon = new JLabel(IconConstants.getImageIcon("newproject.png"));
	private JLabel _lblNames = new JLabel(UI.FLOW_NAME);
	private JComboBox _cmbNames = new JComboBox();
	private DocumentPane _docPane = new DocumentPane();
	private MyListener _listener = new MyListener();
	private ScaleComboBox _cmbScale = new ScaleComboBox(false);
	
	/**
	 * Comparison options are remembered here so each diff later passed to setDiff gets them; all
	 * of them start as true.
	 */
	private boolean _bIgnoreDesc = true;
	private boolean _bIgnoreLocation = true;
	private boolean _bIgnoreLink = true;
	private boolean _bSyncMapper = true;
	/**
	 * True only while setDiff closes every tab, so the closing check in MyListener lets the last
	 * tab go as well.
	 */
	private boolean _bClosingAll = false;
	
	public DiffWorkspace(DiffFrame frame) {
		super(new BorderLayout());
		_frame = frame;
		
		_lblIcon.setEnabled(false);
		_lblIcon.addMouseListener(new IconListener());		
		
		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		pnlHead.add(_lblIcon);
		pnlHead.add(_lblNames);
		pnlHead.add(_cmbNames);
		
		// Selection and deselection events both lead to doNameChanged, which reads the current
		// selection; openDocument's identity check means a repeat for an already open child only
		// reactivates its tab.
		_cmbNames.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				doNameChanged();
			}
		});
		
		_cmbNames.setRenderer(new PropertyEditableDiffRenderer());
		
		// One scale combo serves both halves: it is pointed at each non-null side of the active
		// pane in turn and replays the event, so both sides get the same scale. With no open tab
		// the event is dropped.
		_cmbScale.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				DualPane pane = getCurrentPane();
				if(pane == null) {
					return;
				}
								
				if(pane.getContent1() != null) {					
					_cmbScale.setFrameContent(pane.getContent1());
					_cmbScale.itemStateChanged(e);
				}
				if(pane.getContent2() != null) {
					_cmbScale.setFrameContent(pane.getContent2());
					_cmbScale.itemStateChanged(e);
				}
			}
		});
		pnlHead.add(_cmbScale);
		
		// Each tab gets its own close button, and the scroll and list buttons of the tab strip are
		// hidden.
		_docPane.setTabbedPaneCustomizer(new DocumentPane.TabbedPaneCustomizer() {
			public void customize(JideTabbedPane tabbedPane) {
				tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
				tabbedPane.setShowCloseButton(true);
				tabbedPane.setShowCloseButtonOnTab(true);
				tabbedPane.setShowTabButtons(false);	
			}
		});

		add(pnlHead, BorderLayout.NORTH);
		add(_docPane);
	}
	
	public ScaleComboBox getScaleComboBox() {
		return _cmbScale;
	}
	
	/**
	 * A null selection, as when the combo has been emptied, opens nothing.
	 */
	private void doNameChanged() {
		BaseHolderDiff hDiff = (BaseHolderDiff)_cmbNames.getSelectedItem();
		if(hDiff == null) {
			return;
		}
		
		openDocument(hDiff);		
	}
	
	/**
	 * Passing the same diff object again does nothing. The tabs are closed first with _bClosingAll
	 * set, then the combo is emptied, then the old diff's binders are released before the new diff
	 * takes their place; passing null leaves an empty workspace with the icon disabled.
	 */
	public void setDiff(BinderDiff diff) {
		if(_diff != diff) {
			_bClosingAll = true;
			_docPane.closeAll();
			_bClosingAll = false;
			
			_cmbNames.removeAllItems();
			
			if(_diff != null) {
				if(_diff.getBinder1() != null) {
					_diff.getBinder1().release();
				}
				
				if(_diff.getBinder2() != null) {
					_diff.getBinder2().release();
				}
			}
			
			_diff = diff;
			
			if(_diff != null) {
				_lblIcon.setEnabled(true);
				_lblIcon.setIcon(diff.getIcon());
				_lblNames.setText(diff.getChildLabel());

				// The stored flags are applied before any child pane is opened, so the first tab
				// already reflects them.
				_diff.setIgnoreDescription(_bIgnoreDesc);
				_diff.setIgnoreLink(_bIgnoreLink);
				_diff.setIgnoreLocation(_bIgnoreLocation);

				List<BaseHolderDiff> list = _diff.getChildList();
				for(int i=0 ; i<list.size() ; i++) {
					_cmbNames.addItem(list.get(i));
				}
				
				// The old preferred size is cleared first so adjustPreferredSize works it out
				// again from the new items.
				_cmbNames.setPreferredSize(null);
				GuiUtil.adjustPreferredSize(_cmbNames, 40);
				
				// Only the first child opens on its own; an empty child list leaves the pane
				// without tabs.
				if(_diff.getChildList().size() > 0) {
					openDocument((BaseHolderDiff)_diff.getChildList().get(0));
				}
			} else {
				_lblIcon.setEnabled(false);
			}
		}
	}
	
	public BinderDiff getDiff() {
		return _diff;
	}
	
	/**
	 * Tabs are matched by identity of the child diff, not by name, so two children with equal
	 * names still get separate tabs.
	 */
	public void openDocument(BaseHolderDiff hDiff) {
		for(int i=0 ; i<_docPane.getDocumentCount() ; i++) {
			String name = _docPane.getDocumentNameAt(i);
			
			DualPaneComponent c = (DualPaneComponent)_docPane.getDocument(name);
			if(c.getBaseHolderDiff() == hDiff) {
				_docPane.setActiveDocument(name);
				return;
			}
		}
		
		DualPane pane = _frame.createDualPane(hDiff);
		DualPaneComponent c = new DualPaneComponent(pane);
		
		pane.setVisible(false); // To hide animation
		c.addDocumentComponentListener(_listener);
		_docPane.openDocument(c);
		
		pane.setDividerLocation(0.5);	// To divide half and half
		pane.setVisible(true);
		
		// setup runs once the pane is shown and active; for a mapping diff it creates the two
		// synchronizers, so setSyncMapper must come after it to reach them.
		_docPane.setActiveDocument(c.getName());
		pane.setup();
		pane.setSyncMapper(_bSyncMapper);
	}
	
	public boolean isIgnoreDescription() {
		return _bIgnoreDesc;
	}
	
	public boolean isIgnoreLocation() {
		return _bIgnoreLocation;
	}
	
	public boolean isIgnoreLink() {
		return _bIgnoreLink;
	}
	
	public boolean isSyncMapper() {
		return _bSyncMapper;
	}
	
	public void setIgnoreDescription(boolean ignore) {
		_bIgnoreDesc = ignore;
		if(_diff != null) {
			_diff.setIgnoreDescription(ignore);
		}
	}
	
	public void setIgnoreLocation(boolean ignore) {
		_bIgnoreLocation = ignore;
		if(_diff != null) {
			_diff.setIgnoreLocation(ignore);
		}
	}
	
	public void setIgnoreLink(boolean ignore) {
		_bIgnoreLink = ignore;
		if(_diff != null) {
			_diff.setIgnoreLink(ignore);
		}
	}
	
	/**
	 * Applies to every open tab and is remembered for tabs opened later by openDocument.
	 */
	public void setSyncMapper(boolean sync) {
		_bSyncMapper = sync;
		for(int i=0 ; i<_docPane.getDocumentCount() ; i++) {
			String name = _docPane.getDocumentNameAt(i);
			DualPaneComponent c = (DualPaneComponent)_docPane.getDocument(name);
			
			c.getDualPane().setSyncMapper(_bSyncMapper);
		}
	}
	
	/**
	 * Returns null when no tab is open; the cast relies on every document wrapping a DualPane, as
	 * openDocument ensures.
	 */
	public DualPane getCurrentPane() {
		DocumentComponent c = _docPane.getActiveDocument();
		return c == null ? null : (DualPane)c.getComponent();
	}
	
	private class MyListener extends DocumentComponentAdapter {
		/**
		 * The frame's current context follows the pane's marked side and stays as it was when
		 * neither side is marked; the list and report panes then show this tab's child diff.
		 */
		public void documentComponentActivated(DocumentComponentEvent e) {
			DualPaneComponent c = (DualPaneComponent)e.getDocumentComponent();
			DualPane pane = c.getDualPane();
			
			Context context = pane.getActiveContext();
			if(context != null) {
				_frame.setCurrentContext(context);
			}
			_frame.getListPane().setDiff(pane.getBaseHolderDiff());
			_frame.getReportPane().setDiff(pane.getBaseHolderDiff());
		}
		
	    public void documentComponentClosed(DocumentComponentEvent e) {
	    	DualPaneComponent c = (DualPaneComponent)e.getDocumentComponent();
			// openDocument attaches this listener to each new tab, and it is removed again here
			// once that tab is closed.
			c.removeDocumentComponentListener(this);
	    }

	    public void documentComponentClosing(DocumentComponentEvent e) {
	    	DualPaneComponent c = (DualPaneComponent)e.getDocumentComponent();
	        // Closing is allowed only while more than one tab is open, unless setDiff closes them all.
	        c.setAllowClosing(_bClosingAll || _docPane.getDocumentCount() > 1);
	    }
	}
	
	/**
	 * Shows a hand cursor over the icon only while a diff is loaded.
	 */
	private class IconListener extends MouseAdapter {
		public void mouseEntered(MouseEvent e) {
			if(_diff != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		
		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		/**
		 * Toggles the frame between the two binders: when binder 1's context is current it
		 * switches to binder 2's, and from any other context, including binder 2's, it switches to
		 * binder 1's; the report pane then shows the whole binder diff.
		 */
		public void mouseClicked(MouseEvent e) {
			if(_diff == null) {
				return;
			}
			
			Context c = _frame.getCurrentContext();
			if(c == _diff.getBinder1().getBinderContext()) {
				c = _diff.getBinder2().getBinderContext();
			} else {
				c = _diff.getBinder1().getBinderContext();
			}
			_frame.setCurrentContext(c);
			_frame.getReportPane().setDiff(_diff);
		}
	}
}
