/*
 * Recomputes a function's output count whenever a property this listener watches changes. In
 * "split" MultiFields mode the count comes from the SELECT fields parsed from the SQL property;
 * otherwise one output is kept. The change goes through an output change action whose undo is
 * attached to the event, after which the function's structure change is fired.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.plugin.FunctionOutputPropertyListener;
import com.pelvonia.asteria.flowbuilder2.plugin.SimplePropertyController;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * <code>SQL</code> 속성 변경 시 실행되는 리스너
 */
public class TableDBSQLListener extends FunctionOutputPropertyListener {
	// property names
	private static final String P_SQL = "SQL";
	private static final String P_MULTI_FIELDS = "MultiFields";
	
	private static final String S_MULTI_OUTPUT = "split";
	private static final String S_CONCATENATE = "concat";

	private static final String A_DRAW_NUMBER = "drawNumber";
	
	/**
	 * Read from the drawNumber attribute in setup and passed to each output change action.
	 */
	private boolean _bDrawNumber = false;
	
	/**
	 * 설정
	 * @param el XML 노드
	 */
	public void setup(Element el) {
		if (el.getAttributeNode(A_DRAW_NUMBER) != null) {
			_bDrawNumber = Boolean.valueOf(el.getAttribute(A_DRAW_NUMBER)).booleanValue();
		}
	}
	
	public void propertyChanged(PropertyChangeEvent e) {
		Property prop = e.getProperty();
		if (!(prop.getOwner() instanceof Function)) {
			return;
		}
		
		Function f = (Function)prop.getOwner();
		Property sqlProp = f.getProperty(P_SQL);
		
		String sql = sqlProp != null ? sqlProp.getValueAsString() : null;
		
		ArrayList<String> sqlFields = new ArrayList<String>();
		if (sql != null) {
			TableDBUtil.getSelectFieldList(sql, sqlFields);
		}
		
		
		Property outputMode = f.getProperty(P_MULTI_FIELDS);
		boolean bMultiOutput = outputMode != null && S_MULTI_OUTPUT.equalsIgnoreCase(outputMode.getValueAsString());
		
		
		// In split mode, a SQL selecting three fields gives three outputs; an empty or missing SQL
		// still yields one output.
		int n = bMultiOutput ? sqlFields.size() : 1;
		if (n < 1) n = 1;
			
		UndoManager um = UndoManager.getCurrentUndoManager();
		// Passes to the change action whether the current undo manager reports that it is in
		// process.
		boolean bUndoProcess = (um != null && um.inProcess());
		UndoableEdit undo = new SimplePropertyController.OutputChangeAction(n, _bDrawNumber).change(f, f, bUndoProcess);
		if (undo != null) {
			e.addUndo(undo);
		}
		
		f.fireStructureChanged();
	}
}
