/*
 * Extends ValueProvider with a name key set and an entry count.
 */
package com.pelvonia.asteria.value;

import java.util.Set;

public interface Mapable extends ValueProvider {

    
    Set keySet();
    int size();
 
}
