/*
 * Holds shared string constants for namespaces, the system project directory, thread attribute
 * keys, license plan names and an SSL accepter id.
 */
package com.pelvonia.asteria.flowengine2;

public class EngineConstant 
{
	// Namespace
	
	public static final String FLOW_NSURI = "http://www.pelvonia.com/asteria/flowengine";
	
	/**
	 * Namespace URIs are matched character for character under XML namespace rules, so changing
	 * one stops documents using the old value from matching.
	 */
	public static final String BUILDER_NSURI = "http://www.pelvonia.com/asteria/flowbuilder";

	public static final String MAPPER_NSURI = "http://www.pelvonia.com/asteria/mapper";

	// System Project
	
	public static final String SYSTEM_PROJECT_DIRECTORY = "_xpj";

	// Thread Attribute
	
	public static final String ATTR_TRIGGER_EXPORT = "asteria.flowengine.triggerExport";
	public static final String ATTR_DESIGNER_READONLY = "asteria.flowengine.designerReadOnly";
	
	// License
	
	public static final String LICENSE_CORE = "plan-core";
	public static final String LICENSE_COREPLUS = "plan-coreplus";
	public static final String LICENSE_COREDOUBLEPLUS = "plan-coredoubleplus";
	public static final String LICENSE_STANDARD = "plan-standard";
	public static final String LICENSE_ENTERPRISE = "plan-enterprise";
	public static final String LICENSE_SUBSCRIPTION = "license-subscription";
	
	// SSL
	
	public static final String SSL_ACCEPTER_ID = "FlowService.FlowService-SSL";
	
}
