/*
 * Shows a CategoryProperty as an editable Swing table with a row footer. It keeps user column
 * widths in a static array shared by all instances and stored in the user profile. The footer
 * column opens the macro editor or jumps to a mapping context for a row. Keyboard and popup
 * actions come from CategoryPropertyMenu. Undo and redo events cancel any cell edit in progress
 * and refresh the table. The inner MyTable chooses a renderer and editor for each cell from the
 * column's Property.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemMacroCommand;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.macro.MacroEditor;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.inspector.MacroButtonRenderer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.inspector.NoneTransferHandler;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;
import com.jidesoft.grid.TableScrollPane;

import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class CategoryPropertyEditor extends TableScrollPane implements UndoManagerListener, MouseListener {
	/**
	 * User-set widths indexed by column; -1 or a missing entry means no stored width. Static, so
	 * one resize affects every editor that is created afterwards.
	 */
	private static int[] COLUMN_WIDTH = null;
	public static void collectProfile(UserProfile profile) {
		if (COLUMN_WIDTH != null) {
			profile.set("CategoryEditor.colWidth", ParserUtil.intArrayToStr(COLUMN_WIDTH));
		}
	}
	public static void setupProfile(UserProfile profile) {
		// A missing or unreadable profile entry is parsed with the null default, which leaves no
		// stored widths.
		COLUMN_WIDTH = ParserUtil.strToIntArray(profile.getString("CategoryEditor.colWidth"), null);
	}
	private static int getColumnWidth(int column) {
		if (COLUMN_WIDTH == null) {
			return -1;
		}
		return (column < COLUMN_WIDTH.length)? COLUMN_WIDTH[column]: -1;
	}
	/**
	 * Grows the array as needed and pads new slots with -1. For example, a stored {80, 120} with
	 * column 4 and width 60 becomes {80, 120, -1, -1, 60}.
	 */
	private static void setColumnWidth(int column, int w) {
		if (COLUMN_WIDTH == null) {
			COLUMN_WIDTH = new int[column + 1];
			Arrays.fill(COLUMN_WIDTH, -1);
		} else if (COLUMN_WIDTH.length <= column) {
			int[] temp = new int[column + 1];
			Arrays.fill(temp, -1);
			System.arraycopy(COLUMN_WIDTH, 0, temp, 0, COLUMN_WIDTH.length);
			COLUMN_WIDTH = temp;
		}
		COLUMN_WIDTH[column] = w;
	}
	
	private boolean _bEditable = true;
	private MacroButtonRenderer _macroButtonRenderer;
	private CategoryItemRenderer _ciRenderer;
	
	public CategoryPropertyEditor(CategoryProperty prop) {
		// Passes false to the superclass; createTable receives this flag and ignores it.
		super(new CategoryPropertyTableModel(prop), false);
		_macroButtonRenderer = new MacroButtonRenderer(true);
		_ciRenderer = new CategoryItemRenderer();

		JTable table = getMainTable();
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Empty traversal key sets keep Tab and Shift+Tab inside the table instead of moving focus
		// to the next component.
		table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		table.setGridColor(UIProfile.TABLE_LINE_COLOR);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Built only so its actions can be bound to keys below; each popup builds its own new
		// menu.
		CategoryPropertyMenu menu = new CategoryPropertyMenu(this); //To get action, temparary menu object created.

		InputMap imap = table.getInputMap();
		// Shift+F10 and Delete fire on key release (the true flag); Insert and Ctrl+Up/Down fire
		// on press.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK, true), "MenuPopup");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteField");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "InsertField");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "MoveUpField");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "MoveDownField");

		ActionMap amap = table.getActionMap();
		amap.put("MenuPopup", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				int col = table.getSelectedColumn();
				// A keyboard popup needs a selected cell to anchor to.
				if (row == -1 || col == -1) {
					return;
				}
				// Commits any cell edit before the menu works on the data.
				stopEditing();
				
				Rectangle rect = table.getCellRect(row, col, true);
				CategoryPropertyMenu menu = new CategoryPropertyMenu(CategoryPropertyEditor.this);
				// The menu opens at the cell centre; for example, a cell at x=100 with width 80
				// gives x=140.
				int x = rect.x + rect.width / 2;
				int y = rect.y + rect.height / 2;
				menu.calcEnabled();
				menu.show(CategoryPropertyEditor.this, x, y);
			}
		});
		amap.put("DeleteField", menu.getDeleteAction());
		amap.put("InsertField", menu.getInsertAction());
		amap.put("MoveUpField", menu.getMoveUpAction());
		amap.put("MoveDownField", menu.getMoveDownAction());

		addMouseListener(this);
		table.addMouseListener(this);
		// The footer table gets the listener too, so a click there can open the macro or mapping
		// handling in mouseClicked.
		getRowFooterTable().addMouseListener(this);
		
		table.setTransferHandler(new NoneTransferHandler()); //Ignore drag to translate the column.
	}

	protected JTable createTable(TableModel model, boolean sortable) {
		return new MyTable((CategoryPropertyTableModel) model);
	}
	
	public CategoryPropertyTableModel getModel() {
		return (CategoryPropertyTableModel) getMainTable().getModel();
	}
	public ListSelectionModel getSelectionModel() {
		return getMainTable().getSelectionModel();
	}
	public CategoryProperty getCategoryProperty() {
		return getModel().getCategoryProperty();
	}

	public ReadOnlyController getReadOnlyController() {
		return getModel().getReadOnlyController();
	}
	public void setReadOnlyController(ReadOnlyController ctrl) {
		getModel().setReadOnlyController(ctrl);
	}
	
	public boolean isEditable() {
		return _bEditable;
	}
	public void setEditable(boolean b) {
		_bEditable = b;
	}

	//Undo manager listener
	public void onAddEdit(UndoableEditEvent e) {
	}
	public void onUndo(UndoableEditEvent e) {
		onUndoableEditEvent(e);
	}
	public void onRedo(UndoableEditEvent e) {
		onUndoableEditEvent(e);
	}
	public void onReverse(UndoableEditEvent e) {
		onUndoableEditEvent(e);
	}
	public void onResetCheckPoint(UndoManagerEvent e) {
	}
	/**
	 * Cancels rather than commits the open edit, so a stale editor value is not written over the
	 * undone state. The table is refreshed only for edits whose source is this category property.
	 */
	private void onUndoableEditEvent(UndoableEditEvent e) {
		//stop editing
		TableCellEditor editor = getMainTable().getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
		
		Object src = e.getSource();
		if (src == getCategoryProperty()) {
			CategoryPropertyTableModel model = getModel();
			model.fireTableDataChanged();
		}
	}

	//MouseListener
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Only a click in footer column 0, on a row that holds an item whose macro is enabled, does
	 * anything. A row with a mapping opens the mapping context; otherwise the macro editor opens,
	 * read-only when this editor is not editable.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == getRowFooterTable()) {
			Point p = e.getPoint();
			int rowIndex = getRowFooterTable().rowAtPoint(p);
			int colIndex = getRowFooterTable().columnAtPoint(p);
			if (colIndex != 0 || rowIndex < 0 || rowIndex >= getCategoryProperty().getRowCount()) {
				return;
			}
			
			CategoryItem item = getCategoryProperty().getItem(rowIndex);
			if (!item.isEnableMacro()) {
				return;
			}
			
			if (item.getMapping() != null) {
				processMapping();
			} else {
				processMacro(item, isEditable());
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {
		// Both pressed and released are checked, because the popup trigger fires on different
		// events on different platforms.
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}
	
	private void showPopup(MouseEvent e) {
		if (e.getSource() instanceof Component) {
			stopEditing();
			
			Component source = (Component) e.getSource();
			CategoryPropertyMenu menu = new CategoryPropertyMenu(CategoryPropertyEditor.this);
			menu.calcEnabled();
			menu.show(source, e.getX(), e.getY());
		}
	}
	
	private void stopEditing() {
		TableCellEditor editor = getMainTable().getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
	}

	/**
	 * Get the selected row index, or -1 if none is selected.
	 * 
	 *  @return The selected row index, or -1 if none is selected.
	 */
	public int getSelectedRow() {
		return getMainTable().getSelectedRow();
	}

	//-----------------------------------------------------------------------------
	//Mapping / Macro
	private void processMapping() {
		//Open the mapping context of the first linked source component that has mappings.
		com.pelvonia.asteria.flowbuilder2.component.Component c = (com.pelvonia.asteria.flowbuilder2.component.Component) getCategoryProperty().getOwner();
		Connector con = c.getDefaultInputConnector();
		if (con == null || con.getLinkCount() == 0) {
			return;
		}
		for (int i = 0; i < con.getLinkCount(); i++) {
			com.pelvonia.asteria.flowbuilder2.component.Component c2 = (com.pelvonia.asteria.flowbuilder2.component.Component) con.getLink(i).getStartConnector().getOwnerObject();
			if (c2 != null) {
				Mappings m = (Mappings) c2.getAttribute(Mappings.KEY);
				if (m != null) {
					Application.getInstance().setCurrentContext(m.getContext());
					return;
				}
			}
		}
	}

	/**
	 * Opens the macro editor on the item's current macro and reads the result once
	 * setVisible(true) returns. Empty text is turned into null so that clearing the text removes
	 * the macro. The item changes, and an undo command is recorded, only when the macro really
	 * changed and the property has an undo manager. The editor is disposed even if an exception
	 * occurs.
	 */
	private void processMacro(CategoryItem item, boolean bEditable) {
		CategoryProperty prop = getCategoryProperty();
		com.pelvonia.asteria.flowbuilder2.component.Component c = (com.pelvonia.asteria.flowbuilder2.component.Component) prop.getOwner();
		MacroEditor editor = new MacroEditor(AppUtil.getCurrentFlow(), c, UI.LABEL_EDIT_MACRO, bEditable);
		try {
			String oldMacro = item.getMacro();
			if (oldMacro != null) {
				editor.setText(oldMacro);
			}
			editor.setVisible(true);
			if (editor.isOk()) {
				String newMacro = editor.getText();
				if (newMacro != null && newMacro.length() == 0) {
					newMacro = null;
				}
				if ((oldMacro == null && newMacro != null) || (oldMacro != null && !oldMacro.equals(newMacro))) {
					item.setMacro(newMacro);
					UndoManager um = prop.getUndoManager();
					if (um != null) {
						um.undoableEditHappened(new UndoableEditEvent(prop, new CategoryItemMacroCommand(item, oldMacro, newMacro)));
					}
				}
			}
		} finally {
			editor.dispose();
		}
	}
	
	//-----------------------------------------------------------------------------
	private class MyTable extends JTable {
		public MyTable(CategoryPropertyTableModel model) {
			super(model);
		}

		//-----------------------------------------------------------------------------
		//Mapped / Read only
		public boolean isCellEditable(int row, int column) {
			// A cell is editable only when both this editor's flag and the model allow it.
			return _bEditable && super.isCellEditable(row, column);
		}

		//-----------------------------------------------------------------------------
		//Renderer
		public TableCellRenderer getCellRenderer(int row, int column) {
			// Any table other than the main one, such as the row footer, always draws the macro
			// button.
			if (this != getMainTable()) {
				return _macroButtonRenderer;
			}
			
			CategoryPropertyTableModel model = CategoryPropertyEditor.this.getModel();
			CategoryProperty catProp = model.getCategoryProperty();
			Property prop = model.getVisibleProperty(column);
			// A column with no visible property gets the macro button renderer.
			if (prop == null) {
				return _macroButtonRenderer;
			} else if (prop == catProp.getValueProperty() && row < catProp.getRowCount()) {
				CategoryItem item = catProp.getItem(row);
				if (item.getMacro() != null || item.getMapping() != null) {
					return _ciRenderer;
				}
			}

			// The property's owner is set before its renderer or editor is used, so that it works
			// against the component that owns the category.
			prop.setOwner(catProp.getOwner());		
			PropertyRenderer ret = prop.getRenderer();
			if (ret == null) {
				return super.getCellRenderer(row, column);
			} else {
				ret.setProperty(prop);
				return ret;
			}
		}
		
		public TableCellEditor getCellEditor(int row, int column) {
			if (this != getMainTable()) {
				return super.getCellEditor(row, column);
			}
			CategoryPropertyTableModel model = CategoryPropertyEditor.this.getModel();
			CategoryProperty catProp = model.getCategoryProperty();
			Property prop = model.getVisibleProperty(column);
			if (prop == null) {
				return super.getCellEditor(row, column);
			}

			PropertyEditor ret = prop.getEditor();
			if (ret == null) {
				return super.getCellEditor(row, column);
			}
			prop.setOwner(catProp.getOwner());
			try {
				// Loads the cell's current value into the shared property before handing out its
				// editor. If the value is rejected, the editor opens with whatever value the
				// property held before.
				prop.setValue(getModel().getValueAt(row, column));
			} catch (PropertyException e) {
				//Nothing
			}
			ret.setProperty(prop);
			
			return ret;
		}
		
		public void editingStopped(ChangeEvent e) {
			super.editingStopped(e);
			// Gives focus back to the table after a commit, so keyboard bindings keep working.
			requestFocus();
		}
		
		//-----------------------------------------------------------------------------
		//Save column width.
		public void columnMarginChanged(ChangeEvent e) {
			super.columnMarginChanged(e);
			
			// A resizing column exists only while the user drags a header edge. Programmatic width
			// changes leave it null and are not saved.
			if (getTableHeader() == null) {
				return;
			}
			TableColumn col = getTableHeader().getResizingColumn();
			if (col == null) {
				return;
			}
			setColumnWidth(col.getModelIndex(), col.getWidth());
		}
		
		public void createDefaultColumnsFromModel() {
			super.createDefaultColumnsFromModel();
			
			TableColumnModel cm = getColumnModel();
			//Set width
			for (int i = 0; i < cm.getColumnCount() - 1; i++) {
				TableColumn col = cm.getColumn(i);
				int w = getColumnWidth(i);
				if (w != -1) {
					col.setPreferredWidth(w);
				}
			}
			
			//Macro/Mapping
			TableColumn macroCol = cm.getColumn(cm.getColumnCount() - 1);
			macroCol.setPreferredWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
			macroCol.setMaxWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
			macroCol.setMinWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
			macroCol.setResizable(false);
		}

	}//class MyTable

	private class CategoryItemRenderer extends DefaultTableCellRenderer {
		private Font _font;
		public CategoryItemRenderer() {
			_font = null;
		}

		/**
		 * The italic font is derived once, from the first table drawn. A mapping takes precedence
		 * over a macro; for example, a row with both shows the mapping text.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (_font == null) {
				_font = table.getFont().deriveFont(Font.ITALIC);
			}
			String newValue = null;
			CategoryItem item = getCategoryProperty().getItem(row);
			if (item != null) {
				if (item.getMapping() != null) {
					newValue = item.getMapping();
				} else if (item.getMacro() != null) {
					newValue = item.getMacro();
				}
			}
			Component ret = super.getTableCellRendererComponent(table, newValue, isSelected, hasFocus, row, column);
			ret.setFont(_font);
			return ret;
		}
	}
}
