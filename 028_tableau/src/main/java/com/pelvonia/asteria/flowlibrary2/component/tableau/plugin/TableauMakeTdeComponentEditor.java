/*
 * Points the base field editor's file chooser at .tde files, described by resource 202.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

public class TableauMakeTdeComponentEditor extends TableauMakeExtractComponentEditorBase
{
	@Override
	protected String getExtension()
	{
		return "tde";
	}

	@Override
	protected String getFileFilterDescription()
	{
		return PluginUI.getResource(202);
	}
}
