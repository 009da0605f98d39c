/*
 * Joins an upstream output connector, held as the entry, to a downstream input connector, held as
 * the exit; the link's stream is read through the entry side, and release detaches the link from
 * both ends.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * 컴포넌트간 Link
 */
public class ComponentLink {
    
    private String _name;
    private OutputConnector _entry = null; 
    private InputConnector _exit = null;
        
    public ComponentLink(String name) {
        _name = name;
    }
    
    public String getName() {
        return _name;
    }
    
    public OutputConnector getEntryConnector() {
        return _entry;
    }
    
    public InputConnector getExitConnector() {
        return _exit;
    }
    
    /**
     * Returns null while no entry connector is attached.
     */
    public StreamDataObject getStream() {
        if (_entry == null) return null;
        return _entry.getStream();
    }
    
    void setEntryConnector(OutputConnector value) {
        _entry = value;
    }
    
    void setExitConnector(InputConnector value) {
        _exit = value;
    }
    
    /**
     * Each side is removed from its connector and then cleared, so a second call does nothing.
     */
    void release() {
        if (_entry != null) {
            _entry.removeLink(this);
            _entry = null;
        }
        if (_exit != null) {
            _exit.removeLink(this);
            _exit = null;
        }
    }
}
