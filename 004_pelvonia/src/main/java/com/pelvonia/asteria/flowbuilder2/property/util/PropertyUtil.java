/*
 * Fills in the mapping shown on each property of a component, using the mapper controllers of the
 * components linked into its default input connector. The public entry point clears every mapping
 * first, then for each incoming link walks the component's property tree recursively, building
 * slash-separated paths and asking the upstream controller for the mapping at each path.
 */
package com.pelvonia.asteria.flowbuilder2.property.util;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;

import java.util.Iterator;

public class PropertyUtil {

	private PropertyUtil() {
	}

	@SuppressWarnings("unchecked")
	public static void setupMappingInfo(Component c) {
		// Clearing first means a property with no upstream mapping ends up with null rather than a
		// stale value.
		clearMappingInfo(c);
		Connector con = c.getDefaultInputConnector();
		if (con == null || con.getLinkCount() == 0) {
			return;
		}
		for (int i = 0; i < con.getLinkCount(); i++) {
			// The link's start connector belongs to the upstream component, which holds the mapper
			// controller as an attribute.
			Component upstream = (Component) con.getLink(i).getStartConnector().getOwnerObject();
			if (upstream != null) {
				FlowMapperController fmc =
					(FlowMapperController) upstream.getAttribute(FlowMapperController.KEY);
				if (fmc != null) {
					// Each link rewrites every property, so with several upstream mappers the last
					// link's result wins, even when that result is null.
					setupMappingInfo(fmc, c, "", c);
				}
			}
		}
	}

	private static void setupMappingInfo(
		FlowMapperController fmc, Component c, String prefix, MappingHolder mh)
	{
		for (int i = 0; i < mh.getMappingItemCount(); i++) {
			MappingItem mi = mh.getMappingItem(i);
			if (mi instanceof PropertyGroup) {
				PropertyGroup group = (PropertyGroup) mi;
				StringBuffer buf = new StringBuffer(prefix);
				// Unfolded groups add no path segment. A folded top-level group "a" turns the
				// prefix "" into "a/", so its property "x" is looked up as "a/x".
				if (!group.isUnfold()) {
					if (prefix.length() > 0) {
						buf.append('/');
					}
					buf.append(group.getName()).append('/');
				}
				setupMappingInfo(fmc, c, buf.toString(), group);
			} else if (mi instanceof FlowProperty) {
				FlowProperty prop = (FlowProperty) mi;
				String mapping = fmc.getComponentPropertyMapping(c, prefix + prop.getName());
				prop.setMapping(mapping);
			}
		}
	}

	private static void clearMappingInfo(Component c) {
		for (Iterator it = c.getProperties(true); it.hasNext();) {
			Object o = it.next();
			if (o instanceof FlowProperty) {
				FlowProperty prop = (FlowProperty) o;
				prop.setMapping(null);
			}
		}
	}

}
