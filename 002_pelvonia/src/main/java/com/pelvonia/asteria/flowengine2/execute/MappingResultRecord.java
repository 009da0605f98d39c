package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.MappingResultItem.OutputItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Store mapping result for a record.
 *
 * layerRecords has a link to MappingResultRecord for each layer of this record.
 * Outputs of the layer records are linked to the outputs of the default layer record.
 */
public class MappingResultRecord 
	implements Serializable {

    static final long serialVersionUID = -5486184316698683066L;
    
    /** record number */
    private int recordNumber = -1;

    /** layer name */
    private String layerName = null;
    
    /** List of OutputItem */
    private List<OutputItem> outputItems;
    
    /** Map of function name to FunctionItem */
    private Map<String,MappingResultItem> functionMap = null;

    /** List of MappingResultItem */
    private List<MappingResultItem> inputItems;
    
    /** List of MappingResultRecord according to Layer */
    private List<MappingResultRecord> layerRecord = null;
    
    /** MappingResultRecord of the default layer */
    private MappingResultRecord defaultLayerRecord = null;
    
	
	/**
	 * Constructor
	 *
	 * @param recordNumber Record number
	 */
	public MappingResultRecord(int recordNumber) {
		// Output and input lists always exist; the function map and layer list are created only
		// when first used.
		this.recordNumber = recordNumber;
		outputItems = new ArrayList<OutputItem>(); 
        inputItems = new ArrayList<MappingResultItem>();
	}
	
	/**
	 * Get record number.
	 *
	 * @return record number.
	 */
	public int getRecordNumber() {
		return recordNumber;
	}
   
    /**
     * True if this record is in defaultLayer.
     *
     * @return True if this record is in defaultLayer.
     */
    public boolean isDefaultLayerRecord() {
        // putLayerRecord does not set this link, so a layer record counts as default until
        // setDefaultLayerRecord is called.
        return defaultLayerRecord == null;
    }
	
	/**
	 * Get the record of defaultLayer.
	 *
	 * @return MappingResultRecord
	 */
	public MappingResultRecord getDefaultLayerRecord() {
	    return defaultLayerRecord == null? this:defaultLayerRecord;
	}
	
	public void setDefaultLayerRecord(MappingResultRecord def) {
	    defaultLayerRecord = def;
	}
	
	/**
	 * Get OutputItem list including the outputs of all layers.
	 * @return OutputItem list
	 */
	public List<OutputItem> getAllOutput() {
	    
	    // Copies the default outputs first, so they keep their positions at the front of the list.
	    int len = outputItems.size();
	    List<OutputItem> list = new ArrayList<OutputItem>(len);
	    for (int oo = 0; oo < len; oo++) {
	        list.add(outputItems.get(oo));
	    }
	    
	    if (layerRecord != null) {
	        Iterator<MappingResultRecord> itr = layerRecord.iterator();
	        MappingResultRecord rec;
	        int idx;
	        OutputItem o;
	        while (itr.hasNext()) {
	            rec = itr.next();
	            
                for (Object io: rec.outputItems) {
                    o = (OutputItem)io;
                    // Equality is by name and type, so the first equal item in the list is found,
                    // whether it came from the default outputs or an earlier layer.
                    idx = list.indexOf(o);
                    if (idx == -1) {
                        // A layer output with no equal item in the list is appended as a new
                        // entry.
                        list.add(o);
                    } else {
                        OutputItem out = list.get(idx);
                        
                        // An equal layer output is not added; it is linked as the final output of
                        // the existing entry. Each later layer replaces the link, so the last one
                        // wins.
                        out.setOutputItem(o);
                    }
                }
	        }
	    }

		return list;
	}
	
	/**
     * Get OutputItem of the specified name.
     * @param name item name
     */
    public OutputItem getOutput(String name) {
        // Matches by name only, so with several types under one name the first output added is
        // returned.
        for (OutputItem o: outputItems) {
            if (o.getName().equals(name)) return o;
        }
        return null;
    }
    
    /**
     * Get OutputItem at the specified index.
     * @param idx index number
     */
    public OutputItem getOutput(int idx) {
        return outputItems.get(idx);
    }
    
    /**
     * Get OutputItem equal to the specified item.
     * @param i MappingResultItem
     */
    public OutputItem getOutput(MappingResultItem i) {
        // Matches by name and mapping type only.
        int idx = outputItems.indexOf(i);
        return idx == -1 ? null : outputItems.get(idx);
    }
    
    /**
     * Get OutputItem of the specified mapping type and name.
     * @param mappingType mapping type
     * @param name item name
     */
    public OutputItem getOutput(int mappingType, String name) {
        for (OutputItem o: outputItems) {
            if ((o.getName().equals(name)) && (o.getMappingType() == mappingType)) 
                return o;
        }
        return null;
    }
    
    /**
     * Get OutputItem of the specified MappingItem.
     * @param item MappingItem
     */
    public OutputItem getOutput(MappingItem item) {
        return getOutput(item.getType(), item.getName());
    }
	
    /**
     * Get input MappingResultItem of the specified name.
     * @param name item name
     */
    public MappingResultItem getInput(String name) {
        for (MappingResultItem o: inputItems) {
            if (o.getName().equals(name)) return o;
        }
        return null;
    }
    
    /**
     * Get input MappingResultItem at the specified index.
     * @param idx index number
     */
    public MappingResultItem getInput(int idx) {
        return inputItems.get(idx);
    }
    
    /**
     * Get input MappingResultItem of the specified mapping type and name.
     * @param mappingType mapping type
     * @param name item name
     */
    public MappingResultItem getInput(int mappingType, String name) {
        for (MappingResultItem o: inputItems) {
            if ((o.getName().equals(name)) && (o.getMappingType() == mappingType)) 
                return o;
        }
        return null;
    }
    
    /**
     * Get input MappingResultItem of the specified MappingItem.
     * @param item MappingItem
     */
    public MappingResultItem getInput(MappingItem item) {
        return getInput(item.getType(), item.getName());
    }
    
    /**
     * Get input MappingResultItem equal to the specified item.
     * @param i MappingResultItem
     */
    public MappingResultItem getInput(MappingResultItem i) {
        int idx = inputItems.indexOf(i);
        return idx == -1 ? null : inputItems.get(idx);
    }
    
    /**
     * Get MappingResultItem list.
     * @return MappingResultItem list
     */
    public List<MappingResultItem> getInputList() {
        return inputItems;
    }
    
    public List<OutputItem> getOutputList() {
        return outputItems;
    }
    
    /**
     * Get MappingResultItem map.
     * @return MappingResultItem map
     */
    public Map<String,MappingResultItem> getFunctionMap() {
        return functionMap;
    }
    
    /**
     * Get function MappingResultItem of the specified name.
     * @param name function name
     */
    public MappingResultItem getFunction(String name) {
        return functionMap == null ? null : functionMap.get(name);
    }
    
    /**
     * Add OutputItem.
     * @param out OutputItem
     */
    public void putOutput(OutputItem out) {
        // The back-link is needed by OutputItem.getOutputItem to reach the default layer record.
        out.setRecord(this);
        outputItems.add(out);
    }
    
    /**
     * Add FunctionItem.
     * @param func MappingResultItem
     */
    public void putFunction(MappingResultItem func) {
        
        // Keyed by name, so a second function with the same name replaces the first and keeps its
        // position.
        if (functionMap == null) functionMap = new LinkedHashMap<String,MappingResultItem>();
        
        func.setRecord(this);
        functionMap.put(func.getName(), func);
    }
    
    /**
     * Add MappingResultItem.
     * @param item MappingResultItem
     */
    public void putInput(MappingResultItem item) {
        item.setRecord(this);
        inputItems.add(item);
    }
    
    public boolean containsInput(MappingResultItem i) {
        return inputItems.contains(i);
    }
    
    public int indexOfInput(MappingResultItem i) {
        return inputItems.indexOf(i);
    }
    
    public boolean containsOutput(OutputItem out) {
        return outputItems.contains(out);
    }
    
    public int indexOfOutput(OutputItem out) {
        return outputItems.indexOf(out);
    }
    
    public boolean containsFunction(String name) {
        return functionMap == null ? false : functionMap.containsKey(name);
    }
    
    public boolean hasLayer() {
        return layerRecord != null;
    }
    
    /**
     * Get the number of layer records.
     * @return the number of layer records
     */
    public int countLayer() {
        return layerRecord == null ? 0 : layerRecord.size();
    }
    
    public boolean containsLayer(String name) {
        return layerRecord == null ? false : getLayerRecord(name) != null;
    }
    /**
     * Get Layer name.
     *
     * @return Layer name
     */
    public String getLayerName() {
        return layerName;
    }
    
    public void setLayerName(String name) {
        layerName = name;
    }
    
    public String[] getLayerNames() {
        // Returns an empty array, not null, when there are no layers; names follow insertion
        // order.
        if (layerRecord == null) return new String[0];
        
        List<String> list = new ArrayList<String>(layerRecord.size());
        for (MappingResultRecord r: layerRecord) {
            list.add(r.getLayerName());
        }
        
        return list.toArray(new String[list.size()]);
    }
    
    public MappingResultRecord getLayerRecord(String layerName) {
        if (layerRecord == null) return null;
        
        for (MappingResultRecord r: layerRecord) {
            // Returns the first layer with this name, so a later duplicate name cannot be reached
            // by name.
            if (r.getLayerName().equals(layerName)) return r;
        }
        return null;
    }
    
    public MappingResultRecord getLayerRecord(int idx) {
        if (layerRecord == null) return null;
        
        return layerRecord.get(idx);
    }
    
    /**
     * Sets the layer name on the record being added; the default-layer link is left for
     * setDefaultLayerRecord.
     */
    public void putLayerRecord(String nm, MappingResultRecord rec) {
        if (layerRecord == null) layerRecord = new ArrayList<MappingResultRecord>();
        
        rec.setLayerName(nm);
        layerRecord.add(rec);
    }
    
    /**
     * Null when no layer has been added, unlike countLayer, which gives 0.
     */
    public List<MappingResultRecord> getLayerRecords() {
        return layerRecord;
    }
    
	public String toString(String indent) {
		// Top level starts with the bare indent; a layer record starts with the indent followed by
		// its layer name.
		StringBuilder buf = new StringBuilder(layerName == null? ""+indent:indent+layerName);
		
		buf.append("\n").append(indent).append("Output\n");

		
        for (OutputItem i: outputItems) {
            buf.append(indent).append(i.toString()).append("\n");
        }
        
        if (functionMap != null) {
            buf.append(indent).append("Function\n");
            
            for (MappingResultItem i: functionMap.values()) {
                buf.append(indent).append(i.toString()).append("\n");
            }
        }

        buf.append(indent).append("Input\n");
        for (MappingResultItem i: inputItems) {
            buf.append(indent).append(i.toString()).append("\n");
        }
        
        if (layerRecord != null) {
            buf.append(indent).append("Layer\n");
            
            for (MappingResultRecord rec: layerRecord) {
                // Layer records print one tab deeper, and their own layers one more tab each.
                buf.append(indent).append(rec.toString(indent+"\t"));
            }
        }
        
        
		return buf.toString();
	}
	
	public String toString() {
		return toString("");
	}
}
