/*
 * Shows a modal dialog for editing a parameter list shaped by a stream definition. It turns the
 * entered values into a URL-encoded name=value string joined by '&'. The caller builds the dialog,
 * shows it, checks isOK and then reads getPostData. A string-array field adds one pair per element
 * under the same name, and errors yield an empty string.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.builder.ParameterListBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.mime.URLEncode;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.io.UnsupportedEncodingException;

import javax.swing.JDialog;

class PostDataDialog extends JDialog {
	private ParameterListBuilder _builder;
	private DialogCloser _closer;
	private String _encoding;

	/**
	 * The dialog is modal (the third super argument is true), so showing it blocks until the
	 * closer dismisses it.
	 */
	public PostDataDialog(JDialog owner, String title, StreamDefinition sd, String encoding) {
		super(owner, title, true);
		_encoding = encoding;
		_builder = new ParameterListBuilder(sd, false);
		getContentPane().add(_builder.getEditorComponent());
		// The closer sits in the south area, and its OK state is what isOK reports.
		_closer = new DialogCloser(this, true, true);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}
	
	public boolean isOK() {
		return _closer.isOK();
	}

	public String getPostData() {
		
		// A stream or encoding error is printed and leads to the empty string at the end instead
		// of an exception.
		try {
			URLEncode encoder = new URLEncode(_encoding);
			StringBuilder buf = new StringBuilder();
			StreamDataParameterList stream = (StreamDataParameterList)_builder.getStreamData();
			FieldDefinition fd = stream.getFieldDefinition();
			for (int i = 0 ; i < fd.getFieldCount() ; i++) {
				Field f = fd.getField(i);
				// Array fields repeat the name per element: a field tags holding a and b yields
				// tags=a&tags=b, and an empty array adds nothing.
				if (f.getType() == FieldType.STRING_ARRAY) {
					Value[] valueArray = stream.getValueArray(i);
					for (int j = 0 ; j < valueArray.length ; j++) {
						// The separator is only written once the buffer has content, so the result
						// never starts with '&'.
						if (buf.length() > 0) {
							buf.append("&");
						}
						// Both the name and the value are encoded with the dialog's encoding.
						buf.append(encoder.encode(f.getName())).append("=").append(encoder.encode(valueArray[j].strValue()));
					}
				} else {
					if (buf.length() > 0) {
						buf.append("&");
					}
					Value value = stream.getValue(i);
					buf.append(encoder.encode(f.getName())).append("=").append(encoder.encode(value.strValue()));
				}
			}
			return buf.toString();
		} catch (StreamException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

}
