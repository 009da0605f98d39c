/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

/**
 * One app as app.json / apps.json return it; filled by Gson (appId comes as a numeric string).
 */
public class AppDto {
    private long appId;
    private String code;
    private String name;
    private String description;

    public long getAppId() {
        return appId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
