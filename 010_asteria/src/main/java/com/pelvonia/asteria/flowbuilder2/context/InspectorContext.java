package com.pelvonia.asteria.flowbuilder2.context;

/**
 * A context whose inspector shows the component it belongs to (the mapper's context shows its
 * Mapper component).
 */
public interface InspectorContext {
}
