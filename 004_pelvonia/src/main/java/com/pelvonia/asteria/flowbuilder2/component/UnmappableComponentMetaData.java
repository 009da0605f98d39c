package com.pelvonia.asteria.flowbuilder2.component;

/**
 * Metadata of an UnmappableComponent; subclasses create the component in doCreateObject.
 */
public abstract class UnmappableComponentMetaData extends ComponentMetaData {
	protected abstract Component doCreateObject();
}
