/*
 * Adds search and replace inside Velocity templates stored inline in a component's Template
 * property to the external-file search. Kind 1 goes to the superclass. Kinds 11 and 13 look for
 * variable expressions with the prefixes "flow" and "system", and kind 12 looks for external
 * variables given as "group/name". A match adds one SearchResult, and a replace writes the new
 * template back and stores the undo edit on the result.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.SearchExternalFile;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import javax.swing.undo.UndoableEdit;

public class SearchVelocity extends SearchExternalFile {

	/**
	 * Implementation of Search Operation.
	 * 
	 * @param e Event object that specifies the search criteria.
	 */
	@Override
	public void extendedSearch(SearchEvent e) {
		// Kinds not listed here produce no results.
		switch (e.getSearchKind()) {
			case 1:
				super.extendedSearch(e);
				break;
			case 11:
				doVariableSearch(e, "flow");
				break;
			case 12:
				doExternalVariableSearch(e);
				break;
			case 13:
				doVariableSearch(e, "system");
				break;
		}
	}
	
	/**
	 * Inline モードの場合に Velocity テンプレートを取得
	 * 
	 * @param e
	 * @return テンプレート文字列。Inline モードでない場合は null
	 */
	private String getInlineVelocityTemplate(SearchEvent e) {
		// Templates in any mode other than "Inline", or a missing Mode property, are skipped by
		// returning null.
		Property prop = e.getBaseObject().getProperty("Mode");
		if (prop == null
				|| !"Inline".equals(prop.getValueAsString())) {
			return null;
		}

		prop = e.getBaseObject().getProperty("Template");
		return (prop == null) ? null : prop.getValueAsString();
	}

	private void doVariableSearch(SearchEvent e, String prefix) {
		String template = getInlineVelocityTemplate(e);
		if (template == null || template.length() == 0) {
			return;
		}

		String varname = e.getString();
		// Only a match produces a result; the whole template is stored as the found value.
		if (SearchUtil.searchVarExpression(template, prefix, varname)) {
			Property prop = e.getBaseObject().getProperty("Template");
			SearchResult sr = e.createResult();
			sr.setPropertyName(prop.getDisplayName());
			sr.setValue(template);

			if (e.isReplace()) {
				String replaceResult = SearchUtil.replaceVarExpression(template, prefix, varname, e.getReplaceStr(), true);
				// If setting the property fails, the result is still added, but without an undo or
				// a replaced value.
				try {
					UndoableEdit undo = prop.setValue(replaceResult);
					sr.setUndo(undo);
					sr.setReplacedValue(replaceResult);
				} catch (PropertyException pe) {
					// Give up.
				}
			}
			e.addResult(sr);
		}
	}

	private void doExternalVariableSearch(SearchEvent e) {
		String template = getInlineVelocityTemplate(e);
		if (template == null || template.length() == 0) {
			return;
		}

		// 検索文字列は "グループ名/変数名" 形式
		int idx = e.getString().indexOf('/');
		// Example: "grp/var" splits at the first slash into group "grp" and name "var". A search
		// string without a slash returns with no result.
		if (idx == -1) {
			return;
		}
		String groupName = e.getString().substring(0, idx);
		String varName = e.getString().substring(idx + 1);
		if (SearchUtil.searchExvarExpression(template, groupName, varName)) {
			Property prop = e.getBaseObject().getProperty("Template");
			SearchResult sr = e.createResult();
			sr.setPropertyName(prop.getDisplayName());
			sr.setValue(template);

			if (e.isReplace()) {
				idx = e.getReplaceStr().indexOf('/');
				if (idx == -1) {
					// The replacement must also be in group/name form; otherwise an
					// IllegalStateException carrying the replacement text is thrown after the
					// match was found.
					throw new IllegalStateException(e.getReplaceStr());
				}
				String newGroupName = e.getReplaceStr().substring(0, idx);
				String newVarName = e.getReplaceStr().substring(idx + 1);
				String replaceResult = SearchUtil.replaceExvarExpression(template, groupName, varName, newGroupName, newVarName, true);
				try {
					UndoableEdit undo = prop.setValue(replaceResult);
					sr.setUndo(undo);
					sr.setReplacedValue(replaceResult);
				} catch (PropertyException pe) {
					// Give up.
				}
			}
			e.addResult(sr);
		}
	}
}
