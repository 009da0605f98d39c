/*
 * Collects name and type pairs and, on each getDefinition call, builds a new FlatFieldDefinition
 * holding them in the order added.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.util.ArrayList;
import java.util.List;

public class FieldDefinitionBuilder {
	private List<Field> _list = new ArrayList<Field>();

	public void addField(String name,FieldType type){
		_list.add(new Field(name,type));
	}
	
	public FieldDefinition getDefinition(){
		FlatFieldDefinition fd = new FlatFieldDefinition();
		for(int i=0;i<_list.size();i++){
			fd.addField(_list.get(i));
		}
		return fd;
	}
}
