/*
 * Factory that builds a new MultiFieldMapperContainer for the given mappings on each call, for use
 * wherever a MapperContainerFactory is taken.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainerFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.MultiFieldMapperContainer;

public class MultiFieldMapperContainerFactory implements MapperContainerFactory {

	public MapperContainer craeteMapperContainer(Mappings aMappings) {
		MultiFieldMapperContainer _mapperContainer = new MultiFieldMapperContainer(aMappings);	
		return _mapperContainer;
	}
}
