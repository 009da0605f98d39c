/*
 * Picks the number kind for a record's range bounds: null when the record can't have a range,
 * DOUBLE when its type is "double", and INTEGER for any other ranged type, for example "int".
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

class DocumentType {
	public static final DocumentType INTEGER = new DocumentType("INTEGER");
	public static final DocumentType DOUBLE = new DocumentType("DOUBLE");

	private final String myName;
	
	private DocumentType(String name) {
		myName = name;
	}
	
	public String toString() {
		return myName;
	}
	
	public static DocumentType fromConditionRecord(ConditionRecord rec) {
		if (!rec.canHaveRange()) {
			return null;
		}
		
		if (rec.getType().equals("double")) {
			return DOUBLE;
		} else {
			return INTEGER;
		}
	}
}
