/*
 * Static helpers shared by the kintone dialogs: building horizontal Swing rows, mapping a kintone
 * field type name to a value type name, and building the order/limit/offset tail of a query.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

public class DialogUtil {

	/**
	 * Lays out c1, then an optional c2 after a 5-pixel gap; trailing glue absorbs extra width so
	 * the pieces stay left-aligned.
	 */
	public static Box createBox(Component c1, Component c2, boolean glue) {
		Box box = Box.createHorizontalBox();
		box.add(c1);
		if (c2 != null) {
			box.add(Box.createRigidArea(new Dimension(5, 0)));
			box.add(c2);
		}
		if (glue) {
			box.add(Box.createHorizontalGlue());
		}
		return box;
	}

	/**
	 * c2s must be non-null; an empty array yields just c1, with optional glue.
	 */
	public static Box createBoxs(Component c1, Component[] c2s, boolean glue) {
		Box box = Box.createHorizontalBox();
		box.add(c1);
		for (Component c2 : c2s) {
			box.add(Box.createRigidArea(new Dimension(5, 0)));
			box.add(c2);
		}
		if (glue) {
			box.add(Box.createHorizontalGlue());
		}
		return box;
	}

    /**
     * Date and time types map to datetime, NUMBER to decimal, and __ID__ and __REVISION__ to
     * integer; every other type falls back to string. If FieldType.getEnum returns null, the
     * switch throws NullPointerException.
     */
    public static String getValueObjectFromKintoneFieldType(String name) {
    	FieldType fieldType = FieldType.getEnum(name);
		switch (fieldType) {
		case CREATED_TIME:
		case DATE:
		case DATETIME:
		case UPDATED_TIME:
			return Value.TYPE_DATETIME.toString();
		case NUMBER:
			return Value.TYPE_DECIMAL.toString();
		case __ID__:
		case __REVISION__:
			return Value.TYPE_INTEGER.toString();
		default:
			return Value.TYPE_STRING.toString();
		}
    }

	/**
	 * Sort key "f", order "asc", limit "10", empty offset and no indent give " order by f asc
	 * limit 10". With doIndent, each clause is preceded by CRLF.
	 */
	public static String getQueryOptionString(
	        String sortKey,
	        String sortOrder,
	        String limit,
	        String offset,
	        boolean doIndent) {
		StringBuilder sb = new StringBuilder(128);
		if (!StringUtil.isEmpty(sortKey)) {
			if (doIndent) sb.append("\r\n");
			// sortOrder is appended as given, without checks, and only when a sort key is present.
			sb.append(" order by ").append(sortKey).append(" ").append(sortOrder);
		}
		if (!StringUtil.isEmpty(limit)) {
			if (doIndent) sb.append("\r\n");
			sb.append(" limit ").append(limit);
		}
		if (!StringUtil.isEmpty(offset)) {
			if (doIndent) sb.append("\r\n");
			sb.append(" offset ").append(offset);
		}
		return sb.toString();
	}
}
