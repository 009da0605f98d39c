/*
 * Contract for returning table and field lists as strings, each driven by a map of string
 * parameters.
 */
package com.pelvonia.asteria.connection;

import java.io.IOException;
import java.util.Map;

public interface MetadataProvider {
    static final String KEY_ID = "id";

    String getTableList(Map<String, String> paramMap) throws IOException;

    String getFieldList(String paramString, Map<String, String> paramMap) throws IOException;
}
