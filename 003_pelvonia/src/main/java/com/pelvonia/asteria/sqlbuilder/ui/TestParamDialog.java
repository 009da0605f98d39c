/*
 * Modal dialog that lists a Table's columns in a three-column grid backed by TestParamModel and
 * lets the user enter a test value per column through ValueCellEditor. Edits are written straight
 * into the Column objects. After the dialog closes, isOK tells whether it was confirmed, and
 * getParams and getSQLTypeMap read names, values and types back from that same Table.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * 테스트 파라미터 설정 대화 상자.
 */
public class TestParamDialog extends JDialog {

	/* 파라미터를 표시할 테이블. */
	private JTable _jtable;

	/* 테이블 모델 */
	private TestParamModel _model;
	
	/* 종료 컨트롤. */
	private DialogCloser _closer;

	/**
	 * 생성자.
	 */
	public TestParamDialog(JDialog owner, Table table) {
		super(owner, Resource.getString("SQLPane.SELECT_TEST"), true);

		/* 닫기 조작 시 숨긴다. */
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		/* 테이블 */
		_model = new TestParamModel(table);
		_jtable = new JTable(_model);
		_jtable.getTableHeader().setReorderingAllowed(false);
		_jtable.getSelectionModel().setSelectionMode(
			ListSelectionModel.SINGLE_SELECTION);

		/* 값 셀 에디터를 할당한다. */
		TableColumn vCol = 
			_jtable.getColumnModel().getColumn(2);

		/* 편집기 할당 */
		vCol.setCellEditor(new ValueCellEditor());

		/* 컨트롤 추가 */
		getContentPane().add(new JScrollPane(_jtable));

		/* 종료 컨트롤. 닫기 전에 현재 편집 사항을 커밋한다. */
		_closer = new DialogCloser(this, true, true){
			protected boolean canClose() {
				// Committing an active edit here pushes the typed value into the model before the
				// dialog hides; without it, the cell still being edited would be missing from
				// getParams.
				TableCellEditor te = _jtable.getCellEditor();
				if(te != null) {
					te.stopCellEditing();
				}
				return true;
			}
		};
		getContentPane().add(_closer, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * 확인/취소 여부를 조사한다.
	 */
	public boolean isOK() {
		return _closer.isOK();
	}

	/**
	 * 테스트 파라미터 리스트를 얻는다.
	 */
	public VariableList getParams() {
		VariableList ret = new VariableList();

		Table t = _model.getTable();
		for(int i = 0; i < t.getColumnCount(); i++){
			Column col = t.getColumn(i);
			Value v = col.getValue();
			if(v == null) {
				// A column left empty still gets an entry, holding a Value built from a null
				// string, so every column name appears in the result.
				v = new Value((String)null);
			} 
			ret.putValue(col.getName(), v);
		}
		
		return ret;
	}
	
	/**
	 * 컬럼 -> SQL 타입 매핑을 얻는다.
	 */
	public Map getSQLTypeMap() {
		Map map = new HashMap();

		Table t = _model.getTable();
		for(int i = 0; i < t.getColumnCount(); i++){
			Column col = t.getColumn(i);
			// If two columns share a name, the HashMap keeps the type of the later one.
			map.put(col.getName(), col.getType());
		}

		return map;
	}
}
