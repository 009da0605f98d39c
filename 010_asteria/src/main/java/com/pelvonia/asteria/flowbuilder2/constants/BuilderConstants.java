/*
 * Namespace URI, its "fb" prefix, and attribute names for builder-specific XML data, added to the
 * common keys inherited from CommonConstants.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

public interface BuilderConstants extends CommonConstants {

	String BUILDER_NSURI = "http://www.pelvonia.com/asteria/flowbuilder";
	String BUILDER_PREFIX = "fb";
	
	String A_CREATED = "created";
	String A_MODIFIED = "modified";
	String A_FRAME_STATE = "frameState";
	String A_HEIGHT = "height";
	String A_WIDTH = "width";
	String A_X = "x";
	String A_Y = "y";
}
