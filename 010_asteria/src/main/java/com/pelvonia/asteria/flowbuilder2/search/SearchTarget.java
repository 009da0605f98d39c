/*
 * An object the search can scan and rewrite: getTargetStrings supplies its text, and replace
 * applies a pattern to one property and returns an undoable edit.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.util.regex.Pattern;

import javax.swing.undo.UndoableEdit;

public interface SearchTarget {

	public String[] getTargetStrings();
	public UndoableEdit replace(Pattern pattern, String prop, String replaceString)
		throws PropertyException, PropertyChangeVetoException;
}
