/*
 * Reads CSV rows into a new field definition. The first cell of each row names a field, and the
 * later cells go to the option's selected columns in order. A field whose type the definition
 * rejects is set to the definition's first accepted type before it is added, and the finished
 * definition is validated.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CSVImporter extends AbstractImporter {

	public CSVImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}

	public FieldDefinition importFrom(InputStream is, CSVOption option) throws IOException, ImportException {
		FieldDefinition fd = FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);
		CSVParser parser = CSVParserFactory.getInstance(new InputStreamReader(is, option.getEncoding()));
		try {
			parser.setCommentStart("");
			parser.setEscapes("\"", "\"");
			parser.setQuote('\"');
			for (String[] line = parser.readNext();line != null; line = parser.readNext()) {
				// Rows with no cells are skipped.
				if (line.length <= 0) {
					continue;
				}
				Field f = fd.createField(line[0]);
				// idx is the position in the line; unselected columns are absent from it
				int idx = 1;
				// Starts at 1 because column 0 is the name, already taken from line[0]; for
				// example, with the type column unselected, the fixed-length row A,10 sets start
				// position 10.
				for (int i = 1; i < option.size(); i++) {
					CSVOption.Column col = option.getColumn(i);
					if (line.length > idx && col.isTarget()) {
						String v = line[idx++];
						col.setValue(f, v);
					}
				}
				if (!fd.isAcceptType(f.getType())) {
					f.setType(fd.getAcceptTypes()[0]);
				}
				fd.add(f);
			}
			fd.validate();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportException(e);
		} finally {
			is.close();
		}
		return fd;
	}
}
