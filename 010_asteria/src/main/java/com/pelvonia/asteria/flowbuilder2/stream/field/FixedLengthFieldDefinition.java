/*
 * Defines fixed-length stream fields, where each field has a start position, a length and a
 * fraction length. The accepted field types come from the stream metadata when it is available and
 * from a built-in list otherwise. The fields are edited through FixedLengthFieldTableModel.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public class FixedLengthFieldDefinition extends FieldDefinition {
	/* データ種別IDのリスト */
	private static FieldType[] getDefaultAcceptTypes() {
		StreamMetaData meta = StreamMetaData.getInstance(256);
		if (meta != null) return meta.getAcceptFieldTypes();
		// not found
		return new FieldType[] { FieldType.STRING, FieldType.BOOLEAN, FieldType.INTEGER,
			FieldType.DOUBLE, FieldType.DECIMAL, FieldType.DATETIME, FieldType.BINARY, FieldType.ZONED_DECIMAL,
			FieldType.PACKED_DECIMAL };
	}

	public static final String COLNAME_START_POS = "StartPosition";
	public static final String COLNAME_LENGTH = "Length";
	public static final String COLNAME_FRACTION_LENGTH = "FractionLength";

	public FixedLengthFieldDefinition() {
		super(getDefaultAcceptTypes());
	}

	public FixedLengthFieldDefinition(FieldType[] acceptTypes) {
		super(acceptTypes);
	}

	@Override
	public String getType() { return "FixedLength"; }

	@Override
	public FieldTableModel getModel() {
		return new FixedLengthFieldTableModel(this);
	}

	/**
	 * New fields start with start position, length and fraction length all set to 0; the user
	 * fills them in later through the table model.
	 */
	@Override
	public Field createField(String name, FieldType type) {
		return new FieldFixedLength(name, type, 0, 0, 0);
	}
}
