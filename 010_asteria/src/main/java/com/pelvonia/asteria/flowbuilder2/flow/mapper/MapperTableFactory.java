/*
 * Contract for building the input-side and output-side mapper table models of a component within a
 * flow.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;

public interface MapperTableFactory {

	public MapperTableModel createInputModel(Flow flow, Component com);
	public MapperTableModel createOutputModel(Flow flow, Component com);
}
