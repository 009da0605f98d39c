package com.pelvonia.asteria.monitor.util.json;

/**
 *
 * コネクション情報
 *
 */
public class Connection {
    
    // 接続タイプ
    public String type;
    
    // 接続数
    public int count;

}
