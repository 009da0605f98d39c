/*
 * Holds a single license key string with no behavior.
 */
package com.pelvonia.asteria.monitor.util.json;

/**
 * ライセンスキー
 */
public class LicenseKey {
    public String key;
}
