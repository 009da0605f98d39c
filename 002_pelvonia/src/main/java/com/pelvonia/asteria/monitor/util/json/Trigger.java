/*
 * Counts triggers of one type; the typed constructor starts at 1 and inc adds one.
 */
package com.pelvonia.asteria.monitor.util.json;

public class Trigger {

    public String type;
    
    public int count;
    
    public Trigger() {
    }
    
    public Trigger(String type) {
        this.type = type;
        this.count = 1;
    }
    
    public void inc() {
        count++;
    }

}
