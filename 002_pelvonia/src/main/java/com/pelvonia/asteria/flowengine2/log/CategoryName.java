/*
 * Builds logger category names: fixed constants for each engine service under one dotted root,
 * plus per-flow names assembled at run time from a user or owner name and a flow name. The three
 * builder methods start from the same flow root and turn slashes in path-like names into dots, so
 * a slash path becomes a dotted category hierarchy. Each builder calls replace or getters on its
 * inputs, so none of them accepts null.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.flow.Flow;

public class CategoryName {

    /**
     * Dotted root shared by the service constants below; each constant is this root plus a service
     * name, so ENGINE is "com.pelvonia.asteria.flow.FlowEngine".
     */
    public static final String PREFIX                   =   "com.pelvonia.asteria.flow.";

    public static final String ENGINE                   =   PREFIX + "FlowEngine";
    public static final String ConnectionManager        =   PREFIX + "ConnectionManager";
    public static final String ProjectCompiler          =   PREFIX + "ProjectCompiler";
    public static final String FlowCompiler             =   PREFIX + "FlowCompiler";
    public static final String ComponentCompiler        =   PREFIX + "ComponentCompiler";
    public static final String MapperCompiler           =   PREFIX + "MapperCompiler";
    public static final String Profiler                 =   PREFIX + "Profiler";
    public static final String HttpListener             =   PREFIX + "HttpListener";
    public static final String SoapListener             =   PREFIX + "SoapListener";
    public static final String ScheduleListener         =   PREFIX + "ScheduleListener";
    public static final String SessionManager           =   PREFIX + "SessionManager";
    public static final String ClientInterface          =   PREFIX + "ClientInterface";
    public static final String ProjectManager           =   PREFIX + "ProjectManager";
    public static final String TriggerManager           =   PREFIX + "TriggerManager";
    public static final String ComponentManager         =   PREFIX + "ComponentManager";
    public static final String FunctionManager          =   PREFIX + "FunctionManager";
    public static final String FunctionLibManager       =   PREFIX + "FunctionLibManager";
    public static final String EncodingManager          =   PREFIX + "EncodingManager";
    public static final String FunctionLibCompiler      =   PREFIX + "FunctionLibCompiler";
    public static final String ExternalVariables        =   PREFIX + "ExternalVariables";
    public static final String StorageManager           =   PREFIX + "StorageManager";
    public static final String RepositoryManager        =   PREFIX + "RepositoryManager";
    public static final String FileManager              =   PREFIX + "FileManager";
    public static final String RecoveryManager          =   PREFIX + "RecoveryManager";
    public static final String CheckPointManager        =   PREFIX + "CheckPointManager";
    public static final String ParallelManager          =   PREFIX + "ParallelManager";
    public static final String WebService              =   PREFIX + "WebService";
    public static final String PollingService           =   PREFIX + "PollingService";
    public static final String MailService             =   PREFIX + "MailService";

    /**
     * Root for per-flow categories. Only the system-only builder adds a dot after it; the other
     * two rely on the appended name starting with '/', which becomes the separating dot.
     */
    private static final String FLOW_CATEGORY_PREFIX = "asteria.flow";

    /**
     * Appends the username and the name with every '/' turned into '.', with a dot between them.
     * For username "/u" and name "a/b" the result is "asteria.flow.u.a.b".
     */
    public static String getFlowCategoryName(String username, String name) {
        StringBuilder buf = new StringBuilder(100);
        buf.append(FLOW_CATEGORY_PREFIX);
        buf.append(username.replace('/', '.'));
        buf.append('.');
        buf.append(name.replace('/', '.'));
        return buf.toString();
    }

    /**
     * Same shape, taken from the flow's full name alone: a full name "/u/a/b" gives
     * "asteria.flow.u.a.b".
     */
    public static String getFlowCategoryName(Flow flow) {
        StringBuilder buf = new StringBuilder(100);
        buf.append(FLOW_CATEGORY_PREFIX);
        buf.append(flow.getFullName().replace('/', '.'));
        return buf.toString();
    }

    /**
     * Adds a dot and an "asu" segment after the root, then the owning project's owner name with
     * slashes as dots, a dot, and the flow's plain name. The flow name keeps any slashes. Owner
     * "/u" with flow "f" gives "asteria.flow.asu.u.f".
     */
    public static String getFlowSystemOnlyCategoryName(Flow flow) {
        StringBuilder buf = new StringBuilder(100);
        buf.append(FLOW_CATEGORY_PREFIX);
        buf.append(".");
        buf.append("asu");
        buf.append(flow.getOwnerProject().getOwnerName().replace('/', '.'));
        buf.append(".");
        buf.append(flow.getName());
        return buf.toString();
    }
}
