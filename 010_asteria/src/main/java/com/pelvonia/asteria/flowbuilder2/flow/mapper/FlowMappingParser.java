/*
 * Mapping parser tied to a flow, which hands link parsing to a FlowMapperLinkParser built with the
 * same flow, owner project and parser listeners.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.LinkParser;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingParser;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;

public class FlowMappingParser extends MappingParser {

	private Flow _flow;

	public FlowMappingParser(Mappings map, Project project, Flow flow) {
		super(map, project);
		_flow = flow;
	}

	/**
	 * The holder must be Mappings and the owner object a Project, or the casts fail.
	 */
	protected LinkParser getLinkParser(BaseHolder holder) {
		FlowMapperLinkParser ret = new FlowMapperLinkParser((Mappings)holder, (Project)getOwnerObject(), _flow);
		copyParserListeners(ret);
		return ret;
	}

}
