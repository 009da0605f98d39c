/*
 * Defines the one call a view uses to hand its current selection to a VariableSearchView.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

public interface SearchViewTarget
{
	void doSearch(VariableSearchView view);
}
