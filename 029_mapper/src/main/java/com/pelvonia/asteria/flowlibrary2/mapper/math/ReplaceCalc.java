/*
 * Repairs the Formula choice of the replacement when one builder object replaces another. If the
 * carried-over value is not among the offered items, it switches to an item that starts with the
 * same text up to the first space.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.math;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.plugin.ReplaceFunction;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceItemInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyFilter;

import java.util.Map;

/**
 * <p>Description: Calc Formula당 Replace시<br/>
 *                 대체할 Function에 Calc, Formula 정보가 있는 경우<br/>
 *                 prefix만 같으면 자동으로 Replace하도록 만드는 역할.<br/>
 *                 기존 Calc 대체용도로 구현</p>
 */
public class ReplaceCalc extends ReplaceFunction {

    protected void postSetup(BaseObject original, BaseObject replace,
            Map propMap, PropertyFilter filter) {

        // Nothing changes when there is no Formula property, it is not a choice, it has no value
        // or items, or the value already equals an item.
        Property prop = replace.getProperty("Formula");
        if (prop == null) {
            return;
        }
        ChoiceItemInfo cip = (ChoiceItemInfo)prop.getAdapter(
                ChoiceItemInfo.class);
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
        
        String strValue = value.toString();
        int idx = strValue.indexOf(' ');
        // A value with no space has no prefix to match and is left as it is.
        if (idx == -1) {
            return;
        }
        String prefix = strValue.substring(0, idx);
        // The loop does not stop at a match, so when several items share the prefix the last one
        // is kept. A PropertyException leaves the value as it was.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(prefix)) {
                try {
                    prop.setValue(items[i]);
                } catch (PropertyException e) {
                    // ignore
                }
            }
        }
    }
}
