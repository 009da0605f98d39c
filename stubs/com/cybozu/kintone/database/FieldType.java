/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

/**
 * kintone field types, named as the REST API writes them, so Gson maps the JSON "type" value by
 * name and toString gives the API name back.
 */
public enum FieldType {
    RECORD_NUMBER,
    __ID__,
    __REVISION__,
    CREATOR,
    CREATED_TIME,
    MODIFIER,
    UPDATED_TIME,
    SINGLE_LINE_TEXT,
    NUMBER,
    CALC,
    MULTI_LINE_TEXT,
    RICH_TEXT,
    LINK,
    CHECK_BOX,
    RADIO_BUTTON,
    DROP_DOWN,
    MULTI_SELECT,
    FILE,
    DATE,
    TIME,
    DATETIME,
    USER_SELECT,
    ORGANIZATION_SELECT,
    GROUP_SELECT,
    CATEGORY,
    STATUS,
    STATUS_ASSIGNEE,
    SUBTABLE,
    LABEL,
    SPACER,
    HR,
    GROUP,
    REFERENCE_TABLE;

    /**
     * @return the type with this API name, or null for null or an unknown name
     */
    public static FieldType getEnum(String name) {
        if (name == null) {
            return null;
        }
        for (FieldType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
