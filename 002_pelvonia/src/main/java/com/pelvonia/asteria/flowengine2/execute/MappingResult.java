package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.value.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Mapping result
 */
public class MappingResult implements Serializable {

    static final long serialVersionUID = 1843313902823000143L;

    private Throwable error = null;
    private String logs = null;
    private Map<Integer,Map<String,Value>> streamData = null;
    /** List of MappingResultRecord */
    private ArrayList<MappingResultRecord> itemList = new ArrayList<MappingResultRecord>(); 
    private int maxRecordNumber = -1;

    /**
     * True if mapping succeeded.
     * @return True if mapping succeeded.
     */
    public boolean isSucceed() {
        return error == null;
    }
    
    public Throwable getException() {
        return error;
    }
    
    public void setException(Throwable exception) {
        error = exception;
    }
    
    public boolean hasLogMessage() {
        return logs != null;
    }
    
    public String getLogMessage() {
        return logs;
    }
    
    public void setLogMessage(String message) {
        logs = message;
    }
    
    /**
     * First and last follow insertion order in the list, not the smallest or largest record
     * number.
     */
    public int getFirstRecordNumber() {
        if (itemList.isEmpty()) return -1;
        return itemList.get(0).getRecordNumber();
    }
    
    public int getLastRecordNumber() {
        int idx = itemList.size() - 1;
        // An empty list gives -1, the same value as "not set".
        if (idx == -1) return -1;
        return itemList.get(idx).getRecordNumber();
    }

    /**
     * Get maxRecordNumber
     */
    public int getMaxRecordNumber() {
        // When no maximum was set, falls back to the last record number, so an empty, unset result
        // gives -1.
        return maxRecordNumber != -1 ? maxRecordNumber : getLastRecordNumber();
    }
    
    /**
     * Set maxRecordNumber
     */
    public void setMaxRecordNumber(int i) {
        maxRecordNumber = i;
    }
    
    public int size() {
        return itemList.size();
    }
    
    public int getRecordNumber(int idx) {
        return itemList.get(idx).getRecordNumber();
    }
    
    /**
     * Linear scan; returns the first record with this number, or null when there is none.
     */
    public MappingResultRecord getRecord(int recordNumber) {
        
	    Iterator itr = itemList.iterator();
	    MappingResultRecord rec;
	    while (itr.hasNext()) {
	        rec = (MappingResultRecord)itr.next();
	        if (rec.getRecordNumber() == recordNumber) return rec;
	    }
	    return null;
    }
    
    public MappingResultRecord get(int index) {
        return itemList.get(index);
    }
    
    public void add(MappingResultRecord rec) {
        itemList.add(rec);
    }

    /**
     * @param data Map of record number to Map of column name to value.<br>
     *         nullable<br>
     *         first key is entity record number.<br>
     *         second key is column name.<br>
     */
    public void setStreamData(Map<Integer,Map<String,Value>> data) {
        streamData = data;
    }
        
    /**
     * @return Map of record number to Map of column name to value.<br>
     *         nullable<br>
     *         first key is entity record number.<br>
     *         second key is column name.<br>
     */
    public Map<Integer,Map<String,Value>> getStreamData() {
    	return streamData;
    }
}
