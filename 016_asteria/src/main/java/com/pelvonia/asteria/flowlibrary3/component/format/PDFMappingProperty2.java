/*
 * Holds the compiled PDF mapping documents of a component as a property of type PDFMapping2, which
 * always reports itself as required, not mappable and not null. The compiler fills it through
 * setMappingDocument, and the component reads it back at run time.
 */
package com.pelvonia.asteria.flowlibrary3.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.flowlibrary3.component.document.PDFMappingDocument;

public class PDFMappingProperty2 implements Property, Cloneable {
	
	public static final PropertyType PROPERTY_PDF_MAPPING = new PropertyType("PDFMapping2"); 
	
	private String _name;
	
	public PDFMappingProperty2(String name){
		_name = name;
	}
	
	public  String getName() {
		return _name;
	}
	
	public PropertyType getType(){
		return PROPERTY_PDF_MAPPING;
	}
	
	public boolean isRequired() {
		return true;
	}
	
	public boolean isMapable(){
		return false;
	}
	
	public boolean isNull() {
		return false;
	}
	
	/**
	 * Deep copy: the array and each document in it are cloned, so documents filled through the
	 * copy leave this property's documents untouched.
	 */
	public Object clone() {
		try{
			PDFMappingProperty2 p;
			p = (PDFMappingProperty2)super.clone();
			p.mdoc = p.mdoc.clone();
			for(int i = 0; i < p.mdoc.length; i++) p.mdoc[i] = (PDFMappingDocument)p.mdoc[i].clone();
			return p;
		}catch(CloneNotSupportedException ex){
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Accepts only a property with the same name and throws IllegalStateException otherwise; the
	 * source is cast to this class and its documents are cloned into a fresh array.
	 */
	public void assign(Property prop){
		if(!prop.getName().equals(getName())) throw new IllegalStateException();
		mdoc = new PDFMappingDocument[((PDFMappingProperty2)prop).mdoc.length];
		for(int i = 0; i < ((PDFMappingProperty2)prop).mdoc.length; i++) mdoc[i] = (PDFMappingDocument)((PDFMappingProperty2)prop).mdoc[i].clone();  
	}

	public void init(ExecuteContext context){
	}

	
	private PDFMappingDocument[] mdoc = null;
	
	public void setMappingDocument(PDFMappingDocument[] doc){
		mdoc = doc;
	}
	
	public PDFMappingDocument[] getMappingDocument(){
		return mdoc;
	}
}
