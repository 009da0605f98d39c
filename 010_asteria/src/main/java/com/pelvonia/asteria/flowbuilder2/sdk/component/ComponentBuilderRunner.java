/*
 * Plugs component building into SDKBuilderRunner. It wraps the selected object as a
 * ComponentBuilder, names the target and label, returns fixed template names, and supplies two
 * wizard pages that share one builder.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sdk.AbstractPage;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.SDKBuilderRunner;
import com.pelvonia.asteria.util.MapWrapper;

public class ComponentBuilderRunner extends SDKBuilderRunner
{
	
	public ComponentBuilderRunner() {
		super();
	}
	
	/**
	 * The object must be a Component, or the cast throws ClassCastException.
	 */
	protected BaseObjectBuilder createBuilder(BaseObject obj) {
		return new ComponentBuilder((Component)obj);
	}
	
	protected String getTargetName() {
		return "Component";
	}

	protected AbstractPage[] createPages(BaseObjectBuilder builder, MapWrapper msgMap)
	{
		// The input page comes first and chooses the page after it itself, based on its
		// pass-through checkbox.
		AbstractPage[] ret = new AbstractPage[2];
		ComponentBuilder cb = (ComponentBuilder)builder;
		ret[0] = new InputStreamPage(cb, msgMap);
		ret[1] = new OutputStreamPage(cb, msgMap);
		return ret;
	}


	/**
	 * The builder argument is ignored; every component gets the same template name here and below.
	 */
	protected String getConfTemplateName(BaseObjectBuilder builder)
	{
		return "Component.xsc";
	}



	protected String getSourceTemplateName(BaseObjectBuilder builder)
	{
		return "Component.java";
	}



	protected String getLabel()
	{
		return UI.LABEL_COMPONENT;
	} 

}
