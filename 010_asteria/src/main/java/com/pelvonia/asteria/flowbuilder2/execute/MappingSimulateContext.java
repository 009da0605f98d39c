/*
 * Describes the mapping being simulated, either flow mappings owned by a flow or a composite
 * function in a function library, and links it back to the editor object that owns it. It attaches
 * itself to the mappings' own context and root context. It has no tree node or frame content of
 * its own and exposes the mapper's frame content only when the mappings' context has some.
 * getCacheKeyString builds an identity from owning file paths and ids; equals compares contexts by
 * that key, and the result pane stores entered input values under it. resetMappings re-reads the
 * Mappings object from its owner so a run uses the instance the owner currently holds.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MappingSimulateContext extends AbstractContext
{
	private String currentLayer = null;
	private Mappings mappings = null;
	/**
	 * Defaults to an immutable empty list; setItemFilter may store null, which hasItemFilter
	 * treats as no filter.
	 */
	private List<String> filterItems = Collections.emptyList();
	
	public MappingSimulateContext(Mappings mp)
	{
		this(mp, null);
	}
	
	/**
	 * mp and its context must be non-null, since both supply the parent contexts.
	 */
	public MappingSimulateContext(Mappings mp, String currentLayer)
	{
		super(mp.getContext().getRootContext(), mp.getContext());
		mappings = mp;
		this.currentLayer = currentLayer;
	}
	
	public FlowTreeNode getRelatedNode() { return null; }
	
	public FrameContent getFrameContent() { return null; }
	
	public boolean hasFrameContent() { return false; }
	
	public void setItemFilter(List<String> items)
	{
		filterItems = items;
	}
	
	public List<String> filterItems()
	{
		return filterItems;
	}
	
	public boolean hasItemFilter()
	{
		return filterItems != null && !filterItems.isEmpty();
	}
	
	public Mappings getMappings()
	{
		return mappings;
	}
	
	public boolean availableMapperFrameContent()
	{
		if(mappings.hasContext() && mappings.getContext().hasFrameContent())
			return true;
		
		return false;
	}
	
	public FrameContent getMapperFrameContent()
	{
		return availableMapperFrameContent() ? mappings.getContext().getFrameContent() : null;
	}
	
	public String getCurrentLayer()
	{
		return currentLayer;
	}
	
	/**
	 * Clears the mappings reference after the base release; methods that dereference the mappings
	 * must not be called afterwards.
	 */
	public void release()
	{
		super.release();
		
		mappings = null;
	}
	
	public boolean isFlowMappings()
	{
		return mappings instanceof FlowMappings;
	}
	
	/**
	 * Finds the owner through getRelatedEditable. A component supplies its Mappings attribute, and
	 * a composite function is itself the mappings. When the owner is missing or a component has no
	 * attribute, the held mappings stay unchanged and null is returned.
	 */
	public Mappings resetMappings()
	{
		PropertyEditable ed = getRelatedEditable();
		if(ed != null)
		{
			if(ed instanceof Component)
			{
				Component c = (Component) ed;
				Mappings mps = (Mappings) c.getAttribute(Mappings.KEY);
				if(mps != null)
				{
					mappings = mps;
					return mps;
				}
			}
			else if(ed instanceof CompositeFunction)
			{
				mappings = (CompositeFunction) ed;
				return mappings;
			}
		}
		
		return null;
	}
	
	/**
	 * Flow mappings join the project file path, the flow id and the mappings name without
	 * separators; for example "/p/a.bnd", "F1" and "m" give "/p/a.bndF1m". Anything else is cast
	 * to CompositeFunction and keyed by library path plus function id.
	 */
	public String getCacheKeyString()
	{
		StringBuilder keyBuilder = new StringBuilder();
		
		if(isFlowMappings())
		{
			FlowMappings mps = (FlowMappings) getMappings();
			Binder project = mps.getOwnerBinder();
			Flow flow = mps.getParent();
			
			keyBuilder.append(project.getFilePath()).append(flow.getId()).append(mps.getName());
		}
		else
		{
			CompositeFunction cf = (CompositeFunction) getMappings();
			keyBuilder.append(cf.getOwnerLib().getFilePath()).append(cf.getId());
		}
		
		return keyBuilder.toString();
	}
	
	/**
	 * For flow mappings, the component named like the mappings is tried first. If there is none,
	 * every flow object is scanned for a component whose Mappings attribute is this same instance,
	 * and null is returned if none matches.
	 */
	public PropertyEditable getRelatedEditable()
	{
		Mappings mps = getMappings();
		
		if(mps instanceof FlowMappings)
		{
			FlowMappings fmps = (FlowMappings) mps;
			Flow flow = fmps.getParent();
			
			Component cmp = flow.getComponent(fmps.getName());
			if(cmp == null)
			{
				Iterator itr = flow.objects();
				while(itr.hasNext())
				{
					// Every object returned by the flow is assumed to be a Component.
					Component c = (Component) itr.next();
					if(c.getAttribute(Mappings.KEY) == fmps)
						return c;
				}
			}
			
			return cmp;
		}
		else if(mps instanceof CompositeFunction)
		{
			CompositeFunction cf = (CompositeFunction) mps;
			FunctionLib lib = cf.getOwnerLib();
			// Returns the library's current child with this id, which need not be the instance
			// held here.
			return (CompositeFunction) lib.getChildById(cf.getId());
		}
		
		return null;
	}
	
	/**
	 * Two distinct contexts are equal when their cache keys match.
	 */
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		if(o instanceof MappingSimulateContext)
		{
			MappingSimulateContext ctx = (MappingSimulateContext) o;
			return getCacheKeyString().equals(ctx.getCacheKeyString());
		}
		
		return false;
	}
	
	private boolean equalsFlow(Flow flow1, Flow flow2)
	{
		if(flow1 == flow2)
			return true;
		
		if(flow1 == null && flow2 != null)
			return false;
		if(flow1 != null && flow2 == null)
			return false;
		
		String id1 = flow1.getId();
		String id2 = flow2.getId();
		if(id1 == null && id2 == null)
			return true;
		if(id1 == null && id2 != null)
			return false;
		if(id1 != null && id2 == null)
			return false;
		
		return id1.equals(id2);
	}
}
