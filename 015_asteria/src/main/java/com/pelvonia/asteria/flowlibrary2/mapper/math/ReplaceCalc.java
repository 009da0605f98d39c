/*
 * Repairs the Formula choice on a replacement object after setup when its current value is not one
 * of the offered choices.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.plugin.ReplaceFunction;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceItemInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyFilter;

import java.util.Map;

public class ReplaceCalc extends ReplaceFunction {

	protected void postSetup(BaseObject original, BaseObject replace,
			Map<String, String> propMap, PropertyFilter filter) {

		Property prop = replace.getProperty("Formula");

		if (prop == null) {
			return;
		}

		ChoiceItemInfo cip = (ChoiceItemInfo) prop
				.getAdapter(ChoiceItemInfo.class);
		if (cip == null) {
			return;
		}

		Object value = prop.getValue();
		Object[] items = cip.getChoiceItems();

		if (value == null || items == null || items.length == 0) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			if (value.equals(items[i])) {
				return;
			}
		}

		// The text before the first space is used as a prefix, and each choice starting with it is
		// set in turn, so the last match wins. A value with no space is left as it is, and a
		// PropertyException from setValue is ignored.
		String strValue = value.toString();
		int idx = strValue.indexOf(' ');
		if (idx == -1) {
			return;
		}

		String prefix = strValue.substring(0, idx);

		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().startsWith(prefix)) {
				try {
					prop.setValue(items[i]);
				} catch (PropertyException e) {
				}
			}
		}
	}

}
