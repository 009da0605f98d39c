/*
 * Turns stored sub-flow values into cell text. Null shows SubFlowProperty.NONE, and a
 * "@$@system@$@\t" value shows the handler's display name in parentheses. Other tab-separated
 * values show as "project.flow", and strings without a tab show as they are. getRenderingValue
 * gives the same text for a string outside a table.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.property.ExceptionProperty;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.gui.property.editor.DefaultPropertyRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class SubFlowPropertyRenderer extends DefaultPropertyRenderer {

	public SubFlowPropertyRenderer() {
		super();
	}

	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column) {
		Component ret =
			super.getTableCellRendererComponent(
				table,
				value,
				isSelected,
				hasFocus,
				row,
				column);

		if (value == null) {
			value = SubFlowProperty.NONE;
		} else if (value instanceof String) {
			String s = (String) value;
			// Splits at the first tab only; for example, "Q\tg" becomes "Q.g".
			int idx = s.indexOf('\t');
			if (idx != -1) {
				String project = s.substring(0, idx);
				String flow = s.substring(idx + 1);

				if (project.equals("@$@system@$@")) {
					value =  "(" + ExceptionProperty.getHandlerDisplayName(flow) + ")";
				}
				else {
					StringBuffer buf = new StringBuffer(s.length() + 20);
					buf.append(project);
					buf.append(".");
					buf.append(flow);
					value = buf.toString();
				}
			}
		}
		// Values that are not strings are shown through their own toString.
		setText(value.toString());

		return ret;
	}

	/**
	 * Same conversion as the String branch of getTableCellRendererComponent, with no null case.
	 */
	public static String getRenderingValue(String s) {
		int idx = s.indexOf('\t');
		if (idx != -1) {
			String project = s.substring(0, idx);
			String flow = s.substring(idx + 1);

			if (project.equals("@$@system@$@")) {
				return "(" + ExceptionProperty.getHandlerDisplayName(flow) + ")";
			}
			return project + "." + flow;
		}
		return s;
	}
}
