/*
 * A value provider that also exposes its key names and a size.
 */
package com.pelvonia.asteria.value;

import java.util.Set;

public interface Mapable extends ValueProvider {
    Set<String> keySet();
    
    int        size();
}
