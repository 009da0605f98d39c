/*
 * Category property of scan name placeholders mapped to string values. It reports invalid or
 * reserved names and names with a given prefix, and builds a plain name-to-value map.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property;

import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DynamoDBScanNameFilterCategoryProperty extends SimpleCategoryProperty {
    /**
     * Same rule as the value filter but with '#': "#status" passes, "status" and "#9x" fail.
     */
    private static final String NAME_FILTER_REGEX = "^#[a-zA-Z][a-zA-Z0-9]*$";
    private static final Pattern _pattern;

    static {
        _pattern = Pattern.compile(NAME_FILTER_REGEX);
    }

    public static final String COL_NAME = "Name";
    public static final String COL_VALUE = "Default";

    public DynamoDBScanNameFilterCategoryProperty(String aName) {
        super(aName);
    }

    public List<String> getErrorProperty() {
        return getErrorProperty(null);
    }

    /**
     * A name is reported when it fails the pattern or, with a non-null reserved list, when it is
     * in that list.
     */
    public List<String> getErrorProperty(List<String> reservedNameList) {
        List<String> errorNames = new ArrayList<String>();

        Iterator it = keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            if (_pattern.matcher(name).matches() == false) {
                errorNames.add(name);
            } else {
                if (reservedNameList != null && reservedNameList.contains(name)) {
                    errorNames.add(name);
                }
            }
        }

        return errorNames;
    }

    /**
     * Collects every key beginning with startString; given "#a", the names "#abc" and "#a" are
     * returned and "#b" is not.
     */
    public List<String> getErrorPropertyStartWith(String startString) {
        List<String> errorNames = new ArrayList<String>();

        Iterator it = keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            if (name.startsWith(startString)) {
                errorNames.add(name);
            }
        }

        return errorNames;
    }

    /**
     * Returns a new HashMap, so its order need not match keySet; each value is the strValue of the
     * stored value.
     */
    public Map<String, String> getFilterMap() {
        Map<String, String> map = new HashMap<String, String>();

        Iterator it = keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            map.put(name, getValue(name).strValue());
        }

        return map;
    }
}
