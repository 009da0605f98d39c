package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the fields as CSV in the layout CSVImporter reads: one line per field, the name first and
 * then the values of the option's target columns in column order. With quoting on, every value is
 * enclosed in double quotes and inner quotes are doubled.
 */
class CSVExporter {
	public void exportTo(FieldDefinition fd, OutputStream os, CSVOption option) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, option.getEncoding()));
		try {
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				writeValue(writer, f.getName(), option.isQuote());
				// Column 0 is the name, written above.
				for (int c = 1; c < option.size(); c++) {
					CSVOption.Column col = option.getColumn(c);
					if (col.isTarget()) {
						writer.write(',');
						writeValue(writer, col.getValue(f), option.isQuote());
					}
				}
				writer.write("\r\n");
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}

	private static void writeValue(Writer writer, String value, boolean quote) throws IOException {
		String s = (value == null) ? "" : value;
		if (quote) {
			writer.write('"');
			writer.write(s.replace("\"", "\"\""));
			writer.write('"');
		} else {
			writer.write(s);
		}
	}
}
