/*
 * Points the base field editor's file chooser at .hyper files, described by resource 203.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

public class TableauMakeHyperComponentEditor extends TableauMakeExtractComponentEditorBase
{
	@Override
	protected String getExtension()
	{
		return "hyper";
	}

	@Override
	protected String getFileFilterDescription()
	{
		return PluginUI.getResource(203);
	}
}
