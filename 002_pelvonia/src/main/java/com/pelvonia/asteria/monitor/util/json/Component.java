/*
 * Pairs a component name with its project count; the constructor stores the name in type.
 */
package com.pelvonia.asteria.monitor.util.json;

/**
 *
 * コンポーネント別プロジェクト数
 *
 */
public class Component {

    // コンポーネント名
    public String type;
    
    // プロジェクト数
    public int count;
    
    public Component(String name, int size) {
        this.type = name;
        this.count = size;
    }

}
