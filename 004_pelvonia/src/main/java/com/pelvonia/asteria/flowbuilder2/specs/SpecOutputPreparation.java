package com.pelvonia.asteria.flowbuilder2.specs;

/**
 * Implementations set up the mapping information used for spec output.
 */
public interface SpecOutputPreparation {
    /**
     * Fills in mapping information as a side effect and returns nothing.
     */
    void setupMappingInfo();
}
