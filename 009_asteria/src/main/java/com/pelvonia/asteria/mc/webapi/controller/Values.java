/*
 * Holds a named series of numbers keyed by label and converts it to a DataMap whose "values" array
 * has one entry per given x-axis label, in that order.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Values {
    private String name;
    private Map<String, Number> map;
    
    public Values(String name){
    	this.name = name;
    	map = new HashMap<String, Number>();
    }

	public Map<String, Number> getMap() {
		return map;
	}
	
	DataMap toDataMap(List<String> xAxis) {
		
		DataMap m = new DataMap();
		m.putString("name", this.name);
		
		DataMapArray array = new DataMapArray();
		for (String x : xAxis) {
			DataMap d = new DataMap();
			// Missing labels yield 0, keeping the array as long as xAxis; e.g. xAxis [a,b] with
			// map {b:5} gives 0 then 5.
			if(map.containsKey(x))
				d.putNumber("value", map.get(x));
			else
				d.putNumber("value", 0);
			array.add(d);
		}
		
		m.putDataArray("values", array);
						
		return m;
	}
}
