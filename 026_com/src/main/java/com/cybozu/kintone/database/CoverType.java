/*
 * Tells whether a cover image is a preset one or an uploaded one.
 */
package com.cybozu.kintone.database;

public enum CoverType {
    /** プリセット画像 */
    PRESET,
    /** アップロードした画像 */
    BLOB,
}
