/*
 * Adds a mapping type and registration of MappingHolderListener instances to the MappingHolder
 * methods.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;

public interface MappingHolderEx extends MappingHolder
{
    public int    getMappingType();
    public void   addMappingHolderListener(MappingHolderListener elem);
    public void   removeMappingHolderListener(MappingHolderListener elem);
}
// End of MappingHolderEx.java
