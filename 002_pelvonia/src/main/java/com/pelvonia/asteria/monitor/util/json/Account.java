package com.pelvonia.asteria.monitor.util.json;

/**
 *
 * 情報
 *
 */
public class Account {

    // アカウント名
    public String name;
    
    // ライセンスプラン名
    public String licensePlan;
    
    // ライセンスハッシュ
    public String licenseHash;

}
