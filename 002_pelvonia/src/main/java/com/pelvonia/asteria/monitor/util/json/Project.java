/*
 * Collects project statistics: the last update time, a total count, and counts per component and
 * per service. The add methods append to lists created with the object, keeping call order and
 * allowing repeated names.
 */
package com.pelvonia.asteria.monitor.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * プロジェクト
 *
 */
public class Project {
    
    // 最終プロジェクト更新時間
    public String updateDate;
    
    // プロジェクト数
    public int flowCount;
    
    // コンポーネント別プロジェクト数
    public List<Component> components = new ArrayList<>();

    // サービス別プロジェクト数
    public List<Function> functions = new ArrayList<>();
    
    
    /**
     * コンポーネント別プロジェクト数設定
     * @param component コンポーネント別プロジェクト数
     */
    public void addComponent(Component component ){
        this.components.add(component);
    }

    /**
     * サービス別プロジェクト数設定
     * @param function サービス別プロジェクト数
     */
    public void addFunction(Function function) {
        this.functions.add(function);
    }
    

}
