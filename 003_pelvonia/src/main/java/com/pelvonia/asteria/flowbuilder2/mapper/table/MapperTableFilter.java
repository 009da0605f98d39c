/*
 * Decides which mapper table rows to show. A row is hidden only when hiding is enabled and its
 * column-0 value is a MappingItemWrapper whose serialize name is listed in the current layer's
 * input or output hide fields, chosen by the position given at construction. Any other row passes,
 * including every row when the mappings are not FlowMappings.
 */
package com.pelvonia.asteria.flowbuilder2.mapper.table;

import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class MapperTableFilter extends RowFilter<TableModel, Integer> {

	private Mappings _mappings;
	private MapperContainer.FieldPosition _position;
	
	public MapperTableFilter(Mappings mappings, MapperContainer.FieldPosition position) {
		_mappings = mappings;
		_position = position;
	}
	
	@Override	public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
		boolean res = true;
		
		if (_mappings instanceof FlowMappings) {
			FlowMappings flowMappings = (FlowMappings) _mappings;
			String layerName = flowMappings.getCurrentLayer();
			Object value = entry.getValue(0);
			if (value instanceof MappingItemWrapper) {
				MappingItemWrapper item = (MappingItemWrapper) value;
				String serializeName = item.getSerializeName();
				
				if (flowMappings.enableHideField()) {
					// Any position other than INPUT is treated as output.
					if (_position == MapperContainer.FieldPosition.INPUT) {
						// The has-check comes first, so the list is only asked for when the layer
						// has one.
						if (flowMappings.hasInputHideField(layerName)) {
							if (flowMappings.getInputHideFields(layerName).isContains(serializeName)) {
								res = false;
							}
						}
					} else {
						if (flowMappings.hasOutputHideField(layerName)) {
							if (flowMappings.getOutputHideFields(layerName).isContains(serializeName)) {
								res = false;
							}
						}
					}
				}
			}
		}
		
		return res;
	}

}
