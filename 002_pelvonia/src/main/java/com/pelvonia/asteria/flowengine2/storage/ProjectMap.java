/*
 * Gathers the string constants that name the parts of the project map XML: its namespace URI,
 * attribute names, element names and attribute values. As interface fields they are implicitly
 * public static final, so code reads them as shared compile-time constants without any instance.
 */
package com.pelvonia.asteria.flowengine2.storage;

/**
 * ProjectManager의 XML 프로젝트 맵 구성 상수를 모은 인터페이스
 */
public interface ProjectMap {
	/* namespace & schema */
	public String PROJECTMAP_NSURI = "http://www.pelvonia.com/asteria/flowengine/projectmap";
	
	/* attributes */
	public String _A_CACHE = "cache";
	/**
	 * Each value is the exact attribute name as written in the XML, so changing a constant's
	 * string changes the markup it stands for.
	 */
	public String _A_EXEC_USER = "executeUser";
	public String _A_FILENAME = "filename";
	public String _A_ID = "id";
	public String _A_MODE = "mode";
	public String _A_NAME = "name";
	public String _A_OWNER = "owner";
	public String _A_REGISTED = "registed";
	public String _A_TYPE = "type";
	
	/* elements */
	public String _E_FLOW = "Flow";
	public String _E_PROJECT = "Project";
	public String _E_PROPERTY = "Property";
	public String _E_TRIGGER = "Trigger";
	public String _E_PROJECTMAP = "ProjectMap";
	
	/* attribute values */
	public String _V_URL = "url";
	public String _V_SCHEDULE = "schedule";
	public String _V_SOAP = "soap";
	public String _V_ALWAYS = "always";
	public String _V_FALSE = "false";
	public String _V_TRUE = "true";
	public String _V_DEBUG = "debug";
	public String _V_NORMAL = "normal";
	public String _V_PROFILE = "profile";
	public String _V_TRACE = "trace";
	public String _V_BREAKABLE = "breakable";
	public String _V_SCHEDULE_ID = "scheduleId";
	public String _V_METHOD = "method";
}
