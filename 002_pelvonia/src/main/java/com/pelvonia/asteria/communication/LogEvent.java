/*
 * Names a log category by a string. equals and hashCode both use that string, so events with the
 * same name select the same logger in CommunicationBase's table.
 */
package com.pelvonia.asteria.communication;

public class LogEvent {
    private String _str;
    public LogEvent(String str) {
        _str = str;
    }
    
    public String toString() {
        return _str;
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        LogEvent le = (LogEvent)o;
        return le._str.equals(_str);
    }
    
    public int hashCode() {
        return _str.hashCode();
    }
}
