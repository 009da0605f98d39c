/*
 * Builds the right-click menu for a table that edits a stream's field definition. Each entry's
 * enabled state comes from the selected row, the model's editability, the name lock, read-only
 * columns and whether the stream definition refers to another definition. The actions are inner
 * classes that share the outer _table, _model and _streamDef. When fired, each one checks its
 * guards again, changes the FieldDefinition, passes any returned UndoableEdit to the model's
 * UndoManager, then reselects a row. File import and the inline text editor both end in doImport,
 * which puts the parsed definition into the StreamDefinition or straight into the model's
 * definition.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.CSVOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Exporter;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.FieldFileChooser;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Importer;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JSONOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLOption;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.OkCancelAdapter;
import com.pelvonia.gui.util.TextDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class FieldPopupMenu extends JPopupMenu {
	/**
	 * Table whose selected row picks the field that every action works on; actions return early
	 * while it is null.
	 */
	private JTable _table;
	/**
	 * Supplies the FieldDefinition, editability, name checks and UndoManager; with the
	 * one-argument constructor it stays null until setModel is called.
	 */
	private FieldTableModel _model;
	/**
	 * Null when fields are edited without a stream definition; doImport then writes into the
	 * model's own definition, and export passes stream type 0.
	 */
	private StreamDefinition _streamDef;
	private Action _moveUpAction;
	private Action _moveDownAction;
	private Action _branchUpAction;
	private Action _branchDownAction;
	private Action _insertAction;
	private Action _deleteAction;
	private Action _expandAction;
	private Action _collapseAction;
	private Action _referAction;
	
	/**
	 * Only creates actions for callers that fetch them through the getters; no enabled state is
	 * set, so each actionPerformed checks its own guards at fire time.
	 */
	public FieldPopupMenu(JTable table) {
		_table = table;
		
		_moveUpAction = new MoveUpAction();
		_moveDownAction = new MoveDownAction();
		_branchUpAction = new BranchUpAction();
		_branchDownAction = new BranchDownAction();
		_insertAction = new InsertAction();
		_deleteAction = new DeleteAction();
		_expandAction = new ExpandAction();
		_collapseAction = new CollapseAction();
	}
	
	public JTable getTable() {
		return _table;
	}
	
	public void setTable(JTable table) {
		_table = table;
	}
	
	public FieldTableModel getModel() {
		return _model;
	}
	
	public void setModel(FieldTableModel model) {
		_model = model;
	}
	
	public StreamDefinition getStreamDefinition() {
		return _streamDef;
	}
	
	public void setStreamDefinition(StreamDefinition sd) {
		_streamDef = sd;
	}
	
	public Action getMoveUpAction() {
		return _moveUpAction;
	}
	
	public Action getMoveDownAction() {
		return _moveDownAction;
	}
	
	public Action getBranchUpAction() {
		return _branchUpAction;
	}
	
	public Action getBranchDownAction() {
		return _branchDownAction;
	}
	
	public Action getInsertAction() {
		return _insertAction;
	}
	
	public Action getDeleteAction() {
		return _deleteAction;
	}
	
	public Action getExpandAction() {
		return _expandAction;
	}
	
	public Action getCollapseAction() {
		return _collapseAction;
	}
	
	/**
	 * Enabled flags are a snapshot of the selection when the menu is built; each action reads the
	 * selection again and repeats its guards when fired.
	 */
	public FieldPopupMenu(JTable table, FieldTableModel model, StreamDefinition sd) {
		_table = table;
		_model = model;
		_streamDef = sd;
		
		FieldDefinition fieldDef = model.getFieldDefinition();
		// getSelectedField reads _table and _model, so it must run after the assignments above.
		Field f = getSelectedField();
		NestedField xf = null;
		NestedFieldDefinition nesDef = null;
		boolean bXML = (fieldDef instanceof XMLFieldDefinition);
		boolean bJSON = (fieldDef instanceof JSONFieldDefinition);
		boolean bNested = fieldDef instanceof NestedFieldDefinition;
		if (bNested) {
			nesDef = (NestedFieldDefinition)fieldDef;
		}
		int row = table.getSelectedRow();
		table.getRowCount();
		// A definition with a reference id is treated as fixed: the move, branch, insert, delete,
		// inline editor and import entries below are all disabled when bReferDef is true.
		boolean bReferDef = (sd == null) ? false : sd.getReferenceId() != null;
		
		Action a = null;
		if (bNested) {
			// Expand needs a selected node that has children and is collapsed, Collapse one that
			// is expanded; with nothing selected, f != null short-circuits before hasChild runs.
			xf = (NestedField)f;
			a = new ExpandAction();
			a.setEnabled(f != null && nesDef.hasChild(xf) && !xf.isExpand());
			add(a);
			
			a = new CollapseAction();
			a.setEnabled(f != null && nesDef.hasChild(xf) && xf.isExpand());
			add(a);
			addSeparator();
		}
		
		a = new MoveUpAction();
		a.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && fieldDef.canMoveUp(f) && !bReferDef);
		add(a);
		
		a = new MoveDownAction();
		a.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && fieldDef.canMoveDown(f) && !bReferDef);
		add(a);
		addSeparator();
		
		if (bNested) {
			a = new BranchUpAction();
			a.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && nesDef.canBranchUp(f) && !bReferDef);
			add(a);
			
			a = new BranchDownAction();
			a.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && nesDef.canBranchDown(f) && !bReferDef);
			add(a);
			addSeparator();
		}
		
		a = new InsertAction();
		a.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && f != null && !bReferDef);
		// In a nested table the first row cannot receive an insert; InsertAction repeats this
		// check when fired.
		if (bNested && row == 0) {
			a.setEnabled(false);
		}
		add(a);
		
		a = new DeleteAction();
		a.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && f != null && !bReferDef);
		// For JSON definitions the Delete entry is disabled while the first row is selected.
		if (bJSON) {
			if (row == 0) {
				a.setEnabled(false);
			}
		}
		add(a);
		addSeparator();
		
		// Namespace editing is offered only for XML definitions and is never disabled here.
		if (bXML) {
			a = new NamespaceAction();
			add(a);
		}
		
		a = new InlineEditorAction();
		a.setEnabled(!bReferDef);
		add(a);
		addSeparator();
		
		a = new ImportAction();
		a.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && !bReferDef);
		add(a);
		
		a = new ExportAction();
		// Export changes nothing, so it depends only on there being at least one field, even for
		// referencing definitions.
		a.setEnabled(fieldDef.size() > 0);
		add(a);
		
		// 정의참조관련 메뉴 추가		
		if (sd != null && !this.isStreamPassThrough(sd) && model.isEditable()) {
			addSeparator();

			boolean enabledDefSet = !sd.isReadOnly() && model.isEditable() && !fieldDef.isNameLock();
			if (!bReferDef) {
				// Defaults to true, so if the lookup throws or the root context is not a
				// ServerHomeNode, the copy/refer branch is used instead of the new-definition
				// entry.
				boolean existsXsf = true;
				try {
					Application app = Application.getInstance();
					ServerHomeNode shn = null;
					if (app.getCurrentRootContext() instanceof ServerHomeNode) {
				    	shn = (ServerHomeNode)app.getCurrentRootContext();
				    }
					
					if (shn != null) {
						// An empty entry map from the server client means no shared definitions
						// exist, which switches the menu to NewXsfAction.
						Map<String, AspectModel.XsfEntry<String, String>> xsfEnt = AspectUtil.xsfList(shn.getClient());
						existsXsf = !xsfEnt.isEmpty();
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// With existing entries, mode 1 adds Copy and mode 2 adds Refer followed by Add;
				// other modes add neither. Example: existsXsf true, mode 2, enabledDefSet true
				// gives Refer then Add.
				int mode = AspectUtil.operationMode(sd);
				if (!existsXsf) {
					a = new AspectAction.NewXsfAction(this);
					a.setEnabled(enabledDefSet);
					add(a);
				} else {
					if (mode==1 && enabledDefSet) {
						a = new AspectAction.CopyAction(this);
						a.setEnabled(enabledDefSet);
						add(a);
					} else if (mode==2 && enabledDefSet) {
						a = new AspectAction.ReferAction(this);
						a.setEnabled(enabledDefSet);
						add(a);
					}
				}

				if (mode==2 && enabledDefSet && existsXsf) {
					a = new AspectAction.AddAction(this);
					a.setEnabled(enabledDefSet);
					add(a);
				}
			} else {
				// A definition that already refers elsewhere gets only Edit and Remove, both gated
				// by enabledDefSet.
				a = new AspectAction.EditAction(this);
				a.setEnabled(enabledDefSet);
				add(a);
				
				a = new AspectAction.RemoveAction(this);
				a.setEnabled(enabledDefSet);
				add(a);
			}
		}
		
		// Runs last so the customizer sees every item added above.
		customizeMenu(this, _table);
	}
	
	protected void customizeMenu(JPopupMenu menu, JTable jtable) {
		DockingMenuCustomizer.customize(menu, jtable);
	}
	
	/**
	 * Casts the application instance to DesignerApp, so this throws ClassCastException under any
	 * other Application type.
	 */
	private boolean isStreamPassThrough(StreamDefinition sd) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		
		return AspectUtil.isStreamPassThrough(app.getStreamPane().getPropertyEditable(), sd);
	}
	
	/**
	 * Returns null when the table has no selection (row -1).
	 */
	private Field getSelectedField() {
		int row = _table.getSelectedRow();
		if (row == -1) {
			return null;
		}
		return getField(row);
	}
	
	/**
	 * Nested models map a table row to a field index through getFieldIndex, so a row number and a
	 * field index can differ; flat models use the row directly.
	 */
	private Field getField(int row) {
		FieldDefinition fieldDef = _model.getFieldDefinition();
		if (_model instanceof NestedFieldTableModel) {
			int idx = ((NestedFieldTableModel)_model).getFieldIndex(row);
			return fieldDef.getField(idx);
		} else {
			return fieldDef.getField(row);
		}
	}
	
	/**
	 * Finds the table row showing f by identity. With start 0 it scans backwards from end-1, which
	 * suits a field that moved above its old row. Otherwise it scans forward from start. Example:
	 * a field at row 5 moved up lands at row 3, and searchRowIndex(f, 0, 5) checks row 4, then
	 * finds row 3. If nothing matches it returns 0, selecting the first row.
	 */
	private int searchRowIndex(Field f, int start, int end) {
		if (start == 0) {
			for (int i=end - 1; i>=start; i--) {
				Field f2 = getField(i);
				if (f == f2) {
					return i;
				}
			}
		} else {
			for (int i=start; i<end; i++) {
				Field f2 = getField(i);
				if (f == f2) {
					return i;
				}
			}
		}
		
		return 0;
	}
	
	private void doImport(Importer.Result result) {
		UndoManager um = _model.getUndoManager();
		// Two targets: a stream definition, whose stream type may need reconciling, or the model's
		// FieldDefinition when _streamDef is null.
		if (_streamDef != null) {
			// 스트림정의에 가져오기
			FieldDefinition fd = result.getFieldDefinition();
			int st = result.getStreamType();
			// A result stream type of 0 means the source gave none, so the current stream type is
			// used without asking.
			if (st == 0) {
				st = _streamDef.getStreamType();
			} else if (st != _streamDef.getStreamType()) {
				// 임포트할 스트림타입과 현재스트림타입이 일치하지 않는다
				boolean bConvert = false;
				BuilderInfo mf = BuilderInfo.getInstance();
				String s1 = StreamType.toString(st);
				String s2 = StreamType.toString(_streamDef.getStreamType());
				
				int confirm;
				// If the stream accepts the imported type, answer 0 keeps the imported type, 1
				// converts to the current type, and anything else cancels. Otherwise only answer 0
				// continues, and conversion is forced.
				if (_streamDef.isAcceptType(st)) {
					String msg = mf.getFormatString(1003, s1, s2);
					confirm = MessageDialog.showConfirm(msg, 1);
					switch (confirm) {
					case 0:
						break;
					case 1:
						bConvert = true;
						break;
					default:
						return;
					}
				} else {
					String msg = mf.getFormatString(1002, s1, s2);
					confirm = MessageDialog.showConfirm(msg, 0);
					switch (confirm) {
					case 0:
						break;
					default:
						return;
					}
					bConvert = true;
				}
				
				// Example: type A imported into a stream of type B that does not accept A;
				// answering 0 converts fd using B's field definition type and accepted field
				// types, and st becomes B.
				if (bConvert) {
					st = _streamDef.getStreamType();
					StreamMetaData meta = StreamMetaData.getInstance(st);
					fd = FieldDefinitionFactory.convert(fd, meta.getFieldDefinitionType(), meta.getAcceptFieldTypes());
				}
			}
			
			// st can still differ from the current stream type when the user chose to keep the
			// imported type; the edit is recorded with _streamDef as its source.
			UndoableEdit undo = _streamDef.importFieldDefinition(st, fd);
			if (um != null && undo != null) {
				um.undoableEditHappened(new UndoableEditEvent(_streamDef, undo));
			}
		} else {
			// 스트림 아답터배경에 가져오기
			FieldDefinition fd = _model.getFieldDefinition();
			FieldDefinition fd2 = result.getFieldDefinition();
			// Without a stream definition the imported definition is converted only when its type
			// differs, using the target's own type and accepted types.
			if (!fd2.getType().equals(fd.getType())) {
				fd2 = FieldDefinitionFactory.convert(fd2, fd.getType(), fd.getAcceptTypes());
			}
			UndoableEdit undo = fd.importFieldDefinition(fd2);
			if (um != null && undo != null) {
				um.undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
		}
	}
	
	private class MoveUpAction extends AbstractAction {
		public MoveUpAction() {
			int n = KeyEvent.VK_U;
			// The label gets the mnemonic letter appended in parentheses, because KeyEvent letter
			// codes equal the uppercase ASCII letters, so VK_U casts to 'U'.
			putValue(Action.NAME, UI.FIELD_POPUP_MOVE_UP + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !_model.isEditable() || isReferDefinition()) {
				return;
			}
			
			FieldDefinition fd = _model.getFieldDefinition();
			Field f = getSelectedField();
			if (f == null || !fd.canMoveUp(f) || fd.isNameLock()) {
				return;
			}
			
			// The row is read before the move because it bounds the search for the field's new
			// row.
			int row = _table.getSelectedRow();
			UndoableEdit undo = fd.moveUp(f);
			if (_model.getUndoManager() != null && undo != null) {
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			
			// In a nested definition a field can pass a sibling's whole visible subtree, so its
			// new row is searched for; in a flat table it is exactly one row up.
			if (fd instanceof NestedFieldDefinition) {
				row = searchRowIndex(f, 0, row);
			} else {
				row--;
			}
			
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class MoveDownAction extends AbstractAction {
		public MoveDownAction() {
			int n = KeyEvent.VK_D;
			putValue(Action.NAME, UI.FIELD_POPUP_MOVE_DOWN + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !_model.isEditable() || isReferDefinition()) {
				return;
			}
			
			FieldDefinition fd = _model.getFieldDefinition();
			Field f = getSelectedField();
			if (f == null || !fd.canMoveDown(f) || fd.isNameLock()) {
				return;
			}
			
			int row = _table.getSelectedRow();
			UndoableEdit undo = fd.moveDown(f);
			if (_model.getUndoManager() != null && undo != null) {
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			
			if (fd instanceof NestedFieldDefinition) {
				// Forward search from the old row to the end of the table, the mirror of move up.
				row = searchRowIndex(f, row, _table.getRowCount());
			} else {
				row++;
			}
			
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class BranchUpAction extends AbstractAction {
		public BranchUpAction() {
			int n = KeyEvent.VK_P;
			putValue(Action.NAME, UI.FIELD_POPUP_BRANCH_UP + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Requires a NestedFieldTableModel because the definition and field are cast to nested
			// types below.
			if (_table == null || _model == null || !(_model instanceof NestedFieldTableModel) || !_model.isEditable() || isReferDefinition()) {
				return;
			}
			
			NestedFieldDefinition fd = (NestedFieldDefinition)_model.getFieldDefinition();
			NestedField f = (NestedField)getSelectedField();
			if (f == null || !fd.canBranchUp(f) || fd.isNameLock()) {
				return;
			}
			
			int row = _table.getSelectedRow();
			UndoableEdit undo = fd.branchUp(f);
			if (_model.getUndoManager() != null && undo != null) {
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			
			// The new row is searched forward from the old row; if the field is not found there,
			// row 0 is selected.
			row = searchRowIndex(f, row, _table.getRowCount());
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class BranchDownAction extends AbstractAction {
		public BranchDownAction() {
			int n = KeyEvent.VK_S;
			putValue(Action.NAME, UI.FIELD_POPUP_BRANCH_DOWN + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !(_model instanceof NestedFieldTableModel) || !_model.isEditable() || isReferDefinition()) {
				return;
			}
			
			NestedFieldDefinition fd = (NestedFieldDefinition)_model.getFieldDefinition();
			NestedField f = (NestedField)getSelectedField();
			if (f == null || !fd.canBranchDown(f) || fd.isNameLock()) {
				return;
			}
			
			int row = _table.getSelectedRow();
			UndoableEdit undo = fd.branchDown(f);
			if (_model.getUndoManager() != null && undo != null) {
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			
			// Expands the new parent so the moved field has a visible row for the search below to
			// find.
			NestedField parent = fd.getParent(f);
			if (parent != null && !parent.isExpand()) {
				parent.setExpand(true);
			}
			
			row = searchRowIndex(f, row, _table.getRowCount());
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class ExpandAction extends AbstractAction {
		public ExpandAction() {
			int n = KeyEvent.VK_E;
			putValue(Action.NAME, UI.FIELD_POPUP_EXPAND + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !(_model instanceof NestedFieldTableModel) || isReferDefinition()) {
				return;
			}
			
			NestedFieldDefinition fd = (NestedFieldDefinition)_model.getFieldDefinition();
			NestedField f = (NestedField)getSelectedField();
			if (f == null || f.isExpand() || !fd.hasChild(f)) {
				return;
			}
			
			int row = _table.getSelectedRow();
			// Showing or hiding children changes the row count, so structure is refired; that
			// clears the JTable selection, which is why the row is selected again.
			f.setExpand(true);
			_model.fireTableStructureChanged();
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class CollapseAction extends AbstractAction {
		public CollapseAction() {
			int n = KeyEvent.VK_C;
			putValue(Action.NAME, UI.FIELD_POPUP_COLLAPSE + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !(_model instanceof NestedFieldTableModel) || isReferDefinition()) {
				return;
			}
			
			NestedFieldDefinition fd = (NestedFieldDefinition)_model.getFieldDefinition();
			NestedField f = (NestedField)getSelectedField();
			if (f == null || !f.isExpand() || !fd.hasChild(f)) {
				return;
			}
			
			int row = _table.getSelectedRow();
			f.setExpand(false);
			_model.fireTableStructureChanged();
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}
	
	private class InsertAction extends AbstractAction {
		public InsertAction() {
			int n = KeyEvent.VK_I;
			putValue(Action.NAME, UI.FIELD_POPUP_INSERT + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn() || isReferDefinition()) {
				return;
			}
			
			Field f = getSelectedField();
			if (f == null) {
				return;
			}
			int row = _table.getSelectedRow();
			// Same first-row block as the menu entry, tested here by field type rather than
			// definition type.
			if (f instanceof NestedField && row == 0) {
				return;
			}
			
			Application app = Application.getInstance();
			// The field is actually inserted in InsertDialog.doOkAction, using the current
			// selection.
			InsertDialog dlg = new InsertDialog(app.getMainFrame());
			dlg.setVisible(true);
			_table.requestFocus();
		}
	}
	
	private class DeleteAction extends AbstractAction {
		public DeleteAction() {
			int n = KeyEvent.VK_R;
			putValue(Action.NAME, UI.FIELD_POPUP_DELETE + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_table == null || _model == null || !_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn() || isReferDefinition()) {
				return;
			}
			
			// Cancels any cell edit in progress before rows are removed, so a pending editor value
			// is not written into a row that moves.
			if (_table.getCellEditor() != null) {
				_table.getCellEditor().cancelCellEditing();
			}
			
			Field f = getSelectedField();
			if (f == null) {
				return;
			}
			
			int idx = _table.getSelectedRow();
			FieldDefinition fd = _model.getFieldDefinition();
			// Compares a table row with the field count; in flat tables rows and fields line up
			// one to one.
			if (idx >= fd.size()) {
				return;
			}
			
			if (_model instanceof NestedFieldTableModel) {
				UndoableEdit undo;
				// Removes the selected field with all its descendants, meaning the following
				// fields that are deeper. Example: depths [0,1,2,2,1] with index 1 selected; end
				// passes 2 and 3 and stops at 4, so remove(1, 4) is called.
				int start = ((NestedFieldTableModel)_model).getFieldIndex(idx);
				NestedField sf = (NestedField)fd.getField(start);
				int end = start + 1;
				for (; end<fd.size(); end++) {
					NestedField ef = (NestedField)fd.getField(end);
					if (ef.getDepth() <= sf.getDepth()) {
						break;
					}
				}
				
				undo = fd.remove(start, end);
				if (_model.getUndoManager() != null && undo != null) {
					_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
				}
			} else {
				UndoableEdit undo = fd.remove(f);
				if (_model.getUndoManager() != null && undo != null) {
					_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
				}
			}
			
			_model.fireTableStructureChanged();
			// The same row index is selected again, which now holds the field that followed the
			// removed ones.
			_table.getSelectionModel().setSelectionInterval(idx, idx);
		}
	}
	
	private class NamespaceAction extends AbstractAction {
		public NamespaceAction() {
			int n = KeyEvent.VK_N;
			putValue(Action.NAME, UI.FIELD_POPUP_NAMESPACE + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			Application app = Application.getInstance();
			// Casts the model to XMLFieldTableModel; the menu adds this action only for XML
			// definitions.
			NamespaceDialog dlg = new NamespaceDialog(app.getMainFrame(), (XMLFieldTableModel)_model);
			dlg.setVisible(true);
			_table.requestFocus();
		}
	}
	
	private class InlineEditorAction extends AbstractAction {
		public InlineEditorAction() {
			int n = KeyEvent.VK_L;
			putValue(Action.NAME, UI.FIELD_POPUP_INLINE_EDITOR + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_model == null) {
				return;
			}
			
			// Exports the current definition to text (XML, JSON, or CSV without quoting) and shows
			// it in an editor. On OK the adapter's parsed result goes through doImport, so the
			// edit is undoable like a file import.
			FieldDefinition fd = _model.getFieldDefinition();
			CSVOption option = CSVOption.getInstance(fd);
			option.setQuote(false);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			IOType type = (fd instanceof XMLFieldDefinition) ? IOType.XML_TEXT :
				((fd instanceof JSONFieldDefinition) ? IOType.JSON_TEXT : IOType.CSV);
			String text = null;
			try {
				new Exporter(type).exportTo(fd, os, option);
				// The option's encoding is used both here and in the adapter when the text is
				// turned back into bytes, so the round trip stays consistent; if export throws,
				// text stays null.
				text = new String(os.toByteArray(), option.getEncoding());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			InlineEditorAdapter adapter = new InlineEditorAdapter(type, fd, option);
			com.pelvonia.asteria.flowbuilder2.dialog.TextDialog dlg = new com.pelvonia.asteria.flowbuilder2.dialog.TextDialog(adapter);
			dlg.setEncodingVisible(false);
			dlg.setLinefeedVisible(false);
			dlg.setText(text);
			dlg.setEditable(_model.isEditable());
			dlg.setVisible(true);
			
			if (dlg.isOk()) {
				doImport(adapter.getImportResult());
			}
			_table.requestFocus();
		}
	}
	
	/**
	 * Parses the edited text in canOk and keeps the result. OK is refused if parsing fails or a
	 * read-only column changed.
	 */
	private static class InlineEditorAdapter extends OkCancelAdapter {
		private IOType _type;
		private FieldDefinition _orgFd;
		private CSVOption _option;
		private Importer.Result _result = null;
		
		public InlineEditorAdapter(IOType type, FieldDefinition fd, CSVOption option) {
			_type = type;
			_orgFd = fd;
			_option = option;
		}
		
		public boolean canOk(TextDialog dlg) {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(dlg.getText().getBytes(_option.getEncoding()));
				_result = new Importer(_type, _orgFd.getType(), _orgFd.getAcceptTypes()).importFrom(is, _option);
			} catch (IOException e) {
				MessageDialog.showError(e.getMessage());
				return false;
			} catch (ImportException e) {
				MessageDialog.showError(e.getMessage());
				return false;
			}
			// With read-only columns the field count must match, and every read-only column is
			// compared position by position. Example: field 2 changing that column's value fails
			// with message 2031 naming the column.
			if (_orgFd.hasReadOnlyColumn()) {
				FieldDefinition newFd = _result.getFieldDefinition();
				if (_orgFd.size() != newFd.size()) {
					String msg = BuilderInfo.getInstance().getFormatString(2032);
				    MessageDialog.showError(msg);
					return false;
				}
				String[] names = _orgFd.getReadOnlyColumns();
				for (int i=0; i<names.length; i++) {
					for (int j=0; j<_orgFd.size(); j++) {
						String s1 = _orgFd.getField(j).getString(names[i]);
						String s2 = newFd.getField(j).getString(names[i]);
						if (!compare(s1, s2)) {
							String msg = BuilderInfo.getInstance().getFormatString(2031, names[i]);
						    MessageDialog.showError(msg);
							return false;
						}
					}
				}
			}
				
			return true;
		}
		
		/**
		 * Null-safe equality: two nulls match, and a null matches nothing else.
		 */
		private boolean compare(String s1, String s2) {
			if (s1 == null) {
				return (s2 == null);
			} else {
				return s1.equals(s2);
			}
		}
		
		public Importer.Result getImportResult() {
			return _result;
		}
	}
	
	private class ImportAction extends AbstractAction {
		public ImportAction() {
			int n = KeyEvent.VK_M;
			putValue(Action.NAME, UI.FIELD_POPUP_IMPORT + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			// File import is refused outright for definitions with read-only columns; only the
			// inline editor validates them.
			if (_model == null || !_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn()) {
				return;
			}
			
			FieldDefinition fd = _model.getFieldDefinition();
			FileChooserAccessory option = null;
			
			// The chooser accessory follows the definition kind; the CSV option is built from the
			// current definition.
			if (fd instanceof XMLFieldDefinition) {
				option = new XMLOption();
			} else if (fd instanceof JSONFieldDefinition) {
				option = new JSONOption();
			} else {
				option = CSVOption.getInstance(fd);
			}
			
			File current = FileChooserUtil.getCurrentDirectory();
			FieldFileChooser chooser = new FieldFileChooser(option, fd.supportImportTypes(), current);
			
			int ret = chooser.showOpenDialog(null);
			if (ret == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();
				IOType type = chooser.getSelectedType();
				
				try {
					Importer.Result result = new Importer(type, fd.getType(), fd.getAcceptTypes()).importFrom(f, option);
					doImport(result);
				} catch (ImportException ex) {
					MessageDialog.showError(ex.getMessage());
				} catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}
			// The directory is saved even when the dialog is cancelled, so the next chooser opens
			// there.
			FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
			_table.requestFocus();
		}
	}
	
	private class ExportAction extends AbstractAction {
		public ExportAction() {
			int n = KeyEvent.VK_X;
			putValue(Action.NAME, UI.FIELD_POPUP_EXPORT + "(" + (char)n + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(n));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_model == null) {
				return;
			}
			
			FieldDefinition fd = _model.getFieldDefinition();
			CSVOption option = null;
			// Nested definitions export without a CSV option, so null is passed through to the
			// chooser and exporter.
			if (!(fd instanceof NestedFieldDefinition)) {
				option = CSVOption.getInstance(fd);
			}
			
			File current = FileChooserUtil.getCurrentDirectory();
			FieldFileChooser chooser = new FieldFileChooser(option, fd.supportExportTypes(), current);
			
			int ret = chooser.showSaveDialog(null);
			if (ret == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();
				IOType type = chooser.getSelectedType();
				
				String filename = f.getName();
				// A name with no dot gets the chosen type's default extension; a dot anywhere, as
				// in "my.fields", suppresses it.
				if (filename.indexOf('.') == -1) {
					f = new File(f.getParent(), filename + type.getDefaultExt());
				}
				
				// Any answer other than Yes aborts, and that early return also skips saving the
				// directory and refocusing the table.
				if (f.exists()) {
					String msg = BuilderInfo.getInstance().getFormatString(1001, f.getName());
				    if (JOptionPane.showConfirmDialog(null, msg, AppConstants.APPLICATION_NAME, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				    	return;
				    }
				}
				// 0 is passed as the stream type when fields are edited without a stream
				// definition.
				int st = (_streamDef == null) ? 0 : _streamDef.getStreamType();
				try {
					new Exporter(type, st).exportTo(fd, f, option);
				} catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}
			FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
			_table.requestFocus();
		}
	}
	
	/**
	 * The type combo lists only the types the current definition accepts.
	 */
	private class InsertDialog extends DialogBase {
		private JTextField _txtFieldName;
		private JComboBox _cmbFieldType;
		
		public InsertDialog(JFrame parent) {
			super(parent, UI.NEW_FIELD_DIALOG);
			FieldDefinition fieldDef = _model.getFieldDefinition();
			
			_txtFieldName = new JTextField(20);
			addFieldComponent(UI.FIELD_NAME, _txtFieldName);
			
			_cmbFieldType = new JComboBox<com.pelvonia.asteria.flowlibrary2.stream.FieldType>(fieldDef.getAcceptTypes());
			addFieldComponent(UI.FIELD_TYPE, _cmbFieldType);
			
			setup();
		}
		
		/**
		 * The name must pass the model's checkName, and insertion happens at the selected row,
		 * mapped to a field index for nested tables.
		 */
		protected boolean doOkAction(ActionEvent e) {
			BuilderInfo.getInstance();
			String name = _txtFieldName.getText();
			if (!_model.checkName(name)) {
				return false;
			}
			String type = _cmbFieldType.getSelectedItem().toString();
			int idx = _table.getSelectedRow();
			if (_model instanceof NestedFieldTableModel) {
				NestedFieldTableModel xm = (NestedFieldTableModel)_model;
				idx = xm.getFieldIndex(idx);
			}
			
			if (!_model.insertField(name, type, idx)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * True only when a stream definition exists and carries a reference id.
	 */
	private boolean isReferDefinition() {
		if (_streamDef != null) {
			return _streamDef.getReferenceId() != null;
		} else {
			return false;
		}
	}
}
