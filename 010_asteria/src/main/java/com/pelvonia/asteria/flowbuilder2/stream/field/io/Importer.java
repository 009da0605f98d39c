/*
 * Picks the importer for a chosen file kind and wraps its field definition in a Result with a
 * stream type code. The IOType given at construction selects the branch. The option object is cast
 * to the class that the branch expects, and the input stream is closed in every case. DTD is
 * rejected with ImportException, and an unknown type throws IllegalStateException.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 様々な種類のファイルからフィールド定義をインポートするためのクラス。
 */
public class Importer {
	private IOType _type;
	private String _fdType;
	private FieldType[] _acceptFieldTypes;
	
	public Importer(IOType type, String fdType, FieldType[] acceptFieldTypes) {
		_type = type;
		_fdType = fdType;
		_acceptFieldTypes = acceptFieldTypes;
	}
	
	public Result importFrom(File f, FileChooserAccessory option) throws IOException, ImportException {
		// Buffers the file stream and passes it to the stream overload, which owns it and closes
		// it.
		return importFrom(new BufferedInputStream(new FileInputStream(f)), option);
	}
	
	public Result importFrom(InputStream is, FileChooserAccessory option) throws IOException, ImportException {
		try {
			// The option must match the type, for example CSVOption for CSV and XMLOption for XML
			// or JSON; a mismatch fails with ClassCastException. The FFT importer builds its own
			// Result, so its stream type comes from that importer.
			if (_type == IOType.FFT) {
				FFTImporter importer = new FFTImporter(_fdType, _acceptFieldTypes);
				return importer.importFrom(is);
			} else if (_type == IOType.CSV) {
				FieldDefinition fd = new CSVImporter(_fdType, _acceptFieldTypes).importFrom(is, (CSVOption) option);
				return new Result(0, fd);
			} else if (_type == IOType.HTML) {
				FieldDefinition fd = new HTMLImporter(_fdType, _acceptFieldTypes).importFrom(is, (TextOption) option);
				return new Result(0, fd);
			} else if (_type == IOType.XML) {
				FieldDefinition fd = new XMLImporter(_fdType, _acceptFieldTypes).importFrom(is, (XMLOption) option);
				return new Result(256, fd);
			} else if (_type == IOType.JSON) {
				FieldDefinition fd = new JsonImporter(_fdType, _acceptFieldTypes).importFrom(is, (XMLOption) option);
				return new Result(256, fd);
			} else if (_type == IOType.XML_TEXT) {
				FieldDefinition fd = new XMLTextImporter(_fdType, _acceptFieldTypes).importFrom(is, (TextOption) option);
				return new Result(256, fd);
			} else if (_type == IOType.DTD) {
				throw new ImportException("Not implemented yet.");
			} else {
				throw new IllegalStateException();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Pairs the imported definition with a stream type code: 0 for the CSV and HTML branches, and
	 * 256 for XML, JSON and XML_TEXT.
	 */
	public static class Result {
		private int _type;
		private FieldDefinition _fieldDef;
		
		public Result(int type, FieldDefinition fd) {
			_type = type;
			_fieldDef = fd;
		}
		
		public int getStreamType() { return _type; }
		public FieldDefinition getFieldDefinition() { return _fieldDef; }
	}
}
