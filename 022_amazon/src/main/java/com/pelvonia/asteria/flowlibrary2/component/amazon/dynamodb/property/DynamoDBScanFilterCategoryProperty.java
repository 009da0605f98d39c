/*
 * Category property holding scan filter value placeholders, each row keyed by name with columns
 * for default value, condition and data type. It checks names against a pattern and an optional
 * reserved list, and exposes the names and each row's type.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.property;

import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DynamoDBScanFilterCategoryProperty extends ExtendedCategoryProperty {
    /**
     * A name must be a colon, a letter, then only letters or digits: ":age1" passes, while "age",
     * ":1a" and ":a_b" fail.
     */
    private static final String NAME_FILTER_REGEX = "^:[a-zA-Z][a-zA-Z0-9]*$";
    private static final Pattern _pattern;

    static {
        _pattern = Pattern.compile(NAME_FILTER_REGEX);
    }

    public static final String A_CONDITION = "Condition";
    public static final String PROP_FILTER = "Filter";
    public static final String COL_NAME = "Name";
    public static final String COL_VALUE = "Default";
    public static final String COL_CONDITION = "Condition";
    public static final String COL_TYPE = "DataType";
    public static final String V_STRING = "S";
    public static final String V_NUMBER = "N";
    public static final String V_BINARY = "B";
    public static final String V_BOOLEAN = "BOOL";

    public DynamoDBScanFilterCategoryProperty(String name) {
        super(name);
    }

    public String getType(String name) {
        Map map = getAttributeMap(name);
        return (String)map.get(COL_TYPE);
    }

    /**
     * Copies the keys into a new list sized by size(), so changing the list leaves the property
     * untouched.
     */
    public List<String> getNameList() {
        List<String> list = new ArrayList<String>(size());

        Iterator it = keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            list.add(name);
        }

        return list;
    }

    public List<String> getErrorProperty() {
        return getErrorProperty(null);
    }

    /**
     * A name is reported when it fails the pattern, or when it matches but is in reservedNameList;
     * with a null list only the pattern is checked. Result order follows keySet.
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
}
