package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.awt.Component;

/**
 * Contract for editors of stream data: each supplies a Swing component and an editable flag, and
 * converts its contents to and from a StreamDataObject.
 */
public interface StreamBuilder {
	/**
	 * Returns the stream type for this StreamBuilder
	 */
	public int getType();
	
	public StreamDataObject getStreamData() throws StreamException;
	public void setStreamData(StreamDataObject s);
	
	public Component getEditorComponent();
	public boolean isEditable();
	public void setEditable(boolean b);
}
