/*
 * Shared constants for plugin XML exchange: the element and attribute names of a Contents document
 * holding a Tab of Row elements with D cells, and the request parameter naming the method to
 * invoke.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

public interface PluginBase {

    static final String CONTENT_APP_XML = "application/xml";

    public static final String ELEMENT_CONTENTS = "Contents";
    public static final String ELEMENT_TABLE = "Tab";
    public static final String ELEMENT_ROW = "Row";
    public static final String ELEMENT_DATA = "D";

    public static final String ELEMENT_NEXT_MARKER = "NextMarker";

    /**
     * Set to true on an element whose value is null, so a null stays distinct from empty text.
     */
    public static final String ATTR_ISNULL = "isnull";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_ENCODING = "encoding";

    static final String PARAM_METHOD = "method.name";

}
