/*
 * A tabbed property panel whose first tab shows an Inspector table above a split-off description
 * text area. Further tabs are editor components from the edited object's additional properties
 * and, for ExternalVariables targets, a variables view. setPropertyEditable is the central path:
 * it detaches listeners from the old target, tears down the extra tabs, attaches to the new
 * target, rebuilds the tabs, syncs the description text and checkbox, reapplies editability and
 * reselects the earlier tab by title. Typed description text flows back through
 * DescriptionHandler, while the _bUpdateDesc and _bDescLock flags keep programmatic updates and
 * change events from echoing into each other.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionChangeCommand;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesView;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionFactory;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Registered on the edited object for structure changes, and on BaseObject targets and their
 * Description for change events.
 */
class InspectorTab extends JTabbedPane implements PropertyEditableListener, ChangeListener {
	private static final Icon NAVI_UP = IconConstants.getImageIcon("navi_up16.png");
	private static final Icon NAVI_DOWN = IconConstants.getImageIcon("navi_down16.png");

	/**
	 * Pixel position of the description split's divider; -1 means none is known, and showing the
	 * description then places the divider at 70% of the split's height.
	 */
	private int _descDividerLocation = -1;

	/**
	 * Stores the divider position under "Inspector.split"; this can be -1 if it was never set.
	 */
	public void collectProfile(UserProfile profile) {
		profile.set("Inspector.split", _descDividerLocation);
	}

	/**
	 * Only the first setup reads the stored value, so later profile loads don't move a divider the
	 * user has already placed.
	 */
	public void setupProfile(UserProfile profile, boolean bFirst) {
		if (bFirst)
			_descDividerLocation = profile.getInt("Inspector.split", -1);
	}

	/**
	 * Title of the fixed first tab; the tab-removal loop in setPropertyEditable skips tabs with
	 * this title, and requestFocus2 and setSelectedProperty treat index 0 as this tab.
	 */
	private static final String TAB_PROPERTY = UI.LABEL_BASIC;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// components
	private Inspector _inspector;
	/**
	 * Title of the tab that was selected before the target changed, used to reselect a tab with
	 * the same title for the new target.
	 */
	private String _lastSelected = null;
	/**
	 * Set by DescriptionHandler while it writes into the Description, so the resulting change
	 * event doesn't reset the text area under the typing user.
	 */
	private boolean _bDescLock = false;
	private JTextArea _txtDesc = new JTextArea(4, 8);
	private JCheckBox _chkDescVisible = new JCheckBox(UI.LABEL_VISIBLE);

	/**
	 * Expanded description area (header plus text); its parent becomes the JSplitPane built in the
	 * constructor, and several methods cast the parent to JSplitPane.
	 */
	private JPanel _pnlDesc = new JPanel(new BorderLayout()); // JSplitPane
	/**
	 * Collapsed description strip, shown below the split in place of the expanded panel.
	 */
	private JPanel _pnlDesc2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	/////////////////////////////////////////////////////////////////////////////////////////////

	// 텍스트 업데이트를 Description에 반영하지 않기 위해
	private boolean _bUpdateDesc = false;

	// desc visible
	private boolean _bDescVisible = false;

	/**
	 * Chooses which panel a visible description uses: _pnlDesc when true, _pnlDesc2 when false.
	 */
	private boolean _bDescExpand = true;

	public InspectorTab() {
		this(null);
	}

	/**
	 * When inspector is null, a default Inspector over a FlowInspectorTableModel is created.
	 */
	public InspectorTab(Inspector inspector) {
		// Switching tabs commits any cell edit in progress and then moves focus into the newly
		// selected tab.
		this.getModel().addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				stopEditing();
				requestFocus2();
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////////////
		// create inspector
		if (inspector != null) {
			_inspector = inspector;
		} else {
			_inspector = new Inspector(new FlowInspectorTableModel()) {
				// Password-typed values are masked in column 1, FlowProperty values outside column
				// 0 show the FlowPropertyRenderer string, and everything else falls back to the
				// default tooltip.
				protected String getToolTipText(int row, int col, Object value) {
					if (col == 1) {
						FlowInspectorTableModel model = (FlowInspectorTableModel) this.getModel();
						Property prop = model.getProperty(row);
						if (prop != null && prop.getType().equals("password"))
							return "********";
					}
					if (value instanceof FlowProperty && col != 0) {
						FlowProperty prop = (FlowProperty) value;
						return FlowPropertyRenderer.getPropertyString(prop);
					}
					return super.getToolTipText(row, col, value);
				}
			};
		}
		InspectorTableModel model = _inspector.getInspectorTableModel();
		model.setShowCategoryName(true);
		model.setPropertyNameRenderer(new FlowPropertyNameRenderer(model.getPropertyNameRenderer()));
		model.setPropertyGroupRenderer(new FlowPropertyNameRenderer(model.getPropertyGroupRenderer()));

		// With auto-creation off, the JTable doesn't rebuild its columns on model structure
		// changes, so the fixed macro column settings below persist.
		_inspector.setAutoCreateColumnsFromModel(false);
		// Empty traversal key sets stop Tab and Shift+Tab from moving focus out of the table,
		// leaving those keys to the table.
		_inspector.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		_inspector.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		_inspector.setGridColor(UIProfile.TABLE_LINE_COLOR);

		// Column 2 is pinned to exactly the macro icon's width and cannot be resized.
		TableColumn macroCol = _inspector.getColumnModel().getColumn(2);
		macroCol.setPreferredWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
		macroCol.setMaxWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
		macroCol.setMinWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
		macroCol.setResizable(false);

		JScrollPane scInspector = new JScrollPane(_inspector);
		/////////////////////////////////////////////////////////////////////////////////////////////

		/////////////////////////////////////////////////////////////////////////////////////////////
		// create description
		_chkDescVisible.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				PropertyEditable pe = getPropertyEditable();
				if (!(pe instanceof DescriptionHolder))
					return;
				DescriptionHolder dh = (DescriptionHolder)pe;
				Description desc = dh.getDescription();
				if (desc != null) {
					dh.setDescriptionVisible(_chkDescVisible.isSelected());
				}
			}
		});
		// Item events also fire on programmatic setSelected calls, so the panel repaints after a
		// target switch too.
		_chkDescVisible.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				_pnlDesc.repaint();
			}
		});

		JPanel pnlNavi = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlNavi.add(new JLabel(UI.LABEL_DESCRIPTION + " ", NAVI_DOWN, JLabel.CENTER));
		pnlNavi.add(_chkDescVisible);

		_pnlDesc.add(pnlNavi, BorderLayout.NORTH);
		_pnlDesc.add(new JScrollPane(_txtDesc));
		_pnlDesc2.add(new JLabel(UI.LABEL_DESCRIPTION + " ", NAVI_UP, JLabel.CENTER));

		// Only clicks within the first 16 pixels (the arrow icon) count, unless it is a double
		// click. For example, a single click at x=40 is ignored, while a double click there
		// toggles. A click on the collapsed strip expands the description, and a click on the
		// expanded header collapses it.
		MouseAdapter lNavi = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getPoint().x > 16 && e.getClickCount() != 2)
					return; // ignore
				boolean expand = e.getSource() == _pnlDesc2;
				setDescExpand(expand);
			}
		};
		_pnlDesc.addMouseListener(lNavi);
		_pnlDesc2.addMouseListener(lNavi);

		// One handler pushes typed text into the Description, and on focus loss it forgets the
		// cached Description.
		DescriptionHandler dh = new DescriptionHandler();
		_txtDesc.addFocusListener(dh);
		_txtDesc.getDocument().addDocumentListener(dh);
		_txtDesc.setLineWrap(true);
		_txtDesc.setTabSize(4);
		_txtDesc.setWrapStyleWord(true);

		// A resize weight of 1 gives all extra height to the inspector, so the description keeps
		// its height when the window grows.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scInspector, _pnlDesc);
		split.setDividerSize(2);
		split.setResizeWeight(1);
		// Records the divider position on any split property change while the expanded panel is
		// shown, so collapsing and profile saving use the latest value.
		split.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (_pnlDesc.isVisible())
					_descDividerLocation = split.getDividerLocation();
			}
		});
		// _pnlDesc is not hidden until later, so the listener above records 285 in
		// _descDividerLocation here.
		split.setDividerLocation(285);
		/////////////////////////////////////////////////////////////////////////////////////////////

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(split);
		pnlMain.add(_pnlDesc2, BorderLayout.SOUTH);
		add(TAB_PROPERTY, pnlMain);

		// The popup is attached to both the table and its scroll pane, which covers the empty area
		// below the rows. isPopupTrigger is checked on both press and release because platforms
		// differ on which one triggers.
		MouseAdapter popupAdapter = new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					InspectorMenu menu = new InspectorMenu(InspectorTab.this);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		};
		_inspector.addMouseListener(popupAdapter);
		scInspector.addMouseListener(popupAdapter);

		// Both description panels start hidden; setPropertyEditable shows one when the target is a
		// DescriptionHolder.
		_pnlDesc.setVisible(false);
		_pnlDesc2.setVisible(false);

		// Bound on the tab pane and on the inspector, so Ctrl+Tab works wherever focus sits
		// inside.
		initInputMap(this);
		initInputMap(_inspector);
	}

	public Font getPropertyFont() {
		return _inspector.getFont();
	}

	/**
	 * Additional-property editors pick the font up through getPropertyFont on the next
	 * setPropertyEditable.
	 */
	public void setPropertyFont(Font font) {
		_inspector.setFont(font);
		_txtDesc.setFont(font);
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private boolean isDescVisible() {
		return _bDescVisible;
	}

	/**
	 * Shows the expanded or collapsed panel according to _bDescExpand; the expanded one gets the
	 * remembered divider position, or 70% when none is known.
	 */
	private void setDescVisible(boolean visible) {
		_bDescVisible = visible;
		if (visible) {
			if (isDescExpand()) {
				_pnlDesc.setVisible(true);
				JSplitPane split = (JSplitPane) _pnlDesc.getParent();
				if (_descDividerLocation == -1)
					split.setDividerLocation(0.7);
				else
					split.setDividerLocation(_descDividerLocation);
			} else {
				_pnlDesc2.setVisible(true);
			}
		} else {
			_pnlDesc.setVisible(false);
			_pnlDesc2.setVisible(false);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	private boolean isDescExpand() {
		return _bDescExpand;
	}

	/**
	 * Ignored while the description is hidden. Collapsing saves the divider position before
	 * _pnlDesc is hidden. Expanding validates first because the proportional setDividerLocation
	 * works from the split's current laid-out height.
	 */
	private void setDescExpand(boolean expand) {
		if (!isDescVisible())
			return;
		JSplitPane split = (JSplitPane) _pnlDesc.getParent();
		// Focus goes to the inspector before the text area may be hidden.
		_inspector.requestFocus();
		_bDescExpand = expand;
		if (expand) {
			_pnlDesc.setVisible(true);
			_pnlDesc2.setVisible(false);
			split.validate();
			validate();
			if (_descDividerLocation == -1)
				split.setDividerLocation(0.7);
			else
				split.setDividerLocation(_descDividerLocation);
		} else {
			_descDividerLocation = split.getDividerLocation();
			_pnlDesc.setVisible(false);
			_pnlDesc2.setVisible(true);
		}
		split.validate();
		validate();
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Ctrl+Tab / Ctrl+Shift+Tab switch between tabs.
	 */
	private void initInputMap(JComponent c) {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys fire whenever focus is anywhere inside
		// c.
		InputMap imap = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK), "TabForward");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "TabBackward");

		ActionMap amap = c.getActionMap();
		amap.put("TabForward", new TabChangeAction(InspectorTab.this, true));
		amap.put("TabBackward", new TabChangeAction(InspectorTab.this, false));
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public Inspector getInspector() {
		return _inspector;
	}

	public UndoManager getUndoManager() {
		return _inspector.getUndoManager();
	}

	public void setUndoManager(UndoManager um) {
		_inspector.setUndoManager(um);
	}

	public PropertyEditable getPropertyEditable() {
		return _inspector.getPropertyEditable();
	}

	/**
	 * Returns early for the same target, so structureChanged must pass null first to force a
	 * rebuild.
	 */
	public void setPropertyEditable(PropertyEditable pe) {
		// 이전 selected된 data panel은 자동으로 선택되도록
		PropertyEditable old = _inspector.getPropertyEditable();
		if (old == pe)
			return;
		BaseObject obj = null;
		if (old != null) {
			old.removePropertyEditableListener(this);
			// The title must be read before the loop below removes tabs, because removal can
			// change the selection.
			_lastSelected = getTitleAt(getSelectedIndex()); // 먼저 수행 필요

			if (old instanceof BaseObject) {
				obj = (BaseObject)old;
				obj.removeChangeListener(this);
			}

			if (old instanceof DescriptionHolder) {
				DescriptionHolder dh = (DescriptionHolder)old;
				if (dh.getDescription() != null)
					dh.getDescription().removeChangeListener(this);
			}
		}

		// additional property tab 제거
		for (int i = getTabCount() - 1; i >= 0; i--) {
			String name = getTitleAt(i);
			if (name == null || name.equals(TAB_PROPERTY)) {
				continue;
			}
			Component c = getComponentAt(i);
			if (obj != null) {
				AdditionalPropertyInterface prop = obj.getAdditionalPropertyByDisplayName(name);
				if (prop != null) {
					prop.releaseEditorComponent(c);
					prop.setUndoManager(null);
				}
			}
			if (c instanceof ExternalVariablesView) {
				((ExternalVariablesView)c).release();
			}
			remove(i);
		}

		// ---------------------------------------------------------------------------------------------------------------------
		if (pe != null)
			pe.addPropertyEditableListener(this);
		_inspector.setPropertyEditable(pe);
		if (pe instanceof BaseObject) {
			obj = (BaseObject)pe;
			obj.addChangeListener(this);
			// Properties that are not visible, or whose createEditorComponent returns null, get no
			// tab; each created editor receives the current font and the inspector's undo manager.
			Iterator it = obj.getAdditionalProperties();
			while (it.hasNext()) {
				AdditionalPropertyInterface prop = (AdditionalPropertyInterface) it.next();
				if (!prop.isVisible())
					continue;
				prop.setPropertyFont(getPropertyFont());
				prop.setUndoManager(_inspector.getUndoManager());
				Component c = prop.createEditorComponent();
				if (c != null)
					addTab(prop.getDisplayName(), c);
			}
		}

		// external variables tab 추가
		if (pe instanceof ExternalVariables) {
			ExternalVariables ev = (ExternalVariables)pe;
			ExternalVariablesView view = new ExternalVariablesView(ev);
			addTab(UI.LABEL_VARIABLES, view);

			setSelectedIndex(getTabCount() - 1);
			_lastSelected = null;
		}

		// ---------------------------------------------------------------------------------------------------------------------
		if (pe instanceof DescriptionHolder) {
			DescriptionHolder dh = (DescriptionHolder)pe;
			_chkDescVisible.setEnabled(dh.canDescriptionVisible());
			if (!this.isDescVisible())
				setDescVisible(true);

			Description desc = dh.getDescription();
			if (desc != null) {
				desc.addChangeListener(this);
				setDescriptionText(desc.getText());
				_chkDescVisible.setSelected(dh.isDescriptionVisible());
			} else {
				setDescriptionText("");
				_chkDescVisible.setSelected(false);
			}
		} else {
			if (isDescVisible())
				setDescVisible(false);
		}

		// Applies the current editable state to the newly built tabs and description controls.
		doSetEditable(isEditable());

		// If the new target has no tab with the remembered title, the selection stays wherever the
		// tab additions and removals left it.
		if (_lastSelected != null) {
			int idx = this.indexOfTab(_lastSelected);
			if (idx != -1)
				setSelectedIndex(idx);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Rebuilds the tabs for the current target.
	 */
	public void structureChanged(PropertyEditableEvent e) {
		// Detaching with null and then reattaching forces a full rebuild, since
		// setPropertyEditable ignores the same target.
		PropertyEditable pe = this.getPropertyEditable();
		this.setPropertyEditable(null);
		this.setPropertyEditable(pe);
	}

	public void valueChanged(PropertyEditableEvent e) {
	}

	/**
	 * For a DescriptionHolder source, removing before adding keeps exactly one registration on its
	 * current Description. Both branches skip the update while _bDescLock is set, so the user's
	 * own typing isn't written back into the text area.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof DescriptionHolder) {
			DescriptionHolder dh = (DescriptionHolder)e.getSource();
			Description desc = dh.getDescription();
			if (desc != null && !_bDescLock) {
				desc.removeChangeListener(this);
				desc.addChangeListener(this);
				setDescriptionText(desc.getText());
				_chkDescVisible.setSelected(dh.isDescriptionVisible());
			}
		} else if (e.getSource() instanceof Description) {
			if (!_bDescLock) {
				Description desc = (Description)e.getSource();
				setDescriptionText(desc.getText());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	public void cancelEditing() {
		cancelEditing(_inspector);
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c == null)
			return;
		JTable table = (JTable) SwingUtilities.getAncestorOfClass(JTable.class, c);
		if (table != null && SwingUtilities.getAncestorOfClass(InspectorTab.class, table) == this)
			cancelEditing(table);
	}

	private void cancelEditing(JTable table) {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			editor.cancelCellEditing();
	}

	/**
	 * Works like cancelEditing but commits the pending values instead of discarding them.
	 */
	public void stopEditing() {
		stopEditing(_inspector);
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c == null)
			return;
		JTable table = (JTable) SwingUtilities.getAncestorOfClass(JTable.class, c);
		if (table != null && SwingUtilities.getAncestorOfClass(InspectorTab.class, table) == this)
			stopEditing(table);
	}

	private void stopEditing(JTable table) {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null)
			editor.stopCellEditing();
	}

	/**
	 * Discards any edit, switches to the first tab and selects the value column (1) of the
	 * property's row; a property not in the model leaves the selection unchanged.
	 */
	public void setSelectedProperty(Property prop) {
		cancelEditing();
		if (getSelectedIndex() != 0)
			setSelectedIndex(0);
		int idx = _inspector.getInspectorTableModel().indexOf(prop);
		if (idx != -1) {
			_inspector.setRowSelectionInterval(idx, idx);
			_inspector.setColumnSelectionInterval(1, 1);
		}
	}

	/**
	 * Focus goes to the inspector on tab 0; otherwise it goes to the selected tab's component,
	 * with nested scroll panes unwrapped to their view.
	 */
	public void requestFocus2() {
		Component c = null;
		int idx = this.getSelectedIndex();
		if (idx == 0) { // property tab
			c = _inspector;
		} else {
			c = this.getSelectedComponent();
			while (c instanceof JScrollPane)
				c = ((JScrollPane)c).getViewport().getView();
		}
		assert c != null;
		c.requestFocus();
	}

	public boolean isEditable() {
		return _inspector.isEditable();
	}

	/**
	 * Only acts on an actual change; setPropertyEditable calls doSetEditable directly to sync
	 * newly built tabs.
	 */
	public void setEditable(boolean editable) {
		if (editable == _inspector.isEditable())
			return;
		_inspector.setEditable(editable);
		doSetEditable(editable);
	}

	/**
	 * Commits pending edits first. Each additional-property tab found by display name receives the
	 * flag. The description text stays read-only for ExternalVariables targets, and the checkbox
	 * also requires canDescriptionVisible.
	 */
	private void doSetEditable(boolean editable) {
		stopEditing();
		PropertyEditable pe = this.getPropertyEditable();
		if (pe instanceof BaseObject) {
			BaseObject obj = (BaseObject)pe;
			Iterator it = obj.getAdditionalProperties();
			while (it.hasNext()) {
				AdditionalPropertyInterface prop = (AdditionalPropertyInterface) it.next();
				int idx = this.indexOfTab(prop.getDisplayName());
				if (idx == -1)
					continue;
				Component c = this.getComponentAt(idx);
				prop.setEditable(c, editable);
			}
		}

		if (pe instanceof DescriptionHolder) {
			DescriptionHolder dh = (DescriptionHolder)pe;
			_txtDesc.setEditable(editable && !(dh instanceof ExternalVariables));
			_chkDescVisible.setEnabled(editable && dh.canDescriptionVisible());
		}
	}

	/**
	 * 텍스트 변경이 Description에 반영되지 않도록 _bUpdateDesc를 건다
	 */
	private void setDescriptionText(String text) {
		// While the flag is set, DescriptionHandler.textChanged returns at once, so the text area
		// changes without touching the Description.
		_bUpdateDesc = true;
		_txtDesc.setText(text);
		_bUpdateDesc = false;
	}

	/**
	 * Returns the fraction of the split's height below the divider; for example, height 400 and
	 * divider 300 give 1 - 0.75 = 0.25. A split with zero height yields a non-finite value.
	 */
	public double getDescriptionSize() {
		JSplitPane split = (JSplitPane) _pnlDesc.getParent();
		double height = split.getHeight();
		double dividerLocation = split.getDividerLocation();
		return 1 - dividerLocation / height; // fraction
	}

	/**
	 * The inverse mapping: a size of 0.25 puts the divider at 0.75 of the height. JSplitPane
	 * throws IllegalArgumentException when the proportion is outside 0 to 1, so size must lie in
	 * that range.
	 */
	public void setDescriptionSize(double size) {
		JSplitPane split = (JSplitPane) _pnlDesc.getParent();
		split.setDividerLocation(1 - size); // fraction
	}

	//---------------------------------------------------------------------------------------------------------------------
	//
	// INNER CLASSES
	//
	//---------------------------------------------------------------------------------------------------------------------

	private class DescriptionHandler extends TextHandler implements FocusListener {
		/**
		 * Description being edited during the current focus session; it is cleared on focus loss,
		 * so the next typing session records a fresh undo edit.
		 */
		private Description _desc = null;

		/**
		 * The first change in a focus session resolves the target's Description, creating one when
		 * absent, then posts one DescriptionChangeCommand holding the live Description and a
		 * pre-edit clone. Later changes in the same session only set the text. _bDescLock stays
		 * set during the write so stateChanged doesn't reload the text area.
		 */
		public void textChanged(String s) {
			if (_bUpdateDesc)
				return; // 진짜 내부적으로 업데이트 한다.

			_bDescLock = true;
			if (_desc == null) {
				PropertyEditable pe = getPropertyEditable();
				if (pe instanceof DescriptionHolder) {
					DescriptionHolder dh = (DescriptionHolder)pe;
					_desc = dh.getDescription();
					if (_desc == null) {
						// Holders that can show their description get a DescriptionFactory
						// instance; the others get a plain Description. Either way it starts empty
						// and is marked visible at its default location.
						_desc = dh.canDescriptionVisible() ? DescriptionFactory.newInstance("") : new Description("");
						dh.setDescription(_desc);
						dh.setDescriptionVisible(true);
						dh.setDescriptionLocationToDefault();
						_chkDescVisible.setSelected(dh.isDescriptionVisible());
					}
					Description old = (Description)_desc.clone();
					UndoManager um = getUndoManager();
					if (um != null)
						um.undoableEditHappened(new UndoableEditEvent(InspectorTab.this, new DescriptionChangeCommand(_desc, old)));
				}
			}
			// For targets that are not DescriptionHolders, _desc stays null and typed text is not
			// stored anywhere.
			if (_desc != null)
				_desc.setText(s);
			_bDescLock = false;
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			_desc = null;
		}
	} // end of class
}
