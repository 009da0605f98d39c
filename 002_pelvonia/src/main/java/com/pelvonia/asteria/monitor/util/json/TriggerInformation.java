/*
 * Keeps a trigger list and triggerCount, a copy of its size that the constructor and addTrigger
 * refresh.
 */
package com.pelvonia.asteria.monitor.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * トリガ情報
 *
 */
public class TriggerInformation {
    
    // トリガ数
    public int triggerCount;

    // トリガ
    public List<Trigger> triggers = new ArrayList<>();
    
    public TriggerInformation() {
        setSize();
    }
    
    /**
     * トリガタイプ設定
     * @param trigger トリガ
     */
    public void addTrigger(Trigger trigger){
        this.triggers.add(trigger);
        setSize();
    }

    /**
     * サイズ設定
     */
    private void setSize() {
        // Adding straight to the public triggers list skips this, so triggerCount no longer
        // matches.
        this.triggerCount = this.triggers.size();
    }
}
