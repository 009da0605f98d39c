/*
 * Builds a paged request for the "/systemdb" path and reads three things from the response: column
 * header info, paging info and record rows. The query string is built from a table name, an offset
 * and a page size, whose setters ignore out-of-range values. getHeader, getInfo and getRecord each
 * switch on the response format type: 10 walks the XML element tree, 20 reads JSON objects, and
 * any other type yields an empty result. The JSON readers accept a single string, a single object
 * or an array wherever a list is expected.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONArray;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemDB extends Command {
	public static final String PATH = "/systemdb";
	private String tableName = null;
	private int offset = 0;
	/**
	 * Defaults to 50; also used as the initial capacity of the record lists built by xmlToRecord
	 * and jsonToRecord.
	 */
	private int pagesize = 50;
	
	public SystemDB() {
		this(10);
	}

	public SystemDB(int type) {
		super(1, PATH, type);
	}

	public SystemDB(int requestType, String serverPath, int type) {
		super(requestType, serverPath, type);
	}

	/**
	 * Adds '&' only when a parameter is already present and leaves out an offset of 0, so table
	 * "users", offset 0 and page size 50 give "tablename=users&pagesize=50".
	 */
	public String getQueryString() {
		StringBuilder sb = new StringBuilder();
		if (tableName != null) {
			sb.append("tablename=").append(tableName);
		}
		if (offset > 0) {
			if (sb.length() > 0) sb.append('&');
			sb.append("offset=").append(offset);
		}
		// Only setPageSize changes pagesize and it rejects non-positive values, so this clause is
		// always emitted.
		if (pagesize > 0) {
			if (sb.length() > 0) sb.append('&');
			sb.append("pagesize=").append(pagesize);
		}		
		return sb.toString();
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * A negative offset leaves the previous value in place, so offset never drops below 0.
	 */
	public void setOffset(int offset) {
		if (offset >= 0) {
			this.offset = offset;
		}
	}

	public int getPageSize() {
		return pagesize;
	}

	/**
	 * Zero or negative sizes are ignored, so pagesize stays positive.
	 */
	public void setPageSize(int pagesize) {
		if (pagesize > 0) {
			this.pagesize = pagesize;
		}
	}

	public List<ColumnInfo> getHeader(){
    	switch(getResponseFormatType()) {
    	case 10:
    		return xmlToHeaderInfo();
    	case 20:
    		return jsonToHeaderInfo();
    	default:
    		return Collections.emptyList();
    	}
    }
    
	/**
	 * Uses the first Header element under the response element; each Item child becomes a column
	 * numbered from 1 by its position among the collected columns. A missing Name gives "", Key
	 * "true" in any case gives 1 and anything else 2, and Type is set only when present.
	 */
	protected List<ColumnInfo> xmlToHeaderInfo() {
    	List<ColumnInfo> list = new ArrayList<ColumnInfo>();
    	Element element = findFirstElement(getResponseElement(), "Header");
    	if (element == null) {
    		return list;
    	}
    	
    	for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
    		try {
        		if (!isElement(child, "Item")) {
        			continue;
        		}
        		element = (Element)child;
        		ColumnInfo column = new ColumnInfo();
        		// Index comes from list.size(), so an Item dropped by a DOMException uses no
        		// number and the next column takes it.
        		column.setIndex(Integer.toString(list.size() + 1));
        		Element temp = findFirstElement(element, "Name");
        		column.setName(temp == null? "" : getText(temp));  
        		temp = findFirstElement(element, "Key");
        		column.setPrimaryKey(toBoolean(temp == null ? null : getText(temp))? 1 : 2);
        		temp = findFirstElement(element, "Type");
        		if (temp != null) column.setColumnType(getText(temp));        			
        		list.add(column);
    		} catch (DOMException e) {
    		}
    	}
        return list;
    }
	
	/**
	 * Reads Result.Header.Item; a bare string becomes a column with only a name and key value 2.
	 */
	protected List<ColumnInfo> jsonToHeaderInfo() {
    	List<ColumnInfo> list = new ArrayList<ColumnInfo>();
    	JSONObject jsonObject = (JSONObject)getResponseJSON().opt("Result");
    	jsonObject = jsonObject == null ? null : (JSONObject)jsonObject.opt("Header");
    	if (jsonObject == null) {
    		return list;
    	}
    	
    	Object child = jsonObject.opt("Item");
    	if (child instanceof String) {
    		list.add(new ColumnInfo("1", child.toString(), 2));
    	} else if (child instanceof JSONObject) {
    		list.add(jsonToColumnInfo((JSONObject)child, 1));
    	} else if (child instanceof JSONArray) {
    		JSONArray jsonArray = (JSONArray)child;
    		int total = jsonArray.length();
    		Object object;
    		// Array entries that are neither strings nor objects are skipped, but numbering
    		// follows array position: for ["id", {...}, 5, "x"], "x" gets index 4 and no column
    		// has index 3.
    		for(int i = 0; i < total; i++) {
    			object = jsonArray.opt(i);
    			if (object instanceof String) {
    				list.add(new ColumnInfo(Integer.toString(i + 1), object.toString(), 2));
    			} else if (object instanceof JSONObject) {
    				list.add(jsonToColumnInfo((JSONObject)object, i + 1));
    			}
    		}
    	}   	
        return list;
    }

	/**
	 * Name and Type are cast to String, and Key maps to 1 when it reads "true", otherwise 2.
	 */
	protected ColumnInfo jsonToColumnInfo(JSONObject json, int index) {
		ColumnInfo column = new ColumnInfo(Integer.toString(index), (String)json.opt("Name"), 
				toBoolean((String)json.opt("Key"))? 1 : 2);
		column.setColumnType((String)json.opt("Type"));
		return column;
	}
	
	public SearchInfo<String[]> getInfo() {
		switch(getResponseFormatType()) {
    	case 10:
    		return xmlToInfo();
    	case 20:
    		return jsonToInfo();
    	default:
    		return new SearchInfo<String[]>();
    	}
    }
    
	/**
	 * Reads Index, Prev, Next and Count from the first Info element. A child whose text does not
	 * parse as an int throws inside the try, which leaves that field unset while later children
	 * are still read.
	 */
	protected SearchInfo<String[]> xmlToInfo() {
    	SearchInfo<String[]> info = new SearchInfo<String[]>();
    	Element element = findFirstElement(getResponseElement(), "Info");
    	if (element == null) {
    		return info;
    	}
    	
    	for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
    		try {
        		if (isElement(child, "Index")) {
        			info.setIndex(Integer.parseInt(getText(child)));
        		} else if (isElement(child, "Prev")) {
        			info.setPrevPage(Integer.parseInt(getText(child)));
        		} else if (isElement(child, "Next")) {
        			info.setNextPage(Integer.parseInt(getText(child)));
        		} else if (isElement(child, "Count")) {
        			info.setCount(Integer.parseInt(getText(child)));
        		}
    		} catch (Exception e) {
    		}
    	}
        return info;
    }
    
	/**
	 * Info is read from the top level of the JSON response. Each value goes through toString
	 * before parseInt, so numbers and numeric strings both work; a non-numeric value raises
	 * NumberFormatException to the caller.
	 */
	protected SearchInfo<String[]> jsonToInfo() {
    	SearchInfo<String[]> info = new SearchInfo<String[]>();
    	JSONObject jsonObject = getResponseJSON();
    	jsonObject = (JSONObject)jsonObject.opt("Info");
    	if (jsonObject == null) {
    		return info;
    	}
    	
    	Object value = jsonObject.opt("Index");
    	if (value != null) info.setIndex(Integer.parseInt(value.toString()));
    	value = jsonObject.opt("Next");
    	if (value != null) info.setNextPage(Integer.parseInt(value.toString()));
    	value = jsonObject.opt("Prev");
    	if (value != null) info.setPrevPage(Integer.parseInt(value.toString()));
    	value = jsonObject.opt("Count");
    	if (value != null) info.setCount(Integer.parseInt(value.toString()));
    	
        return info;
    }

    public List<String[]> getRecord() {
    	switch(getResponseFormatType()) {
    	case 10:
    		return xmlToRecord();
    	case 20:
    		return jsonToRecord();
    	default:
    		return Collections.emptyList();
    	}
    }
    
	/**
	 * Only direct Record children of the response element are read, in document order, each giving
	 * one array of its Item texts.
	 */
	protected List<String[]> xmlToRecord() {
    	List<String[]> list = new ArrayList<String[]>(pagesize);
    	Node child = getResponseElement().getFirstChild();
    	Element element;
    	List<String> items = new ArrayList<String>();
    	while (child != null) {
    		if (isElement(child, "Record")) {
    			element = (Element)child;
    			// The items buffer is shared across records, so it must be emptied before each
    			// one.
    			items.clear();
    			for(Node item = element.getFirstChild(); item != null; item = item.getNextSibling()) {
    				if (isElement(item, "Item")) {
    		    		try {
    		    			element = (Element)item;
    						// An Item with isnull="true" yields a null entry instead of its text,
    						// which keeps null apart from empty text.
    						if (toBoolean(element.getAttribute("isnull"))) {
    							items.add(null);
    						} else {
    							items.add(getText(element));
    						}
    		    		} catch (DOMException e) {
    		    		}
    				}
    			}
    			// toArray copies the buffer, so later clearing does not change arrays already
    			// added.
    			list.add(items.toArray(new String[items.size()]));
    		}
    		child = child.getNextSibling();
    	}
        return list;
    }
	
	/**
	 * Record at the top level may be one object or an array; array entries that are not objects
	 * are skipped, and each object's Item is converted by jsonItemToStringArray.
	 */
	protected List<String[]> jsonToRecord() {
    	List<String[]> list = new ArrayList<String[]>(pagesize);
    	JSONObject jsonObject = getResponseJSON();
    	Object record = jsonObject.opt("Record");
    	if (record instanceof JSONObject) {
    		jsonObject = (JSONObject)record;
    		list.add(jsonItemToStringArray(jsonObject.opt("Item")));
    	} else if (record instanceof JSONArray) {
    		JSONArray jsonArray = (JSONArray)record;
    		int total = jsonArray.length();
    		for(int i = 0; i < total; i++) {
    			record = jsonArray.opt(i);
    			if (record instanceof JSONObject) {
    	    		list.add(jsonItemToStringArray(((JSONObject)record).opt("Item")));
    			}
    		}
    	}   	
        return list;
    }

	/**
	 * Null and unknown types give an empty array, a string gives one entry, and an object gives
	 * null when its isnull reads "true" and otherwise its own JSON text. In an array, entries keep
	 * their positions and other value types stay null: ["a", {"isnull":"true"}, 3] gives {"a",
	 * null, null}.
	 */
	protected String[] jsonItemToStringArray(Object item) {
		if (item == null) {
			return new String[0];
		} else if (item instanceof String) {
			return new String[]{item.toString()};
		} else if (item instanceof JSONObject) {
			JSONObject element = (JSONObject)item;
			if (toBoolean((String)element.opt("isnull"))) {
				return new String[]{ null };
			} else {
				return new String[]{element.toString()};
			}
		} else if (item instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)item;
			int total = jsonArray.length();
			String[] data = new String[total];
    		for(int i = 0; i < total; i++) {
    			item = jsonArray.opt(i);
    			if (item instanceof String) {
    				data[i] = item.toString();
    			} else if (item instanceof JSONObject) {
    				JSONObject element = (JSONObject)item;
    				if (toBoolean((String)element.opt("isnull"))) {
    					data[i] = null;
    				} else {
    					data[i] = element.toString();
    				}
    			}
    		}
    		return data;
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Matches "true" in any letter case; null and any other text give false.
	 */
	public boolean toBoolean(String text) {
		if (text == null) return false;
		return text.equalsIgnoreCase("true");
	}
	
}
