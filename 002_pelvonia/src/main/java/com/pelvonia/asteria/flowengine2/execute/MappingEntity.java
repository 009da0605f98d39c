/*
 * Declares one operation through which implementing objects receive a MappingDumper.
 */
package com.pelvonia.asteria.flowengine2.execute;

public interface MappingEntity  {
    
    public void setMappingDumper(MappingDumper dumper);
}
