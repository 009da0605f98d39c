/*
 * Callbacks that DefinitionFile calls on struct addition, removal, load and save; onPreLoad comes
 * just before onLoad.
 */
package com.pelvonia.asteria.definition;

public interface DefinitionListener {
	
	public void onAddStruct( Struct struct );
	public void onRemoveStruct( Struct struct );
	public void onLoad( DefinitionFile defintionFile );
	public void onSave( DefinitionFile defintionFile );
	public void onPreLoad( DefinitionFile defintionFile );
}
