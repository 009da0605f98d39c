/*
 * Reads a Flow element from XML into a Flow owned by a Project, extending the generic holder
 * parser with component and link sub-parsers, flow and system variables, and deferred
 * cross-reference resolution. Mapping properties and synchronized connectors are only queued
 * through addMappingProperty and addSyncConnector while the flow is read. postProcess resolves
 * them after every component exists. It finishes input-connector helpers, links pair components by
 * name, copies stream definitions across sync connections and parses the queued mapping elements.
 * Both queues are cleared once processed, and the cached sub-parsers are retargeted to each new
 * flow, so one FlowParser instance can parse several flows in turn.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolderParser;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.base.LinkParser;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentParser;
import com.pelvonia.asteria.flowbuilder2.component.PairComponent;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingParser;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.MapperTableFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.namedef.NameDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowParser
		extends BaseHolderParser
		implements FlowConstants
{
	/**
	 * Sub-parsers are created lazily on first use and reused afterwards. Later calls only retarget
	 * them to the current flow, so listeners are copied into each sub-parser just once.
	 */
	private FlowLinkParser _linkParser = null;
	private ComponentParser _componentParser = null;
	private List _mappingList = null;
	private List _syncConList = null;

	public FlowParser(Project project)
	{
		// This namespace URI is the same one FlowUtil uses to find the Flow and External elements.
		super("http://www.pelvonia.com/asteria/flowengine", project);
	}

	private Project getOwnerProject()
	{
		return (Project) getOwnerObject();
	}

	protected LinkParser getLinkParser(BaseHolder holder)
	{
		if (_linkParser == null)
		{
			_linkParser = new FlowLinkParser((Flow) holder);
			copyParserListeners(_linkParser);
		}
		else
		{
			_linkParser.setFlow((Flow) holder);
		}
		return _linkParser;
	}

	protected BaseObjectParser getBaseObjectParser(BaseHolder holder)
	{
		if (_componentParser == null)
		{
			_componentParser = new ComponentParser(this, (Flow) holder);
			copyParserListeners(_componentParser);
		}
		else
		{
			_componentParser.setFlow((Flow) holder);
		}
		return _componentParser;
	}

	protected BaseHolder createBaseHolder(String id, String name) throws ParseException
	{
		// A missing or empty id is replaced by a freshly generated UUID, so every parsed flow has
		// an id.
		if (id == null || id.length() == 0) id = new UUID().toString();
		if (!Flow.isValidFlowName(name))
		{
			// 不正なフロー名
			ParseException e = processError(2000, UI.LABEL_FLOW, name);
			// An invalid name is always reported, but only an empty name aborts the parse. Other
			// invalid names still produce a flow that carries the name as written.
			if (name.length() == 0) throw e;
		}
		Flow flow = new Flow(getOwnerProject(), id, name);
		flow.setOriginalName(name);
		return flow;
	}

	/**
	 * Only Variables and SystemVariables are handled here; any other unrecognized element is
	 * ignored.
	 */
	protected void processOtherElement(Element el, BaseHolder holder) throws ParseException
	{
		if (isTarget(el, "Variables"))
		{
			processVariables(el, (Flow) holder);
		}
		else if (isTarget(el, "SystemVariables"))
		{
			processSystemVariables(el, (Flow) holder);
		}
	}

	private void processVariables(Element el, Flow flow)
	{
		VariableDefinition vd = flow.getFlowVariables();
		vd.assign(el);
	}

	private void processSystemVariables(Element el, Flow flow)
	{
		List list = new ArrayList();
		// Each Field with a non-empty name becomes a NameDef. A known system variable from AppUtil
		// is reused; otherwise a bare NameDef holding only the name is made. Fields with no name
		// are skipped.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isTarget(node, "Field"))
			{
				Element f = (Element) node;
				String value = f.getAttribute("name");
				if (value != null && value.length() > 0)
				{
					NameDef nd = AppUtil.getSystemVar(value);
					if (nd == null) nd = new NameDef(value);
					list.add(nd);
				}
			}
		}
		// When no valid Field is found, the flow's system variables are left untouched rather than
		// set to an empty array.
		if (list.size() > 0)
		{
			NameDef[] sv = new NameDef[list.size()];
			sv = (NameDef[]) list.toArray(sv);
			flow.setSystemVariables(sv);
		}
	}

	protected String getObjectElementName()
	{
		return "Component";
	}

	public void addMappingProperty(Component c, MappingProperty prop, Element el)
	{
		if (_mappingList == null) _mappingList = new ArrayList();
		_mappingList.add(new MappingEntry(c, prop, el));
	}

	public void addSyncConnector(ComponentConnector con, Element el)
	{
		if (_syncConList == null) _syncConList = new ArrayList();
		_syncConList.add(new SyncConnectorEntry(con, el));
	}

	/**
	 * Deferred work runs in a fixed order: connector helpers and pairs, then sync connectors, then
	 * mappings. super.postProcess runs last, after all flow-specific references are resolved.
	 */
	protected void postProcess(BaseHolder holder)
	{
		Flow flow = (Flow) holder;
		Iterator it = flow.objects();
		while (it.hasNext())
		{
			Component c = (Component) it.next();
			// This continue also skips the pair linking below, so a PairComponent with no input
			// connector set is not paired here.
			if (c.getInputConnectorSet() == null) continue;
			Connector[] cons = c.getInputConnectorSet().getConnectors();
			for (int i = 0; i < cons.length; i++)
			{
				// The cast assumes every connector in an input set is a ComponentInputConnector.
				ComponentInputConnector con = (ComponentInputConnector) cons[i];
				InputConnectorHelper helper = con.getHelper();
				if (helper != null) helper.endParsing();
			}
			if (c instanceof PairComponent)
			{
				PairComponent pair = (PairComponent) c;
				// The Pair property holds the partner's component name. If no object has that
				// name, or it is not a PairComponent, the component stays unpaired and no error is
				// raised.
				String pairName = pair.getPairProperty().getValueAsString();
				Component c2 = (Component) flow.getObject(pairName);
				if (c2 instanceof PairComponent)
				{
					pair.setPairComponent((PairComponent) c2);
				}
			}
		}

		if (_syncConList != null)
		{
			for (int i = 0; i < _syncConList.size(); i++)
			{
				SyncConnectorEntry entry = (SyncConnectorEntry) _syncConList.get(i);
				String cname = entry.el.getAttribute("component");
				String conname = entry.el.getAttribute("connector");
				// The entry's element names the target component and connector; an unknown
				// connector name falls back to the target's default connector.
				Component c = (Component) flow.getObject(cname);
				if (c != null && c.getInputConnectorSet() != null)
				{
					ComponentInputConnector con = (ComponentInputConnector) c.getInputConnectorSet().getConnector(conname);
					if (con == null) con = (ComponentInputConnector) c.getInputConnectorSet().getDefaultConnector();
					if (con != null && con.isDefineStream())
					{
						StreamDefinition sd = con.getStreamDefinition();
						// An input connector simply receives the target's StreamDefinition. An
						// output connector imports it into its own definition and records it as
						// the sync source, and only a warning is raised if it has no definition.
						if (entry.connector instanceof ComponentInputConnector)
						{
							((ComponentInputConnector) entry.connector).setStreamDefinition(sd);
						}
						else
						{
							StreamDefinition sd2 = ((ComponentOutputConnector) entry.connector).getStreamDefinition();
							if (sd2 == null)
							{
								processWarning(2012, c.getName(), flow.getName());
							}
							else
							{
								sd2.importStreamDefinition(sd);
								sd2.setSyncDefinition(sd);
							}
						}
					}
					else
					{
						// The ParseException returned by processError is not thrown here, so the
						// loop moves on to the next entry.
						processError(2018, cname); // 同期接続で接続先コネクタにStreamDefinitionが無い
					}
				}
				else
				{
					processError(2018, cname); // 同期接続で接続先コンポーネントが無い
				}
			}
			// Clearing the queue keeps its entries from being applied again when the parser is
			// reused for another flow.
			_syncConList = null;
		}

		if (_mappingList != null)
		{
			for (int i = 0; i < _mappingList.size(); i++)
			{
				MappingEntry entry = (MappingEntry) _mappingList.get(i);
				// Each queued entry gets its own FlowMappings, named after the owning component.
				FlowMappings map = new FlowMappings(entry.component.getName());
				MapperTableFactory mtf = entry.prop.getFactory();
				// Without a factory, error 2023 names the mapping as component.property, and the
				// component gets no Mappings attribute.
				if (mtf == null)
				{
					processError(2023, entry.component.getName() + "." + entry.prop.getName());
				}
				else
				{
					// The mapping is attached before parsing, so a parse failure (error 2017)
					// still leaves a partially filled FlowMappings on the component.
					entry.component.putAttribute(Mappings.KEY, map);
					map.setInputModel(mtf.createInputModel(flow, entry.component));
					map.setOutputModel(mtf.createOutputModel(flow, entry.component));
					FlowMappingParser parser = new FlowMappingParser(map, getOwnerProject(), flow);
					// The nested parser reports to the same listeners as this parser.
					copyParserListeners(parser);
					try
					{
						parser.parse(entry.el);
					}
					catch (ParseException e)
					{
						processError(2017, entry.component.getName());
					}
				}
			}
			_mappingList = null;
		}

		super.postProcess(holder);
	}

	/**
	 * Holds one queued mapping: the component, its mapping property and the XML element to parse
	 * once the flow is complete.
	 */
	private static class MappingEntry {
		public Component component;
		public MappingProperty prop;
		public Element el;

		public MappingEntry(Component c, MappingProperty prop, Element el)
		{
			component = c; this.prop = prop; this.el = el;
		}
	}

	/**
	 * Holds one queued sync connection: the local connector and the element naming the target
	 * component and connector.
	 */
	private static class SyncConnectorEntry {
		public ComponentConnector connector;
		public Element el;

		public SyncConnectorEntry(ComponentConnector con, Element el)
		{
			connector = con; this.el = el;
		}
	}
}
