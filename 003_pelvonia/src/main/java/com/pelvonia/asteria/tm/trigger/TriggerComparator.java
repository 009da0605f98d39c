/*
 * Orders triggers by passing every comparison to TriggerTypeManager.compare.
 */
package com.pelvonia.asteria.tm.trigger;

import java.util.Comparator;

public class TriggerComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return TriggerTypeManager.compare(o1, o2);
    }
}
