/*
 * Supplies a name and indexed access to a count of mapping items.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

public interface MappingHolder
{
    public String getName();
    public int    getMappingItemCount();
    public MappingItem getMappingItem(int idx);
}
// End of MappingHolder.java
