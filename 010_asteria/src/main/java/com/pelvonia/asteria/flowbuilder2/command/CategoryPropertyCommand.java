/*
 * Shared base for category edits, giving subclasses one protected property reference; subclasses
 * that act on an item alone leave it null.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import javax.swing.undo.AbstractUndoableEdit;

public abstract class CategoryPropertyCommand extends AbstractUndoableEdit {
	protected CategoryProperty _prop = null;
}
