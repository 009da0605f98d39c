/*
 * Shared string constants: a path separator, a method name and a request parameter key.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

public interface TableauPlugin {
    public static final String SLASH = "/";

    public static final String METHOD_GET_DEFINITION = "getDefinition";

    public static final String PARAM_FILE_PATH = "filePath";
}
