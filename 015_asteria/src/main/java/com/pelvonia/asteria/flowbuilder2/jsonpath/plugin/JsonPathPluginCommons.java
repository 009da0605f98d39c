/*
 * Holds the parameter keys that JsonPathSender writes and JsonPathProcessor reads, plus the
 * response array layout: resolved path first, result second.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

public class JsonPathPluginCommons {
    public static final String JSON = "Json";
    public static final String JSON_PATH = "JsonPath";
    public static final String VARIABLES = "Variables";
    public static final int RESPONSE_SIZE = 2;
    public static final int JSON_PATH_INDEX = 0;
    public static final int RESULT_INDEX = 1;
}
