/*
 * Fixed set of five input stream kinds. Each pairs a file tag, a flowbuilder tag, resource keys
 * for its display name and name-column title, and its validator class. The constructor registers
 * every instance in a shared list, which fromFileTag and fromFlowbuilderStreamType search in
 * declaration order, returning null for a null or unmatched tag. Display text goes through the
 * static resources set by setResources and falls back to the raw resource key until then.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.usutils.Resources;
import com.pelvonia.asteria.validator.CSVValidator;
import com.pelvonia.asteria.validator.FixedStringValidator;
import com.pelvonia.asteria.validator.ParameterListValidator;
import com.pelvonia.asteria.validator.RecordValidator;
import com.pelvonia.asteria.validator.XMLValidator;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Enumeration class to represent the possible types of input streams.
*/

public class StreamType {
	public static final StreamType CSV =
		new StreamType("CSV", "CSV_STREAM_LABEL", "CSV_NAME_COLUMN_TITLE", "CSV", CSVValidator.class);
        
	public static final StreamType FIXED =
		new StreamType("FixedString", "FIXED_STREAM_LABEL", "FIXED_NAME_COLUMN_TITLE", "FixedString", FixedStringValidator.class);
		 
	public static final StreamType PARAMETER_LIST =
		new StreamType("ParameterList", "PARAMETER_LIST_STREAM_LABEL", "PARAMETER_LIST_NAME_COLUMN_TITLE", "ParameterList", ParameterListValidator.class);
		
	public static final StreamType RECORD =
		new StreamType("Record", "RECORD_STREAM_LABEL", "RECORD_NAME_COLUMN_TITLE", "Record", RecordValidator.class);
	
	public static final StreamType XML =
		new StreamType("XML", "XML_STREAM_LABEL", "XML_NAME_COLUMN_TITLE", "XML", XMLValidator.class);
	
	private final String fileTag;
	private final String nameResourceTag;
	private final String columnTitleResourceTag;
	private final String flowbuilderTag;
	private final Class validatorClass;
	private static Resources resources;
	
	private static ArrayList instances;

	private StreamType(String fileTag, String nameResourceTag, String columnTitleResourceTag,
			String flowbuilderTag, Class validatorClass) {
		this.fileTag = fileTag;
		this.nameResourceTag = nameResourceTag;
		this.columnTitleResourceTag = columnTitleResourceTag;
		this.flowbuilderTag = flowbuilderTag;
		this.validatorClass = validatorClass;
		
		// The list has no initializer and is created here on first construction, since an
		// initializer would run after the five constants and drop them.
		if (instances == null)
			instances = new ArrayList();
		instances.add(this);
	}
		 
	public static StreamType fromFileTag(String tag) {
		if (tag == null)
			return null;
		Iterator iter = instances.iterator();
		while (iter.hasNext()) {
			StreamType st = (StreamType)iter.next();
			if (tag.equals(st.fileTag))
				return st;
		}
      
		return null;
	}
	
	public static StreamType fromFlowbuilderStreamType(String type, boolean isSpinnaker) {
		if (type == null)
			return null;
		
		// With the flag set, CSV and FixedString both resolve to RECORD, so ("CSV", true) gives
		// RECORD while ("CSV", false) gives CSV. Other tags are not affected.
		if (isSpinnaker && (type.equals(CSV.flowbuilderTag) || type.equals(FIXED.flowbuilderTag))) {
			type = RECORD.flowbuilderTag;
		}
		
		Iterator iter = instances.iterator();
		while (iter.hasNext()) {
			StreamType st = (StreamType)iter.next();
			if (type.equals(st.flowbuilderTag))
				return st;
		}
      
		return null;
	}
       
	public String toString() {
	    return resources != null ? resources.getString(nameResourceTag) :
		    nameResourceTag;
	}
	    
	/**
	 * Supplies the header text the condition table shows over its name column.
	 */
	public String getColumnTitle() {
	    return resources != null ? resources.getString(columnTitleResourceTag) :
		    columnTitleResourceTag;
	}
	
	public String getFileTag() {
	    return fileTag;
	}
	  
	public static void setResources(Resources resources) {
	    StreamType.resources = resources;
	}
	
	public Class getValidatorClass() {
		return validatorClass;
	}
}
