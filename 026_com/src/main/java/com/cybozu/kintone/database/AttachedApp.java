/*
 * Read-only description of an app attached to a thread, with who attached it and who last changed
 * the attach setting. It has only getters and the implicit constructor, so every field stays 0 or
 * null unless filled from outside ordinary method calls.
 */
package com.cybozu.kintone.database;

public class AttachedApp {

    /** 添付アプリのアプリID */
    private long appId;
    /** 添付アプリのコード */
    private String code;
    /** 添付アプリの名前 */
    private String name;
    /** 添付アプリの説明 */
    private String description;
    /** スレッドID */
    private long threadId;
    /** このアプリを添付した日時 */
    private String createdAt;
    /** このアプリを添付したユーザー */
    private UserDto creator;
    /** このアプリを添付・解除の設定を前回更新した日時 */
    private String modifiedAt;
    /** このアプリを添付・解除の設定を前回更新したユーザー */
    private UserDto modifier;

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

    public long getThreadId() {
        return threadId;
    }

    /**
     * Returns the stored text unchanged, without parsing it or converting its time zone.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public UserDto getCreator() {
        return creator;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public UserDto getModifier() {
        return modifier;
    }

}
