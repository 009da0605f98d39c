/*
 * Static helpers for the mapper. They rewrite a field name into an XPath-style path, read
 * subtype-specific data from a MappingItem without the caller casting, copy a function's named
 * sub-values into a map, and route init and term calls to MappingItem's package-private lifecycle
 * methods.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.value.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapperUtil {
	public static String parseXMLFieldName(String str){
		// 先頭に'/'を付け、'@'は"/@"に、[n]は1始まりの[n+1]に変換する
		StringBuilder buf = new StringBuilder(str.length()+10);
		
		buf.append('/');
		
		int len = str.length();
		for(int idx=0; idx<len; idx++){
			char c = str.charAt(idx);
			switch(c){
			case '[':
				idx++;
				StringBuilder num = new StringBuilder();
				for(;idx<len; idx++){
					char c2 = str.charAt(idx);
					if(c2==']'){
						break;
					}else{
						num.append(c2);
					}
				}
				try{
					int n = Integer.parseInt(num.toString());
					buf.append('[').append(n+1).append(']');
				}catch(NumberFormatException e){
				}
				break;
			case '@':
				buf.append("/@");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Each accessor here returns null, or -1 for the field index, when the item is not the subtype
	 * that carries the value, so callers can test the result instead of the type.
	 */
	public static String getComponentName(MappingItem i){
		return (i instanceof ComponentMapping)?((ComponentMapping)i).getComponentName():null;
	}
	public static String getConnectorName(MappingItem i){
		return (i instanceof ComponentMapping)?((ComponentMapping)i).getConnectorName():null;
	}
	
	public static int getFieldIndex(MappingItem i){
		return (i instanceof FieldMapping)?((FieldMapping)i).getFieldIndex():-1;
	}
	public static Field getField(MappingItem i){
		return (i instanceof FieldMapping)?((FieldMapping)i).getField():null;
	}
	
	public static String getComponentPropertyName(MappingItem i){
		return (i instanceof ComponentPropertyMapping)?((ComponentPropertyMapping)i).getPropertyName():null;
	}
	
	public static String getComponentPropertyValueName(MappingItem i){
		return (i instanceof ComponentPropertyMapping)?((ComponentPropertyMapping)i).getValueName():null;
	}
	
	/**
	 * A null function, or one with no sub-values, yields an immutable empty map. Otherwise a new
	 * mutable map is filled name by name, and a repeated name keeps its last value.
	 */
	public static Map<String,Value> getCompositeFunctionSubValueMap(MultiOutputFunction mof){
		if(mof==null || mof.getSubValueCount()<1){
			return Collections.emptyMap();
		}
		
		Map<String,Value> map = new HashMap<String,Value>();
		Iterator<String> itr = mof.getSubValueNames();
		while(itr.hasNext()){
			String nm = itr.next();
			Value v = mof.getSubValue(nm);
			
			map.put(nm, v);
                }
		return map;
	}
	
	/**
	 * These public wrappers make the package-private doInit and doTerm reachable from any package;
	 * the flag handling stays in MappingItem.
	 */
	public static void doInit(MappingItem item, MapperComponent mapper, ExecuteContext context) throws MapperException{
		item.doInit(mapper, context);
	}
	public static void doTerm(MappingItem item, MapperComponent mapper, ExecuteContext context){
		item.doTerm(mapper, context);
	}
}
