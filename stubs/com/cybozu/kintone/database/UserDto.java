/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

/**
 * A kintone user as the REST API returns it ({"code": ..., "name": ...}); filled by Gson.
 */
public class UserDto {
    private String code;
    private String name;

    public UserDto() {
    }

    public UserDto(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
