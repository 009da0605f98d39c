/*
 * Presents a Component for spec output. It lists the names of components linked upstream or
 * downstream, wraps the editable stream definitions, and reports mapper status, log item and area
 * coordinates. It also prepares mapping info for the component and its visible additional
 * properties. Every method except setMappingInfo casts the wrapped object to Component directly.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.util.PropertyUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentWrapper extends BaseObjectWrapper
{
	public ComponentWrapper(Component c,String idPrefix)
	{
		super(c,idPrefix);
	}



	public List getInputComponentNames() { return getComponentNames(true); }
	public List getOutputComponentNames() { return getComponentNames(false); }

	/**
	 * Input connectors yield each link's start owner, which is upstream; output connectors yield
	 * each link's end owner, which is downstream. A name repeats once per link, and the order
	 * follows connector iteration, then link index.
	 */
	private List getComponentNames(boolean bInput)
	{
		Component c = (Component)getWrappedObject();
		List list = new ArrayList();
		Iterator it = c.getConnectors();
		while(it.hasNext())
		{
			Connector con = (Connector)it.next();
			if(con.isInputConnector() == bInput)
			{
				for(int i=0;i<con.getLinkCount();i++)
				{
					Link link = con.getLink(i);
					Connector con2 = bInput ? link.getStartConnector() : link.getEndConnector();
					list.add(con2.getOwnerObject().getName());
				}
			}
		}
		

		return list;
	}

	public List getStreamDefinitions()
	{
		Component c = (Component)getWrappedObject();
		List list = new ArrayList();
		String[] names = c.getStreamDefinitionNames();
		for(int i=0;i<names.length;i++)
		{
			// Streams that are not editable are skipped and get no wrapper.
			if(c.isStreamEditable(names[i]))
			{
				StreamDefinition sd = c.getStreamDefinition(names[i]);
				list.add(new StreamWrapper(sd));
			}
		}

		return list;
	}

	public boolean isMapper()
	{
		Component c = (Component)getWrappedObject();
		// Any value under Mappings.KEY counts; only the presence of the attribute is checked.
		return (c.getAttribute(Mappings.KEY) != null);
	}

	public boolean hasLogItem()
	{
		Component c = (Component)getWrappedObject();
		return c.getLogItem()!=null;
	}

	public LogItem getLogItem()
	{
		Component c = (Component)getWrappedObject();
		return c.getLogItem();
	}

	public String getAreaCoords()
	{
		Component c = (Component)getWrappedObject();
		return BaseUtil.getAreaCoords(c,0,0);
	}
	//
	//  component와 표시되는 추가 property의 매핑 정보 생성
	//
	public void setMappingInfo()
	{
		BaseObject object = getWrappedObject();

		// Wrapped objects that are not Components are left untouched.
		if( object instanceof Component  )
		{
			Component component										= (Component)object;

			// The component's own mapping is set up before each additional property prepares its
			// own.
			PropertyUtil.setupMappingInfo(component);

			Iterator it												= component.getAdditionalProperties();
			while( it.hasNext() )
			{
				AdditionalPropertyInterface prop					= (AdditionalPropertyInterface)it.next();
				// Invisible properties are skipped even if they implement SpecOutputPreparation.
				if( !prop.isVisible() )
					continue;
				if( prop instanceof SpecOutputPreparation )
					((SpecOutputPreparation)prop).setupMappingInfo();
			}
		}
	}
}
