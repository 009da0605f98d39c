/*
 * Renders a variable's default value through the standard label renderer, so a null default shows
 * as a blank cell. A binary default is shown as text when its bytes survive a round trip through a
 * String in the platform default charset. Otherwise it is shown as uppercase hex pairs separated
 * by spaces, with a newline before every sixteenth byte.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.value.Value;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 변수 기본값 셀 렌더러 (바이너리는 문자열 또는 16진수로 표시)
 */
public class VariableCellRenderer extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Variable variable = (Variable) value;
		Value defaultValue = (variable == null) ?  null : variable.getDefaultValue();
		Object renderObject = defaultValue;
		if(defaultValue != null
			&& !defaultValue.isNull()
			&& defaultValue.getType() == Value.TYPE_BINARY)
		{
			renderObject = getBinaryRenderObject(defaultValue);
		}
		Component ret = super.getTableCellRendererComponent(table, renderObject, isSelected, hasFocus, row, column);
		return ret;
	}

	private static String getBinaryRenderObject(Value value)
	{
		byte[] data = value.byteValue();
		// Null or empty byte data renders as a blank cell.
		if(data == null || data.length == 0)	return null;
		
		String str = new String(data);
		byte[] data2 = str.getBytes();
		// The bytes are treated as text only if re-encoding the decoded string gives back exactly
		// the same bytes.
		if(Arrays.equals(data, data2))	return str;
		
		return toHexString(data);
	}

	private static String toHexString(byte[] data)
	{
		StringBuilder buff = new StringBuilder(256);
		int len = data.length;
		for(int i = 0; i < len; ++i)
		{
			if(i != 0)
			{
				// For example, the byte at index 16 is preceded by a newline, while index 1 gets a
				// space.
				if(i % 16 == 0)
					buff.append('\n');
				else
					buff.append(' ');
			}
			// Masking with 0xF0 before the shift keeps negative bytes from sign-extending; the
			// byte 0xA7 gives h 10 and l 7, so it appends "A7".
			int h = (data[i] & 0xF0) >> 4;
			int l = data[i] & 0x0F;
			buff.append(new Character((char)(h > 9 ? 'A' + h - 10 : '0' + h)));
			buff.append(new Character((char)(l > 9 ? 'A' + l - 10 : '0' + l)));
		}
		return buff.toString();
	}

}
