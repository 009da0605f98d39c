/*
 * Edits Hyper outputs with the same extension and filter as the Hyper editor, but builds a
 * TableauPane2 in place of the base pane.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import java.io.IOException;

public class TableauMakeHyper2ComponentEditor extends TableauMakeExtractComponentEditorBase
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
	
	@Override
	protected TableauPane createMainPane(Context context) throws IOException
	{
		return new TableauPane2(context, getExtension(), getFileFilterDescription());
	}
}
