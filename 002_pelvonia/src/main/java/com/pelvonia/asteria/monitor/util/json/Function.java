/*
 * Pairs a service name with its project count; the constructor stores the name in type.
 */
package com.pelvonia.asteria.monitor.util.json;

/**
 *
 * サービス別プロジェクト数
 *
 */
public class Function {

    // サービス名
    public String type;
    
    // サービスのプロジェクト数
    public int count;
    
    public Function(String name, int size) {
        this.type = name;
        this.count = size;
    }

}
