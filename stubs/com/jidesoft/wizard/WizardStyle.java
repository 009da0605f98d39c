/*
 * Stand-in for com.jidesoft.wizard.WizardStyle of the commercial JIDE Components (no registry
 * serves it). Shared style values of wizard pages, by key; "Wizard.gap" is the vertical gap in
 * pixels between the items of a DefaultWizardPage.
 */
package com.jidesoft.wizard;

import java.util.HashMap;
import java.util.Map;

public class WizardStyle {
    private static final Map<String, Object> VALUES = new HashMap<String, Object>();

    static {
        VALUES.put("Wizard.gap", Integer.valueOf(6));
    }

    private WizardStyle() {
    }

    public static synchronized Object get(String key) {
        return VALUES.get(key);
    }

    public static synchronized void put(String key, Object value) {
        VALUES.put(key, value);
    }

    /** The value as an int, 0 when it is not a number. */
    public static synchronized int getInt(String key) {
        Object o = VALUES.get(key);
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
