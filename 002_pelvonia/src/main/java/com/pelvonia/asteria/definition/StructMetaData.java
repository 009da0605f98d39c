/*
 * Struct variant that records property names by kind in three array properties, "Value", "Array"
 * and "Param", with use "metadata". Struct.getMetaData fills it through addArray.
 */
package com.pelvonia.asteria.definition;

public class StructMetaData extends Struct {

    private static final long serialVersionUID = 6727612383349883998L;

    public static final String PROPERTY_STRING = "Value";
    public static final String PROPERTY_ARRAY = "Array";
    public static final String PROPERTY_PARAM = "Param";


    public StructMetaData(String type, String name) {
        super(type, name, "metadata");
    }


    /**
     * Each of these getters returns null when no property of that kind was recorded.
     */
    public String[] getValueProperties() {
        return getArray(PROPERTY_STRING);
    }


    public String[] getArrayProperties() {
        return getArray(PROPERTY_ARRAY);
    }


    public String[] getParamProperties() {
        return getArray(PROPERTY_PARAM);
    }


    /**
     * Rejects any non-array property and any name other than the three constants, so the other
     * setters and assign store nothing else.
     */
    @Override
    protected boolean isSupportProperty(String name, int type) {
        if (type != Struct.TYPE_ARRAY) {
            return false;
        }

        return (name.equals(PROPERTY_STRING) || name.equals(PROPERTY_ARRAY) || name.equals(PROPERTY_PARAM));
    }
}
