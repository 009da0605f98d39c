/*
 * Creates one flow from a template read from XML: flow variables, property values and a chain of
 * components. setup reads an optional type attribute, and processOtherElement turns child elements
 * into template entries. create adds clones of the template variables and components to a new flow
 * from the project, so the same template serves every call. It then links the components one after
 * another, starting from the start component.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentParser;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.flow.FlowType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DefaultFlowCreator
	extends FlowCreator {
	
	private int _type;
	/**
	 * Template lists stay null until their first entry; create skips a null list.
	 */
	private List _varList = null;
	private List _propList = null;
	private List _cList = null;
	
	public DefaultFlowCreator() {
		this(1);
	}
	
	public DefaultFlowCreator(int type) {
		_type = type;
	}
	
	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	public Flow[] create(RootContext rc, Project project, String flowname) {
		Flow flow = project.createFlow(flowname);
		
		if(_varList != null) {
			VariableDefinition vd = flow.getFlowVariables();
			for(int i=0; i<_varList.size(); i++) {
				Variable v = (Variable)_varList.get(i);
				vd.add((Variable)v.clone());
			}
		}
		
		if(_propList != null) {
			for(int i=0; i<_propList.size(); i++) {
				StringProperty prop1 = (StringProperty)_propList.get(i);
				// Values go only to properties the flow already has; a name the flow lacks is
				// skipped, and a failed conversion is printed.
				Property prop2 = flow.getProperty(prop1.getName());
				if(prop2 != null) {
					try {
						prop2.setValueAsString(prop1.getValueAsString());
					} catch (PropertyException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if(_cList != null && _cList.size() > 0) {
			int start = 0;
			
			Component first = (Component)_cList.get(0);
			// A start component at the head of the list replaces the flow's own start. For
			// example, [S, A, B] with S a start gives S→A→B, while [A, B] gives start→A→B using
			// the flow's existing start.
			if(first.isStart()) {
				flow.removeObject(flow.getStartComponent());
				Component c = (Component)first.clone();
				// Each clone is named by getObjectNameDefault from its display name rather than
				// keeping the template's name.
				c.setName(flow.getObjectNameDefault(c.getDisplayName()));
				
				flow.addObject(c);
				start = 1;
			}

			String lineType = GridPanel.getDefaultLinkType(0);
			Component prev = flow.getStartComponent();
			for(int i=start; i<_cList.size(); i++) {
				Component c = (Component)_cList.get(i);
				c = (Component)c.clone();
				c.setName(flow.getObjectNameDefault(c.getDisplayName()));
				
				flow.addObject(c);

				Connector con1 = prev.getDefaultOutputConnector();
				Connector con2 = c.getDefaultInputConnector();

				// The line runs from the output connector's link point and location to the input
				// connector's link point, which is set as its drag point.
				LinkLine line = DefaultLinkFactory.getInstance().getLinkLine(lineType,
					con1.getLinkPoint(), con1.getLocation(), con1.isOutputConnector());
				line.setDragPoint(con2.getLinkPoint());
				
				Link link = new Link(flow.getLinkNameDefault(), con1, con2, line);

				flow.addLink(link);
				
				prev = c;
			}
		}
		
		return new Flow[] { flow };
	}
	
	public void addVariable(Variable v) {
		if(_varList == null) _varList = new ArrayList();
		_varList.add(v);
	}
	
	public void addComponent(Component c) {
		if(_cList == null) _cList = new ArrayList();
		_cList.add(c);
	}

	public void addProperty(String name, String value) {
		StringProperty prop = new StringProperty(name);
		try {
			prop.setValue(value);
		}
		catch(PropertyException e) {}

		if(_propList == null) _propList = new ArrayList();
		_propList.add(prop);
	}

	public void setup(Element el) {
		if(el.getAttributeNode("type") != null) {
			// A type that strToType maps to 0 keeps the current type, which is 1 unless set
			// otherwise; the type is settled before super.setup runs.
			int type = FlowType.strToType(el.getAttribute("type"));
			if(type != 0)
				_type = type;
		}

		super.setup(el);
	}

	protected void processOtherElement(Element el) {
		if(el.getLocalName().equals("Variable")) {
			// The variable starts as a STRING named by the name attribute, and assign then reads
			// the rest of the element into it.
			Variable v = new Variable(el.getAttribute("name"), FieldType.STRING);
			v.assign(el);
			addVariable(v);
		}
		else if(el.getLocalName().equals("Property")) {
			addProperty(el.getAttribute("name"), DOMUtil.getChildText(el));
		}
		else if(el.getLocalName().equals("Component")) {
			// A component that fails to parse is printed and left out of the template.
			ComponentParser parser = new ComponentParser(null, null);
			try {
				Component c = (Component)parser.parse(el);
				addComponent(c);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else {
			super.processOtherElement(el);
		}
	}
}
