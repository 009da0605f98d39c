/*
 * Builds the right-click menu for a field-definition table and carries out its commands: moving,
 * nesting, expanding, inserting and deleting fields, inline text editing, file import and export,
 * and stream aspect (XSF) actions. The three-argument constructor decides each item's enabled
 * state from the selected row, the model's editability, the name lock, read-only columns and
 * whether the stream definition carries a reference id. All inner actions read the outer `_table`,
 * `_model` and `_streamDef`, so these must be set before an action runs. Field edits go through
 * the `FieldDefinition`, which returns an `UndoableEdit` that is handed to the model's
 * `UndoManager`, and then the moved field is selected again. Both the file import and the inline
 * editor end in `doImport`, which fits the imported definition to the stream type or to the
 * table's definition type.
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
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLOption;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.OkCancelAdapter;
import com.pelvonia.gui.util.TextDialog;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/*****************************************************************************
 *
 * フィールドテーブルのポップアップメニューのクラス
 *
 *****************************************************************************/
public class FieldPopupMenu extends JPopupMenu {

	/** フィールドテーブル */
	private JTable _table;
	/** フィールドテーブルモデル */
	private FieldTableModel _model;
	/** StreamDefinition */
	private StreamDefinition _streamDef;
	/** 上へ移動 */
	private Action _moveUpAction;
	/** 下へ移動 */
	private Action _moveDownAction;
	/** 親フィールド化 */
	private Action _branchUpAction;
	/** 子フィールド化 */
	private Action _branchDownAction;
	/** 挿入 */
	private Action _insertAction;
	/** 削除 */
	private Action _deleteAction;
	/** 展開 */
	private Action _expandAction;
	/** 格納 */
	private Action _collapseAction;
	/** 参照定義 */
	private Action _referAction;

	/**
	 * Only creates and stores the eight actions; it adds nothing to the menu. `_model` stays null,
	 * so every stored action returns at once until `setModel` is called.
	 */
	public FieldPopupMenu(JTable table){
		_table       = table;
		_moveUpAction     = new MoveUpAction();
		_moveDownAction   = new MoveDownAction();
		_branchUpAction   = new BranchUpAction();
		_branchDownAction = new BranchDownAction();
		_insertAction     = new InsertAction();
		_deleteAction     = new DeleteAction();
		_expandAction     = new ExpandAction();
		_collapseAction   = new CollapseAction();
	}
	public JTable getTable(){ return _table; }
	public void setTable(JTable table){ _table = table; }
	public FieldTableModel getModel(){ return _model; }
	public void setModel(FieldTableModel model){ _model = model; }
	public StreamDefinition getStreamDefinition(){ return _streamDef; }
	public void setStreamDefinition(StreamDefinition sd){ _streamDef = sd; }
	public Action getMoveUpAction(){ return _moveUpAction; }
	public Action getMoveDownAction(){ return _moveDownAction; }
	public Action getBranchUpAction(){ return _branchUpAction; }
	public Action getBranchDownAction(){ return _branchDownAction; }
	public Action getInsertAction(){ return _insertAction; }
	public Action getDeleteAction(){ return _deleteAction; }
	public Action getExpandAction(){ return _expandAction; }
	public Action getCollapseAction(){ return _collapseAction; }

	/**
	 * Fills the menu right away from the current selection, and each item's enabled state is fixed
	 * here. The actions built here are fresh instances that are never stored in the action fields,
	 * so the action getters return null for a menu made this way.
	 */
	public FieldPopupMenu(JTable table, FieldTableModel model, StreamDefinition sd){

		_table  = table;
		_model  = model;
		_streamDef = sd;
		FieldDefinition    fieldDef = model.getFieldDefinition();
		// `getSelectedField` reads `_table` and `_model`, so the assignments above must come
		// first.
		Field              f        = getSelectedField();

		XMLFieldDefinition xdef = null;
		boolean bXML = (fieldDef instanceof XMLFieldDefinition);
		if(bXML)xdef = (XMLFieldDefinition)fieldDef;
		int row      = table.getSelectedRow();
		int rowCount = table.getRowCount();
		// A definition with a reference id is treated as not editable: moving, nesting, inserting,
		// deleting, importing and the inline editor are all disabled for it.
		boolean bReferDef = (sd != null && sd.getReferenceId() != null);

		Action action = null;

		if(bXML){
			// For XML definitions the selected field is cast to `FieldXML`. A null `f` casts
			// without error, and the `f != null` test below runs before `hasChild` is reached.
			FieldXML xf = (FieldXML)f;
			//------------------------------------------------------------
			// XMLFieldDefinition(FieldXML)の場合
			//------------------------------------------------------------
			// 展開
			action = new ExpandAction();
			action.setEnabled(f != null && xdef.hasChild(xf) && !xf.isExpand());
			add(action);
			// 格納
			action = new CollapseAction();
			action.setEnabled(f != null && xdef.hasChild(xf) && xf.isExpand());
			add(action);
			// セパレータ
			addSeparator();
		}
		// 上へ移動
		action = new MoveUpAction();
		action.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && fieldDef.canMoveUp(f) && !bReferDef);
		add(action);
		// 下へ移動
		action = new MoveDownAction();
		action.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && fieldDef.canMoveDown(f) && !bReferDef);
		add(action);
		// セパレータ
		addSeparator();
		if(bXML){
			// 親フィールド化
			action = new BranchUpAction();
			action.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && xdef.canBranchUp(f) && !bReferDef);
			add(action);
			// 子フィールド化
			action = new BranchDownAction();
			action.setEnabled(model.isEditable() && f != null && !fieldDef.isNameLock() && xdef.canBranchDown(f) && !bReferDef);
			add(action);
			// セパレータ
			addSeparator();
		}
		// 挿入
		action = new InsertAction();
		// The enable test mirrors the guard in `InsertAction.actionPerformed`, which also refuses
		// row 0 for a `FieldXML` selection.
		action.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && f != null && !bReferDef);
		if(bXML && row == 0){
			// XMLで一番上の場合は無効
			action.setEnabled(false);
		}
		add(action);
		// 削除
		action = new DeleteAction();
		action.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && f != null && !bReferDef);
		add(action);
		// セパレータ
		addSeparator();
		if(bXML){
			// 名前空間
			action = new NamespaceAction();
			add(action);
		}
		// インラインエディタ
		action = new InlineEditorAction();
		action.setEnabled(!bReferDef);
		add(action);
		// セパレータ
		addSeparator();
		// インポート
		action = new ImportAction();
		action.setEnabled(model.isEditable() && !fieldDef.hasReadOnlyColumn() && !bReferDef);
		add(action);
		// エクスポート
		action = new ExportAction();
		// Export only reads the definition, so it depends only on there being at least one field,
		// not on editability or a reference.
		action.setEnabled(fieldDef.size() > 0);
		add(action);
		// セパレータ
		addSeparator();
		// The XSF items appear only for an editable table with a stream definition that is not a
		// pass-through stream.
		if(sd != null && !isStreamPassThrough(sd) && model.isEditable()){
			// XSFメニューを表示する
			//        + New最小構成XSF
			//        + NEWコピー     (編集可能の場合のみ有効)
			//        |
			//        + 編集／削除   (XSFが指定されている場合有効)
			boolean enabledDefSet = !sd.isReadOnly() && model.isEditable() && !fieldDef.isNameLock();
			if(!bReferDef){
				// This defaults to true. If the root context is not a `ServerHomeNode`, or if
				// listing fails and the exception is printed, the menu behaves as if XSF entries
				// exist and never offers the New item.
				boolean existsXsf = true;
				try{
					Application app  = Application.getInstance();
					ServerHomeNode shn = null;
					if(app.getCurrentRootContext() instanceof ServerHomeNode)shn = (ServerHomeNode)app.getCurrentRootContext();
					if(shn != null){
						Map<String, AspectModel.XsfEntry<String,String>> xsfEnt = AspectUtil.xsfList(shn.getClient());
						existsXsf = !xsfEnt.isEmpty();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// Mode 1 offers Copy and mode 2 offers Refer plus Add. For example, with existsXsf
				// true, mode 2 and enabledDefSet true, the menu gets Refer then Add. With
				// existsXsf false, only New is added, whatever the mode.
				int mode = AspectUtil.operationMode(sd);
				if(!existsXsf){
					//+New最小構成XSF
					action = new AspectAction.NewXsfAction(this);
					action.setEnabled(enabledDefSet);
					add(action);
				}
				else if(mode == 1 && enabledDefSet){
					action = new AspectAction.CopyAction(this);
					action.setEnabled(enabledDefSet);
					add(action);
				}
				else if(mode == 2 && enabledDefSet){
					action = new AspectAction.ReferAction(this);
					action.setEnabled(enabledDefSet);
					add(action);
				}
				if(mode == 2 && enabledDefSet && existsXsf){
					action = new AspectAction.AddAction(this);
					action.setEnabled(enabledDefSet);
					add(action);
				}
			}
			else{
				// When the definition already refers to another, only Edit and Remove are offered,
				// and both share the same enabled flag.
				action = new AspectAction.EditAction(this);
				action.setEnabled(enabledDefSet);
				add(action);
				action = new AspectAction.RemoveAction(this);
				action.setEnabled(enabledDefSet);
				add(action);
			}
		}

		// Called last so the customization sees every item added above.
		DockingMenuCustomizer.customize(this, _table);
	}

	/**
	 * Requires the running `Application` to be a `DesignerApp`, because the stream pane's editable
	 * property feeds the pass-through test.
	 */
	private boolean isStreamPassThrough(StreamDefinition sd) {

		DesignerApp app = (DesignerApp)Application.getInstance();

		return AspectUtil.isStreamPassThrough(app.getStreamPane().getPropertyEditable(), sd);
	}

	/**
	 * Returns null when no row is selected, because `getSelectedRow` gives -1. Every action treats
	 * that null as "do nothing".
	 */
	private Field getSelectedField(){

		int row = _table.getSelectedRow();
		if(row == -1)return null;

		return getField(row);
	}

	/**
	 * For XML models, table rows are the visible rows, so the row is mapped to a field index
	 * through `getFieldIndex`. Other models map rows to field indices one to one.
	 */
	private Field getField(int row){

		FieldDefinition fieldDef = _model.getFieldDefinition();

		if (_model instanceof XMLFieldTableModel) {

			int idx = ((XMLFieldTableModel)_model).getFieldIndex(row);
			return fieldDef.getField(idx);
		}

		return fieldDef.getField(row);
	}

	/**
	 * Finds `f` by identity among the rows from start to end-1. With start 0 it scans backward
	 * from end-1, which `MoveUpAction` uses to search the rows above the old one. Otherwise it
	 * scans forward. If there is no match it returns 0, so row 0 gets selected.
	 */
	private int searchRowIndex(Field f, int start, int end){

		if(start == 0){
			for(int i = end - 1; i >= start; i--){
				Field other = getField(i);
				if(f == other)return i;
			}
		}
		else{
			for(int i = start; i < end; i++){
				Field other = getField(i);
				if(f == other)return i;
			}
		}

		return 0;
	}

	/**
	 * Applies an import result. With a stream definition it reconciles the stream type first,
	 * asking the user when types differ. Without one it silently converts the result to the
	 * table's definition type.
	 */
	private void doImport(Importer.Result result){

		UndoManager um = _model.getUndoManager();

		if(_streamDef != null){

			FieldDefinition fd = result.getFieldDefinition();
			int st = result.getStreamType();
			// A stream type of 0 means the imported data names none, so the current stream type is
			// kept and no prompt appears.
			if (st == 0) {
				st = _streamDef.getStreamType();
			}
			else if (st != _streamDef.getStreamType()) {

				boolean bConvert = false;
				BuilderInfo mf = BuilderInfo.getInstance();
				String s1 = StreamType.toString(st);
				String s2 = StreamType.toString(_streamDef.getStreamType());

				// If the stream accepts the imported type: Yes keeps that type unconverted, No
				// converts to the current type, and any other answer aborts. If it does not accept
				// it: Yes converts and anything else aborts.
				if (_streamDef.isAcceptType(st)) {
					String msg = mf.getFormatString(1003, new Object[]{s1, s2});
					int confirm = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
					if      (confirm == JOptionPane.YES_OPTION)     bConvert = false;
					else if (confirm == JOptionPane.NO_OPTION)      bConvert = true;
					else                                            return;
				}
				else {
					String msg = mf.getFormatString(1002, new Object[]{s1, s2});
					int confirm = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION);
					if(confirm == JOptionPane.YES_OPTION)   bConvert = true;
					else                                    return;
				}
				// Conversion uses the field-definition type and accepted field types that the
				// current stream type's metadata gives, and st is reset so the stream type stays
				// as it is.
				if (bConvert) {
					st = _streamDef.getStreamType();
					StreamMetaData meta = StreamMetaData.getInstance(st);
					fd = FieldDefinitionFactory.convert(fd, meta.getFieldDefinitionType(), meta.getAcceptFieldTypes());
				}
			}
			// st differs from the current stream type only when the user chose to keep the
			// imported type.
			UndoableEdit undo = _streamDef.importFieldDefinition(st, fd);
			// The edit is recorded only when both the manager and the edit exist, with the stream
			// definition as the event source.
			if(um != null && undo != null){
				um.undoableEditHappened(new UndoableEditEvent(_streamDef ,undo));
			}
		}
		else{

			FieldDefinition fd = _model.getFieldDefinition();
			FieldDefinition newFd = result.getFieldDefinition();
			// Conversion happens only when the type names differ, using the table definition's
			// accepted types.
			if(!newFd.getType().equals(fd.getType())){
				newFd = FieldDefinitionFactory.convert(newFd, fd.getType(), fd.getAcceptTypes());
			}
			UndoableEdit undo = fd.importFieldDefinition(newFd);
			if(um != null && undo != null){
				um.undoableEditHappened(new UndoableEditEvent(fd ,undo));
			}
		}
	}

	/**
	 * Without a stream definition there is nothing to refer to, so this returns false.
	 */
	private boolean isReferDefinition(){

		if(_streamDef != null){
			return (_streamDef.getReferenceId() != null);
		}
		return false;
	}

	/*************************************************************************
	 *
	 * 上へ移動
	 *
	 *************************************************************************/
	private class MoveUpAction extends AbstractAction {

		public MoveUpAction () {

			int mnemonic = 'U';
			// The mnemonic letter is shown in the label, for example the move-up text followed by
			// "(U)".
			putValue(NAME, UI.FIELD_POPUP_MOVE_UP  + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			// The guards repeat the menu's enable tests because actions from the one-argument
			// constructor are never disabled and can run in any state.
			if (_table == null || _model == null ||
					!_model.isEditable() || isReferDefinition()) {
				return;
			}

			FieldDefinition fd = _model.getFieldDefinition();
			Field           f  = getSelectedField();
			if (f == null || !fd.canMoveUp(f) || fd.isNameLock())return;

			int row      = _table.getSelectedRow();
			UndoableEdit undo = fd.moveUp(f);
			if(_model.getUndoManager() != null && undo != null){
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			// In an XML table the field's new visible row need not be the row just above, so it is
			// found by identity among the rows above the old one. A flat table simply moves one
			// row, for example from row 3 to row 2.
			if(fd instanceof XMLFieldDefinition){
				row = searchRowIndex(f, 0, row);
			}
			else{
				row--;
			}
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 下へ移動
	 *
	 *************************************************************************/
	private class MoveDownAction extends AbstractAction {

		public MoveDownAction () {

			int mnemonic = 'D';
			putValue(NAME, UI.FIELD_POPUP_MOVE_DOWN  + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!_model.isEditable() || isReferDefinition()) {
				return;
			}

			FieldDefinition fd = _model.getFieldDefinition();
			Field           f  = getSelectedField();
			if (f == null || !fd.canMoveDown(f) || fd.isNameLock())return;

			int row           = _table.getSelectedRow();
			UndoableEdit undo = fd.moveDown(f);
			if(_model.getUndoManager() != null && undo != null){
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			// This is the mirror of move-up: XML searches forward from the old row to the last
			// row, while a flat table selects old row + 1.
			if(fd instanceof XMLFieldDefinition){
				row = searchRowIndex(f, row, _table.getRowCount());
			}
			else{
				row++;
			}
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 親フィールド
	 *
	 *************************************************************************/
	private class BranchUpAction extends AbstractAction {

		public BranchUpAction () {

			int mnemonic = 'P';
			putValue(NAME, UI.FIELD_POPUP_BRANCH_UP  + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!(_model instanceof XMLFieldTableModel) || !_model.isEditable() || isReferDefinition()) {
				return;
			}

			XMLFieldDefinition fd = (XMLFieldDefinition)_model.getFieldDefinition();
			FieldXML           f  = (FieldXML)getSelectedField();
			// Besides `canBranchUp`, the name lock blocks restructuring, because nesting changes
			// field positions.
			if (f == null || !fd.canBranchUp(f) || fd.isNameLock())return;

			int row      = _table.getSelectedRow();
			UndoableEdit undo = fd.branchUp(f);
			if(_model.getUndoManager() != null && undo != null){
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			// The field is relocated by identity from its old row to the table end. If it is not
			// found, row 0 is selected.
			row = searchRowIndex(f, row, _table.getRowCount());
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 子フィールド
	 *
	 *************************************************************************/
	private class BranchDownAction extends AbstractAction {

		public BranchDownAction () {

			int mnemonic = 'S';
			putValue(NAME, UI.FIELD_POPUP_BRANCH_DOWN  + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!(_model instanceof XMLFieldTableModel) || !_model.isEditable() || isReferDefinition()) {
				return;
			}

			XMLFieldDefinition fd = (XMLFieldDefinition)_model.getFieldDefinition();
			FieldXML           f  = (FieldXML)getSelectedField();
			if (f == null || !fd.canBranchDown(f) || fd.isNameLock())return;

			int row           = _table.getSelectedRow();
			UndoableEdit undo = fd.branchDown(f);
			if(_model.getUndoManager() != null && undo != null){
				_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
			}
			// The parent is expanded before the search so the field that was moved under it still
			// has a visible row. Otherwise `searchRowIndex` would miss it and fall back to row 0.
			FieldXML parent = fd.getParent(f);
			if(parent != null && !parent.isExpand()){
				parent.setExpand(true);
			}
			row = searchRowIndex(f, row, _table.getRowCount());
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 展開
	 *
	 *************************************************************************/
	private class ExpandAction extends AbstractAction {

		public ExpandAction () {

			int mnemonic = 'E';
			putValue(NAME, UI.FIELD_POPUP_EXPAND  + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!(_model instanceof XMLFieldTableModel) || isReferDefinition()) {
				return;
			}

			XMLFieldDefinition fd = (XMLFieldDefinition)_model.getFieldDefinition();
			FieldXML           f  = (FieldXML)getSelectedField();
			// Expanding is not an edit: it needs no editability and records no undo, only toggling
			// the view flag.
			if (f == null || f.isExpand() || !fd.hasChild(f))return;

			int row = _table.getSelectedRow();
			f.setExpand(true);
			// The structure event is needed because the number of visible rows changes.
			// Re-selecting the same index works because expanding only adds rows after the
			// selected field.
			_model.fireTableStructureChanged();
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 格納
	 *
	 *************************************************************************/
	private class CollapseAction extends AbstractAction {

		public CollapseAction () {

			int mnemonic = 'C';
			putValue(NAME, UI.FIELD_POPUP_COLLAPSE + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!(_model instanceof XMLFieldTableModel) || isReferDefinition()) {
				return;
			}

			XMLFieldDefinition fd = (XMLFieldDefinition)_model.getFieldDefinition();
			FieldXML           f  = (FieldXML)getSelectedField();
			if (f == null || !f.isExpand() || !fd.hasChild(f))return;

			int row = _table.getSelectedRow();
			f.setExpand(false);
			// Collapsing removes only rows below the selected field, so its index is still valid
			// to re-select after the structure event.
			_model.fireTableStructureChanged();
			_table.getSelectionModel().setSelectionInterval(row, row);
		}
	}


	/*************************************************************************
	 *
	 * 挿入
	 *
	 *************************************************************************/
	private class InsertAction extends AbstractAction {

		public InsertAction () {

			int mnemonic = 'I';
			putValue(NAME, UI.FIELD_POPUP_INSERT + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn() || isReferDefinition()) {
				return;
			}

			Field f = getSelectedField();
			if (f == null)return;

			int row = _table.getSelectedRow();
			// This matches the menu's rule that XML insertion is unavailable on the top row.
			if (f instanceof FieldXML && row == 0)return;

			Application app  = Application.getInstance();
			// The insertion itself happens in `InsertDialog.doOkAction`. This method only opens
			// the dialog and then returns focus to the table.
			InsertDialog dlg = new InsertDialog(app.getMainFrame());
			dlg.setVisible(true);
			_table.requestFocus();
		}
	}


	/*************************************************************************
	 *
	 * 削除
	 *
	 *************************************************************************/
	private class DeleteAction extends AbstractAction {

		public DeleteAction () {

			int mnemonic = 'R';
			putValue(NAME, UI.FIELD_POPUP_DELETE + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_table == null || _model == null ||
					!_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn() || isReferDefinition()) {
				return;
			}

			// Any in-progress cell edit is discarded before rows are removed, so no edit is
			// applied to a row that is going away.
			if (_table.getCellEditor() != null)_table.getCellEditor().cancelCellEditing();

			Field f = getSelectedField();
			if (f == null)return;

			int            idx = _table.getSelectedRow();
			FieldDefinition fd = _model.getFieldDefinition();
			// Returns when the selected row index is not below the definition's field count.
			if (idx >= fd.size())return;

			if (_model instanceof XMLFieldTableModel) {

				// XML fields are stored in order with depths, and the field's descendants are the
				// following run with greater depth. For example, with depths [0,1,2,1,0] and start
				// 1, end moves to 2 and then stops at 3, so fields 1 and 2 are removed.
				int start = ((XMLFieldTableModel)_model).getFieldIndex(idx);
				FieldXML sf = (FieldXML)fd.getField(start);

				// 子孫フィールドもまとめて削除する
				int end = start + 1;
				while (end < fd.size()) {

					FieldXML ef = (FieldXML)fd.getField(end);
					if (ef.getDepth() <= sf.getDepth())break;
					end++;
				}
				UndoableEdit undo = fd.remove(start, end);
				if(_model.getUndoManager() != null && undo != null){
					_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
				}
			}
			else {
				// A flat definition removes only the selected field.
				UndoableEdit undo = fd.remove(f);
				if(_model.getUndoManager() != null && undo != null){
					_model.getUndoManager().undoableEditHappened(new UndoableEditEvent(fd, undo));
				}
			}
			_model.fireTableStructureChanged();
			// Keeps the same row index selected, which now shows whatever followed the removed
			// rows.
			_table.getSelectionModel().setSelectionInterval(idx, idx);
		}
	}


	/*************************************************************************
	 *
	 * 名前空間
	 *
	 *************************************************************************/
	private class NamespaceAction extends AbstractAction {

		public NamespaceAction () {

			int mnemonic = 'N';
			putValue(NAME, UI.FIELD_POPUP_NAMESPACE + "(" + (char)mnemonic  + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			Application app  = Application.getInstance();
			// The model is cast to `XMLFieldTableModel`. This item is added to the menu only for
			// XML definitions.
			NamespaceDialog dlg = new NamespaceDialog(app.getMainFrame(), (XMLFieldTableModel)_model);
			dlg.setVisible(true);
			_table.requestFocus();
		}
	}


	/*************************************************************************
	 *
	 * インラインエディター
	 *
	 *************************************************************************/
	private class InlineEditorAction extends AbstractAction {

		public InlineEditorAction () {

			int mnemonic = 'L';
			putValue(NAME, UI.FIELD_POPUP_INLINE_EDITOR + "(" + (char)mnemonic  + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_model == null) return;

			FieldDefinition fd = _model.getFieldDefinition();

			// The definition is exported to text (XML text or CSV without quotes) and decoded with
			// the option's encoding. The same option goes to the adapter, so parsing back uses the
			// same settings. If export fails, the error is printed and the dialog opens with null
			// text.
			CSVOption option = CSVOption.getInstance(fd);
			option.setQuote(false);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			IOType type = (fd instanceof XMLFieldDefinition) ? IOType.XML_TEXT : IOType.CSV;
			String text = null;
			try {
				new Exporter(type).exportTo(fd, os ,option);
				text = new String(os.toByteArray(), option.getEncoding());
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}

			InlineEditorAdapter adapter = new InlineEditorAdapter(type, fd, option);
			com.pelvonia.asteria.flowbuilder2.dialog.TextDialog dlg = new com.pelvonia.asteria.flowbuilder2.dialog.TextDialog(adapter);
			dlg.setEncodingVisible(false);
			dlg.setLinefeedVisible(false);
			dlg.setText(text);
			dlg.setEditable(_model.isEditable());
			dlg.setVisible(true);

			// 入力が発生した場合はインポートする
			if (dlg.isOk()) {

				doImport(adapter.getImportResult());
			}
			_table.requestFocus();
		}
	}


	/*************************************************************************
	 *
	 * インポート
	 *
	 *************************************************************************/
	private class ImportAction extends AbstractAction {

		public ImportAction () {

			int mnemonic = 'M';
			putValue(NAME, UI.FIELD_POPUP_IMPORT + "(" + (char)mnemonic  + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_model == null || !_model.isEditable() || _model.getFieldDefinition().hasReadOnlyColumn())return;

			FieldDefinition fd = _model.getFieldDefinition();

			FileChooserAccessory option = null;
			// XML imports use an `XMLOption` accessory in the chooser, and other definitions use
			// their `CSVOption`. The chosen option is then passed to the importer.
			if (fd instanceof XMLFieldDefinition) {
				option = new XMLOption();
			}
			else {
				option = CSVOption.getInstance(fd);
			}

			File current = FileChooserUtil.getCurrentDirectory();
			FieldFileChooser chooser = new FieldFileChooser(option, fd.supportImportTypes(), current);
			int ret = chooser.showOpenDialog(null);
			// 0 is `JFileChooser.APPROVE_OPTION`, so cancelling skips the import.
			if (ret == 0) {

				File f     = chooser.getSelectedFile();
				IOType type = chooser.getSelectedType();

				try {
					// The importer receives the table's definition type and accepted types, and
					// `doImport` may still convert the result.
					Importer.Result result = new Importer(type, fd.getType(), fd.getAcceptTypes()).importFrom(f, option);

					doImport(result);
				}
				catch (ImportException ex) {
					MessageDialog.showError(ex.getMessage());
				}
				catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}

			// The chooser directory is remembered even when the dialog was cancelled or the import
			// failed.
			FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
			_table.requestFocus();
		}
	}


	/*************************************************************************
	 *
	 * エクスポート
	 *
	 *************************************************************************/
	private class ExportAction extends AbstractAction {

		public ExportAction () {

			int mnemonic = 'X';
			putValue(NAME, UI.FIELD_POPUP_EXPORT + "(" + (char)mnemonic  + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {

			if (_model == null) return;

			FieldDefinition fd = _model.getFieldDefinition();

			CSVOption option = null;
			// XML exports pass a null option to the chooser and exporter. Other definitions get
			// their CSV settings.
			if (!(fd instanceof XMLFieldDefinition)) {
				option = CSVOption.getInstance(fd);
			}

			File current = FileChooserUtil.getCurrentDirectory();
			FieldFileChooser chooser = new FieldFileChooser(option, fd.supportExportTypes(), current);
			int ret = chooser.showSaveDialog(null);
			if (ret == 0) {

				File f      = chooser.getSelectedFile();
				IOType type = chooser.getSelectedType();
				// 拡張子が無い場合はデフォルトの拡張子を付ける
				String filename = f.getName();
				// The default extension is added only when the name has no dot. For example,
				// "fields" gets the type's default extension, but "fields.bak" is kept unchanged.
				if (filename.indexOf('.') == -1) {
					f = new File(f.getParent(), filename + type.getDefaultExt());
				}
				// Declining the overwrite returns at once, so the current directory is not
				// remembered and focus does not return to the table.
				if (f.exists()) {
					BuilderInfo mf = BuilderInfo.getInstance();
					String msg = mf.getFormatString(1001, f.getName());
					if (JOptionPane.showConfirmDialog(
								null, msg, AppConstants.APPLICATION_NAME, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}
				}

				// 0 stands for "no stream type", the same value `doImport` treats as "keep the
				// current type".
				int st;
				if (_streamDef == null) {
					st = 0;
				}
				else {
					st = _streamDef.getStreamType();
				}

				try {
					new Exporter(type, st).exportTo(fd, f, option);
				}
				catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}

			FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
			_table.requestFocus();
		}
	}


	/*************************************************************************
	 *
	 * 挿入ダイアログ
	 *
	 *************************************************************************/
	private class InsertDialog extends DialogBase {

		private JTextField _txtFieldName;
		private JComboBox _cmbFieldType;

		/**
		 * Reads `_model` while building, so the model must be set before the dialog is created.
		 * The type list is the definition's accepted types.
		 */
		public InsertDialog(JFrame parent) {

			super(parent, UI.NEW_FIELD_DIALOG);

			FieldDefinition fieldDef = _model.getFieldDefinition();

			_txtFieldName = new JTextField(20);
			addFieldComponent(UI.FIELD_NAME, _txtFieldName);

			_cmbFieldType = new JComboBox(fieldDef.getAcceptTypes());
			addFieldComponent(UI.FIELD_TYPE, _cmbFieldType);

			setup();
		}

		/**
		 * Returns false when `checkName` rejects the name or `insertField` fails, so the OK does
		 * not complete. The model performs both checks.
		 */
		protected boolean doOkAction(ActionEvent e) {

			BuilderInfo mf = BuilderInfo.getInstance();

			String name = _txtFieldName.getText();
			if (!_model.checkName(name))return false;

			String type = _cmbFieldType.getSelectedItem().toString();

			// The visible row is mapped to a field index the same way as in `getField`, so the new
			// field goes at the selected field's position.
			int idx = _table.getSelectedRow();
			if (_model instanceof XMLFieldTableModel) {
				XMLFieldTableModel xm = (XMLFieldTableModel)_model;
				idx = xm.getFieldIndex(idx);
			}

			if (!_model.insertField(name, type, idx))return false;

			return true;
		}
	}


	/*************************************************************************
	 *
	 * インラインエディタアダプター
	 *
	 *************************************************************************/
	private static class InlineEditorAdapter extends OkCancelAdapter {

		/**
		 * Parses the inline editor's text when OK is pressed and keeps the parsed result for
		 * `InlineEditorAdapter.getImportResult`, which returns null until `canOk` has succeeded.
		 */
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
				// The text is encoded with the same encoding used to decode the export, so text
				// that has not been edited parses back to the same data.
				ByteArrayInputStream is = new ByteArrayInputStream(dlg.getText().getBytes(_option.getEncoding()));
				_result = new Importer(_type, _orgFd.getType(), _orgFd.getAcceptTypes()).importFrom(is, _option);
			}
			catch (IOException e) {
				MessageDialog.showError(e.getMessage());
				return false;
			}
			catch (ImportException e) {
				MessageDialog.showError(e.getMessage());
				return false;
			}

			// ReadOnlyカラムを持つ場合は差異をチェック
			if (_orgFd.hasReadOnlyColumn()) {

				FieldDefinition newFd = _result.getFieldDefinition();

				// フィールド数
				if (_orgFd.size() != newFd.size()) {
					String msg = BuilderInfo.getInstance().getFormatString(2032);
					MessageDialog.showError(msg);
					return false;
				}
				// データ比較
				String[] names = _orgFd.getReadOnlyColumns();
				for (int i = 0; i < names.length; i++) {
					for (int j = 0; j < _orgFd.size(); j++) {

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
		 * Two nulls count as equal, while null and any non-null string do not.
		 */
		private boolean compare(String s1, String s2) {

			if (s1 == null) return s2 == null;

			return s1.equals(s2);
		}

		public Importer.Result getImportResult() {
			return _result;
		}
	}
}
