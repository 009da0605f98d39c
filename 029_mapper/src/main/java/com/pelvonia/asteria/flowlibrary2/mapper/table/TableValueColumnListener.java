/*
 * Sets a function's output count from its value column list when its file type is CSV, and to one
 * output otherwise. A change to FileType re-reads the ValueColumn property. A change to any other
 * watched property parses that property's own value as the column list. The new count is applied
 * through an output change action whose undo is attached to the event, and then the structure
 * change is fired.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.plugin.FunctionOutputPropertyListener;
import com.pelvonia.asteria.flowbuilder2.plugin.SimplePropertyController;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.undo.UndoManager;

import java.util.StringTokenizer;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * <code>ValueColumn</code> 속성 변경 시 실행되는 리스너
 */
public class TableValueColumnListener extends FunctionOutputPropertyListener {
	// property names
	private static final String P_FILE_TYPE = "FileType";
	private static final String S_MODE_CSV = "CSV";
	private static final String P_VALUE_COLUMN = "ValueColumn";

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
		
		Function f = (Function)e.getProperty().getOwner();

		int[] cols = null;
		
		try {
			if (prop.getName().equals(P_FILE_TYPE)) {
				if (S_MODE_CSV.equals(prop.getValueAsString())) {
					cols = parseCommaSeparatedIntegers(f.getProperty(P_VALUE_COLUMN).getValueAsString());
				}
			} else if (S_MODE_CSV.equals(f.getProperty(P_FILE_TYPE).getValueAsString())) {
				cols = parseCommaSeparatedIntegers(prop.getValueAsString());
			}
		
		} catch (NumberFormatException e1) {
		}
		
		// ValueColumn "2,4,5" gives three outputs; a non-CSV file type, an empty list or a
		// non-numeric entry gives one.
		int n = cols == null ? 0 : cols.length;
		if (n < 1) {
			n = 1;
		}
		
		UndoManager um = UndoManager.getCurrentUndoManager();
		boolean bUndoProcess = (um != null && um.inProcess());
		UndoableEdit undo = new SimplePropertyController.OutputChangeAction(n, _bDrawNumber).change(f, f, bUndoProcess);
		if (undo != null) {
			e.addUndo(undo);
		}

		f.fireStructureChanged();
	}
	
	/**
	 * Returns null as soon as one token is not an integer, so a partly valid list counts as one
	 * output.
	 */
	private int[] parseCommaSeparatedIntegers(String s) {
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] ia = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			try {
				ia[i++] = Integer.parseInt(token);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		return ia;
	}
}
