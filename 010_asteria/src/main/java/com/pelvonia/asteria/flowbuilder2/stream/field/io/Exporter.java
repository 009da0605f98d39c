/*
 * Writes a field definition to a stream or file in the format chosen by its IOType, handing each
 * call to one format-specific exporter.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Exporter {
	private IOType _type;
	private String _streamType;

	public Exporter(IOType type) {
		_streamType = null;
		_type = type;
	}

	/**
	 * Stream type 0 leaves _streamType null, so FFT output gets no type attribute.
	 */
	public Exporter(IOType type, int streamType) {
		this(type);
		if (streamType != 0) {
			_streamType = StreamType.toString(streamType);
		}
	}

	public void exportTo(FieldDefinition fd, File f, CSVOption option) throws IOException {
		// The overload below closes the file stream opened here.
		exportTo(fd, new BufferedOutputStream(new FileOutputStream(f)), option);
	}

	public void exportTo(FieldDefinition fd, OutputStream os, CSVOption option) throws IOException {
		try {
			if (_type == IOType.FFT) {
				new FFTExporter().exportTo(_streamType, fd, os);
			} else if (_type == IOType.CSV) {
				new CSVExporter().exportTo(fd, os, option);
			} else if (_type == IOType.XML) {
				// XML and XML_TEXT need an XMLFieldDefinition; any other definition fails this
				// cast.
				new XMLExporter().exportTo((XMLFieldDefinition)fd, os);
			} else if (_type == IOType.XML_TEXT) {
				new XMLTextExporter().exportTo((XMLFieldDefinition)fd, os, option);
			} else {
				// Any other IOType, such as HTML or JSON, is rejected here.
				throw new IllegalStateException();
			}
		} finally {
			os.close();
		}
	}
}
