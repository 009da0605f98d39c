package com.pelvonia.asteria.flowbuilder2.mapper;

/**
 * Resolver used when the mappings have none of their own: the expression is taken as the exact
 * serialize name of an item of the input or output model.
 */
public class DefaultMappingResolver implements MappingResolver {

	private Mappings _mappings;

	public DefaultMappingResolver(Mappings mappings) {
		_mappings = mappings;
	}

	public MappingItemWrapper resolveMapping(String expression, boolean bInput) {
		if (expression == null) {
			return null;
		}
		MapperTableModel model = bInput ? _mappings.getInputModel() : _mappings.getOutputModel();
		MappingWrapper ret = MapperUtil.searchItem(model, expression);
		return (ret instanceof MappingItemWrapper) ? (MappingItemWrapper)ret : null;
	}
}
