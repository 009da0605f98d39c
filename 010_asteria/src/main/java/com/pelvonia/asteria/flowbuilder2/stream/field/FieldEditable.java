package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

/**
 * An object whose stream definitions are edited in the stream pane, one tab per name.
 */
public interface FieldEditable
{
	public String[] getStreamDefinitionNames();

	public StreamDefinition getStreamDefinition(String name);

	public boolean isStreamEditable(String name);
}
