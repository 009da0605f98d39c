/*
 * Edits a text-based stream as plain text in a scrolling text area and converts it through the
 * StreamFactory for its type code. The encoding comes from the stream definition's "Encoding"
 * property, or defaults to "utf-8" for type 64. getStreamData configures the factory first, then
 * converts the text in the way its type calls for.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.gui.property.Property;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextStreamBuilder implements StreamBuilder {
	private int _type;
	private JScrollPane _scroll;
	private	JTextArea _text;
	private String _encoding = null;
	private	StreamDefinition _streamDef = null;
	
	public TextStreamBuilder(StreamDefinition sd) {
		// The type-only constructor runs first, so an "Encoding" property replaces the utf-8
		// default it sets for type 64.
		this(sd.getStreamType());
		_streamDef = sd;
		Property encProp = sd.getProperty("Encoding");
		if (encProp != null)
			_encoding = encProp.getValueAsString();
	}
	
	public TextStreamBuilder(int type) {
		_type = type;
		_text = new JTextArea();
		_text.setWrapStyleWord(true);
		
		_scroll = new JScrollPane(_text);
		if (type == 64)
			_encoding = "utf-8";
	}

	public int getType() {
		return _type;
	}
	
	public Component getEditorComponent() {
		return _scroll;
	}
	
	public boolean isEditable() {
		return _text.isEditable();
	}
	
	public void setEditable(boolean b) {
		_text.setEditable(b);
	}
	
	public StreamDataObject getStreamData() throws StreamException {
		StreamFactory factory = StreamFactory.getInstance(_type);
		
		// With a stream definition every property, Encoding included, is forwarded, and any
		// property the factory rejects with CompileException is skipped; without one only the
		// encoding, if set, is passed.
		if (_streamDef != null) {
			Iterator it = _streamDef.getProperties();
			while (it.hasNext()) {
				Property prop = (Property)it.next();
				try {
					factory.addProperty(prop.getName(), prop.getValueAsString());
				} catch (CompileException e) {
				}
			}
		} else if (_encoding != null) {
			try {
				factory.addProperty("Encoding", _encoding);
			} catch (CompileException e) {
			}
		}
		
		String text = _text.getText();
		
		// Empty text gives an empty stream before any conversion.
		if (text == null || text.length() == 0)
			return factory.createEmptyStream();
		
		StreamDataObject is = null;
		
		switch (_type) {
		case 2:
		case 4:
		case 32:
		case 256:
			is = ((StreamFactoryText)factory).create(text);
			break;
		// Type 128 bytes use the platform default charset, while type 64 uses _encoding and
		// reports an unknown encoding as a StreamException.
		case 128:
			is = factory.create(text.getBytes());
			break;
		case 64:
			try {
				is = factory.create(text.getBytes(_encoding));
			}
			catch (UnsupportedEncodingException e) {
				throw new StreamException(e);
			}
			break;
		}
		
		// Type codes not listed in the switch also end up with an empty stream.
		if (is == null)
			is = factory.createEmptyStream();
		
		return is;
	}
	
	public void setStreamData(StreamDataObject s) {
		try {
			// If strValue throws, the text area keeps its previous contents.
			_text.setText(s.strValue());
		}
		catch (StreamException e) {}
	}
}
