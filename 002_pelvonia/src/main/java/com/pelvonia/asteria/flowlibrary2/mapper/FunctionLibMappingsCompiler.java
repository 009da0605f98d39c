/*
 * Specializes MappingsCompiler so each layer it creates is a CompositeFunctionLayer built from the
 * element and condition strings. The owner, base directory, name and item factory pass unchanged
 * to the parent constructor.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.funclib.CompositeFunctionLayer;
import com.pelvonia.asteria.security.aac.User;

public class FunctionLibMappingsCompiler extends MappingsCompiler {

    public FunctionLibMappingsCompiler(User owner, String baseDir, String name, MappingItemFactory factory) {
        super(owner, baseDir, name, factory);
    }
    
    protected Layer createLayer(String element, String condition) {
        return new CompositeFunctionLayer(element, condition);
    }
}
