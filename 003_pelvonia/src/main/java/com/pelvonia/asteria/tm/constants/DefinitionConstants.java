/*
 * Namespace URI and element and attribute names for trigger manager definition XML. The trigger
 * manager element is the root that the configuration serializer creates.
 */
package com.pelvonia.asteria.tm.constants;

public interface DefinitionConstants {

	public static final String DEFINITION_NSURI		= "http://www.pelvonia.com/asteria/triggermanager/definition";

	public static final String A_NAME				= "name";
	public static final String A_CLASS				= "class";

	public static final String E_TRIGGER_MANAGER	= "TriggerManager";
	public static final String E_TRIGGER_TYPES		= "TriggerTypes";
	public static final String E_TRIGGER_TYPE		= "TriggerType";
	public static final String E_TRIGGER_CATEGORY	= "TriggerCategory";
}
