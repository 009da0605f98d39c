/*
 * Supplies a MapperContainer built for a given Mappings object.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

public interface MapperContainerFactory {
	
	public MapperContainer craeteMapperContainer(Mappings mappings);

}
