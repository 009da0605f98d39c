package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.HideFieldCommand;
import com.pelvonia.asteria.flowbuilder2.command.LayerCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.UnmappableComponent;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderListener;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectListener;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorListener;
import com.pelvonia.asteria.flowbuilder2.event.ConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ConnectorListener;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.event.FlowEvent;
import com.pelvonia.asteria.flowbuilder2.event.FlowListener;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.DualStructureChangeCommand;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolderEx;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemImpl;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingResolver;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.StructureChangeCommand;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.plugin.SearchConditionSpec;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableEditWithEvent;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Besides the listener interfaces for the component, the flow, field definitions, property
 * editables, connectors and mapping holders, the class acts as table factory and mapping resolver;
 * the ICON_ constants used unqualified below come through these implemented interfaces.
 */
public class FlowMapperController
		implements BaseObjectListener,
				BaseHolderListener,
				FieldDefinitionListener,
				PropertyEditableListener,
				ComponentOutputConnectorListener,
				MappingHolderListener,
				FlowListener,
				ConnectorListener,
				MapperTableFactory,
				MappingResolver,
				MappingIcons {

	/**
	 * Attribute key under which created() stores this controller on its component, so code that
	 * holds only the component can get back to its controller.
	 */
	public static final String KEY = FlowMapperController.class.getName();

	// Stream type flags for each kind of stream field
	private static final int SD_SINGLE = 135;
	/**
	 * These flags are read only in checkCopyStream, where the kind of an unknown stream's first
	 * field selects one of them and it is ANDed with the stream types the new definition accepts.
	 */
	private static final int SD_RECORD = 56;
	private static final int SD_FIXED = 64;
	private static final int SD_XML = 256;
	private static final int SD_JSON = 512;

	/**
	 * Name of the additional property looked up on the component; a mapper variables root is added
	 * to a model only when this property exists and is a CategoryProperty.
	 */
	public static final String MAPPER_VARIABLES_NAME = "Variables";

	// Serialize id
	public static final String ID_STREAM = "SD",
			ID_COMPONENT = "CP",
			ID_MAPPER_VARIABLES = "MV",
			ID_FLOW_VARIABLES = "FV",
			ID_EXTERNAL_VARIABLES = "EV",
			ID_SYSTEM_VARIABLES = "YV",
			ID_UNKNOWN = "UN";

	/**
	 * Worked values: PREFIX_STREAM is "SD:" and PREFIX_COMPONENT is "CP:", so a stream item for a
	 * connector presented as "Out1" gets serialize id "SD:Out1", and a component named "C1" gets
	 * "CP:C1".
	 */
	public static final String PREFIX_STREAM = ID_STREAM + ":",
			PREFIX_COMPONENT = ID_COMPONENT + ":";

	/**
	 * These resolve to "SD:F", "SD:V", "SD:NO" and "SD:COUNT"; getUnknownStreamFields,
	 * getUnknownStreamVariables and getUnknownRecordItem compare against the same text written as
	 * literals, so a change here must be made there as well.
	 */
	public static final String ID_STREAM_FIELD = PREFIX_STREAM + "F",
			ID_STREAM_VARIABLES = PREFIX_STREAM + "V",
			ID_RECORD_NO = PREFIX_STREAM + "NO",
			ID_RECORD_COUNT = PREFIX_STREAM + "COUNT";

	/**
	 * These resolve to "UN:SD", "UN:SF", "UN:SV" and "UN:CP"; generateSerializeId appends a
	 * counter to the stream forms, which is why unknown stream items are found with startsWith
	 * rather than equals.
	 */
	public static final String ID_UNKNOWN_STREAM = ID_UNKNOWN + ":" + ID_STREAM,
			ID_UNKNOWN_STREAM_FIELD = ID_UNKNOWN + ":SF",
			ID_UNKNOWN_STREAM_VARIABLES = ID_UNKNOWN + ":SV",
			ID_UNKNOWN_COMPONENT = ID_UNKNOWN + ":" + ID_COMPONENT;

	/**
	 * Bulk update begin
	 */
	private static boolean __bBeginUpdate = false;

	/**
	 * Warning list for update
	 */
	private static List __warnList = null;

	/**
	 * Begin bulk update
	 */
	public static void beginUpdate() {
		// While the flag is set, postWarningMessage only queues the controller; the flag and the
		// queue are static, so they are shared by every controller.
		__bBeginUpdate = true;
	}

	/**
	 * End bulk update
	 */
	public static void endUpdate() {
		// Clears the flag first so the posting below is not deferred again, then posts one warning
		// per queued controller that is still in a flow and still holds unknown items; a
		// controller warned several times during the bulk update gets a single message.
		__bBeginUpdate = false;
		if (__warnList != null) {
			for (int i = 0; i < __warnList.size(); i++) {
				FlowMapperController mc = (FlowMapperController) __warnList.get(i);
				if (!mc.isRemoved() && mc.hasUnknown()) {
					mc.postWarningMessage();
				}
			}
		}
		__warnList = null;
	}

	/**
	 * Creates the queue on first use and adds a controller only when it is not yet queued, so
	 * endUpdate posts at most one message per queued controller.
	 */
	private static synchronized void addWarning(FlowMapperController mc) {
		if (__warnList == null) {
			__warnList = new ArrayList();
		}
		if (__warnList.indexOf(mc) == -1) {
			__warnList.add(mc);
		}
	}

	/**
	 * Record no mapping item
	 */
	public static final MappingItem ITEM_RECORD_NO =
			new MappingItemImpl("RecordNo", 1,
					UI.MAPPING_RECORD_NO, ICON_RECORD_NO);

	/**
	 * Record count mapping item
	 */
	public static final MappingItem ITEM_RECORD_COUNT =
			new MappingItemImpl("RecordCount", 1,
					UI.MAPPING_RECORD_COUNT, ICON_RECORD_COUNT);

	/**
	 * Execute count mapping item
	 */
	public static final MappingItem ITEM_EXECUTE_COUNT =
			new MappingItemImpl("ExecuteCount", 1,
					UI.MAPPING_EXEC_COUNT, ICON_PROPERTY);

	/**
	 * Exception string item
	 */
	public static final MappingItem ITEM_EXCEPTION_STRING =
			new MappingItemImpl("ExceptionString", 1,
					UI.MAPPING_EXCEPTION_STRING, ICON_PROPERTY);

	/**
	 * Flow
	 */
	private Flow _flow;

	/**
	 * Component
	 */
	private Component _component;

	/**
	 * Mappings
	 */
	private FlowMappings _mappings;

	/**
	 * Output stream data variables
	 */
	private StreamVariables _outputStreamVariables = null;

	/**
	 * Pass through line
	 */
	private StreamPassThroughLine _passThroughLine = null;

	/**
	 * Flag for paste operation
	 */
	private boolean _bPasteFlag = false;

	/**
	 * Apply component object event
	 *
	 * @param e BaseObjectEvent
	 */
	public void created(BaseObjectEvent e) {
		// Remembers the component; most later handlers read _component, so this must run before
		// added, loaded or prepareMappings can work.
		Component c = (Component) e.getBaseObject();
		_component = c;
		// The Mappings property gets this controller as its factory, so its tables are created
		// through createInputModel and createOutputModel.
		MappingProperty mp = (MappingProperty) PropertyUtil.getNakedProperty(c.getProperty("Mappings"));
		mp.setFactory(this);

		// Keeps the mappings' name equal to the component name; before mappings exist nothing is
		// copied, and a PropertyException from the copy is swallowed.
		c.getNameProperty().addPropertyChangeListener(new PropertyChangeAdapter() {
			public void propertyChanged(PropertyChangeEvent e) {
				if (_mappings != null) {
					try {
						_mappings.getNameProperty().setValue(e.getNewValue());
					} catch (PropertyException ex) {
					}
				}
			}
		});

		_component.putAttribute(KEY, this);
	}

	public void destroyed(BaseObjectEvent e) {
		// Listeners on the flow and connectors are only in place once both mappings and flow are
		// known, so otherwise there is nothing to detach.
		if (_mappings == null || _flow == null) {
			return;
		}
		_flow.removeBaseHolderListener(this);
		_flow.removeFlowListener(this);
		ComponentOutputConnector ocon = (ComponentOutputConnector) _component.getDefaultOutputConnector();
		ocon.removeComponentOutputConnectorListener(this);
		ocon.removeConnectorListener(this);
		_component.getInputConnectorSet().getDefaultConnector().removeConnectorListener(this);
		removeExternalVariablesListeners(_flow.getExternalVariables());
	}

	public void cloned(BaseObjectCloneEvent e) {
		// A cloned component goes through the same setup as a new one, then adopts the Mappings
		// attribute found on the cloned object and points its resolver at this controller, so
		// serialized names resolve against this controller's models.
		created(e);
		_mappings =
				(FlowMappings) e.getBaseObject().getAttribute(Mappings.KEY);
		if (_mappings != null) {
			_mappings.setMappingResolver(this);
		}
	}

	/**
	 * Add external variables listeners
	 *
	 * @param list external variables list
	 */
	private void addExternalVariablesListeners(List list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			ExternalVariables ev = (ExternalVariables) list.get(i);
			// Removing before adding leaves exactly one registration when this runs repeatedly for
			// the same variables; the same remove-then-add pairing recurs wherever listeners are
			// attached below.
			ev.getVariables().removeFieldDefinitionListener(this);
			ev.getVariables().addFieldDefinitionListener(this);
			ev.removePropertyEditableListener(this);
			ev.addPropertyEditableListener(this);
		}
	}

	/**
	 * Remove external variables listeners
	 *
	 * @param list external variables list
	 */
	private void removeExternalVariablesListeners(List list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			ExternalVariables ev = (ExternalVariables) list.get(i);
			ev.getVariables().removeFieldDefinitionListener(this);
			ev.removePropertyEditableListener(this);
		}
	}

	public void loading(BaseObjectEvent e) {
	}

	public void linked(LinkEvent e) {
	}

	public void unlinked(LinkEvent e) {
	}

	public void added(BaseObjectEvent e) {
		Flow flow = (Flow) e.getBaseHolder();
		_flow = flow;
		// Listeners are attached only when the component already carries mappings; otherwise
		// prepareMappings attaches them when the mapper is first opened.
		FlowMappings map = (FlowMappings) _component.getAttribute(Mappings.KEY);
		if (map != null) {
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			flow.getFlowVariables().removeFieldDefinitionListener(this);
			flow.getFlowVariables().addFieldDefinitionListener(this);
			addExternalVariablesListeners(flow.getExternalVariables());
			ComponentOutputConnector ocon =
					(ComponentOutputConnector) _component.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector().addConnectorListener(this);
			map.setParent(flow);
		}
	}

	public void removed(BaseObjectEvent e) {
		// Undoes the registrations made by added, loaded or prepareMappings and then clears _flow,
		// which is what isRemoved reports.
		Flow flow = (Flow) e.getBaseHolder();
		flow.removeBaseHolderListener(this);
		flow.removeFlowListener(this);
		flow.getFlowVariables().removeFieldDefinitionListener(this);
		removeExternalVariablesListeners(flow.getExternalVariables());
		ComponentOutputConnector ocon =
				(ComponentOutputConnector) _component.getDefaultOutputConnector();
		ocon.removeComponentOutputConnectorListener(this);
		ocon.removeConnectorListener(this);
		_component.getInputConnectorSet().getDefaultConnector().removeConnectorListener(this);
		_flow = null;

		// If this component's mapper is open in a designer frame, that frame is closed so it does
		// not keep showing mappings of a component that left the flow.
		if (_mappings != null && _mappings.hasContext()) {
			if (_mappings.getContext().hasFrameContent()) {
				Application app = Application.getInstance();
				if (app instanceof DesignerApp) {
					((DesignerApp) app).getFrameContentManager().close(_mappings.getContext().getFrameContent());
				}
			}
		}
	}

	private boolean isRemoved() {
		// endUpdate uses this to skip queued controllers whose component has been removed from its
		// flow in the meantime.
		return _flow == null;
	}

	public void loaded(BaseObjectEvent e) {
		Flow flow = (Flow) e.getBaseHolder();
		FlowMappings map =
				(FlowMappings) _component.getAttribute(Mappings.KEY);
		// The MvMode property is set to "2" and hidden when the component has no mappings, or when
		// its value differs from "2" and the mapper variables root exists but carries no link;
		// when mapper variables are mapped, another value is left as it is.
		Property mvModeProp = _component.getProperty("MvMode");
		boolean bMvMode = false;
		if (map != null) {
			_mappings = map;
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			map.setMappingResolver(this);
			ComponentOutputConnector ocon =
					(ComponentOutputConnector) _component.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector().addConnectorListener(this);
			map.setParent(flow);

			// getTopLevelItemEx gives null when the output model has no mapper variables root, and
			// then the mode is left unchanged.
			if (mvModeProp != null && !"2".equals(mvModeProp.getValueAsString())) {
				MappingWrapper mv = map.getOutputModel().getTopLevelItemEx(ID_MAPPER_VARIABLES);
				if (mv != null && !isMapped(mv)) {
					bMvMode = true;
				}
			}
		} else {
			bMvMode = true;
		}

		if (bMvMode && mvModeProp != null) {
			try {
				mvModeProp.setValueAsString("2", false);
				mvModeProp.setVisible(false);
			} catch (PropertyException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Implementation of menu popup event
	 *
	 * @param e BaseObjectMenuEvent
	 */
	public void menuPopup(BaseObjectMenuEvent e) {
		final Flow flow = (Flow) e.getBaseHolder();
		final Component component = (Component) e.getBaseObject();

		// The edit action creates the mappings on first use and switches the application's current
		// context to the mapper context, which opens the editor.
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FlowMappings map = prepareMappings(flow, component);
				Application.getInstance().setCurrentContext(map.getContext());
			}
		};
		// The mnemonic character is appended to the label, so the entry reads as the edit label
		// followed by "(M)".
		int mnemonic = KeyEvent.VK_M;
		action.putValue(Action.NAME, UI.POPUPMENU_EDIT_MAPPINGS + "(" + (char) mnemonic + ")");
		action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		e.addAction(action);

		e.addAction(new CopyStreamDefinitionAction(flow.getContext(), component));
	}

	/**
	 * A double-click opens the mapper the same way as the popup entry, creating the mappings first
	 * if needed.
	 */
	public void onDoubleClick(BaseObjectUndoableEvent e) {
		FlowMappings map = prepareMappings((Flow) e.getBaseHolder(), (Component) e.getBaseObject());
		Application.getInstance().setCurrentContext(map.getContext());
	}

	/**
	 * Prepare mappings for flow and component
	 *
     * @param flow the flow instance holding the component
     * @param c the component instance
	 * @return new or existing mappings instance
	 */
	public FlowMappings prepareMappings(Flow flow, Component c) {
		// Mappings are kept as the Mappings.KEY attribute of the component, so a later call
		// returns the same instance and does not rebuild the models.
		FlowMappings map = (FlowMappings) c.getAttribute(Mappings.KEY);

		if (map == null) {
			map = new FlowMappings(c.getName());
			map.setMappingResolver(this);
			c.putAttribute(Mappings.KEY, map);

			// Both models reflect the flow as it is at this moment; later changes reach them only
			// through the listener callbacks registered below.
			map.setInputModel(createInputModel(flow, c));
			map.setOutputModel(createOutputModel(flow, c));

			// Connector registration uses _component set by created, so created must already have
			// run for this controller before the mapper is opened.
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			ComponentOutputConnector ocon =
					(ComponentOutputConnector) _component.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector().addConnectorListener(this);
			map.setParent(flow);
			_mappings = map;
		}

		return map;
	}

	/**
	*  Check mapping input from other component
	*  whether does support hide functionality
	*/
	public boolean isSupportedHideFieldInputStream() {
		// Returns true when nothing is linked in, because res starts as true; otherwise each
		// upstream output connector's stream type must pass supportHideField, and the loop stops
		// at the first one that does not.
		Connector componentIcon = _component.getDefaultInputConnector();
		boolean res = true;
		for (int i = 0; i < componentIcon.getLinkCount(); i++) {
			ComponentOutputConnector coc = (ComponentOutputConnector) componentIcon.getLink(i).getStartConnector();
			res = supportHideField(coc.getStreamType());
			if (res == false) {
				break;
			}
		}
		return res;
	}

	/**
	*  Check mapping output to other component
	*  whether does support hide functionality
	*/
	public boolean isSupportedHideFieldOutputStream() {
		ComponentOutputConnector con = (ComponentOutputConnector) _component.getDefaultOutputConnector();
		return supportHideField(con.getStreamType());
	}

	/**
	 * Exactly four stream type values, 8, 16, 32 and 64, give true; any other value, including a
	 * sum of them such as 24, gives false because each test is an equality.
	 */
	private boolean supportHideField(int streamType) {
		if ((streamType == 32
				|| streamType == 64
				|| streamType == 8
				|| streamType == 16) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Extended search event implementation
	 *
	 * @param e SearchEvent
	 */
	public void extendedSearch(SearchEvent e) {
		// Does nothing until mappings exist for this component.
		if (_mappings == null) {
			return;
		}
		String str = e.getString();
		int kind = e.getSearchKind();

		String id = null;
		// Only search kinds 11, 12 and 13 are handled, each naming one variables root; any other
		// kind returns without adding results.
		switch (kind) {
			case 11:
				id = ID_FLOW_VARIABLES;
				break;
			case 12:
				id = ID_EXTERNAL_VARIABLES;
				break;
			case 13:
				id = ID_SYSTEM_VARIABLES;
				break;
			default:
				break;
		}
		if (id == null) {
			return;
		}

		// The same variable is looked up on both sides: a linked input item counts as a reference
		// and a linked output item as a set.
		MapperConnector refCon = search(_mappings.getInputModel(), id, str);
		MapperConnector setCon = search(_mappings.getOutputModel(), id, str);
		if (refCon == null && setCon == null) {
			return;
		}

		// Collects one label per layer, treating a link without a layer as the default layer.
		// Example: an input link in layer A and output links in layers A and B give A as
		// reference/set and B as set.
		Map<String, String> map = new HashMap<String, String>();
		if (refCon != null) {
			for (int i = 0; i < refCon.getLinkCount(); i++) {
				Link link = refCon.getLink(i);
				String layerName = link.getLayer();
				if (layerName == null) layerName = Mappings.DEFAULT_LAYER;
				map.put(layerName, UI.LABEL_REFERENCE);
			}
		}
		if (setCon != null) {
			for (int i = 0; i < setCon.getLinkCount(); i++) {
				Link link = setCon.getLink(i);
				String layerName = link.getLayer();
				if (layerName == null) layerName = Mappings.DEFAULT_LAYER;
				String value = map.get(layerName);

				if (value == null) {
					value = UI.LABEL_SET;
				} else {
					value = value + "/" + UI.LABEL_SET;
				}
				map.put(layerName, value);
			}
		}

		// Results follow the mapping's own layer order; each matched layer is removed from the map
		// so it is reported only once.
		Layer l;
		Iterator it = _mappings.layers();
		while (it.hasNext()) {
			l = (Layer) it.next();
			String value = map.remove(l.getName());
			if (value != null) {
				SearchResult ret = e.createResult();
				ret.setPropertyName(l.getName());
				ret.setLayer(l.getName());
				ret.setValue(value);
				e.addResult(ret);
			}
		}

		// Layers named on links but missing from the mapping's layer list are still reported
		// afterwards, in HashMap iteration order.
		if (map.size() > 0) {
			it = map.entrySet().iterator();
			Map.Entry entry;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
				SearchResult ret = e.createResult();
				ret.setPropertyName(name);
				ret.setLayer(name);
				ret.setValue(value);
				e.addResult(ret);
			}
		}
	}

	/**
	 * Search MappingItemWrapper
	 *
	 * @param model table model
	 * @param id top level item id
	 * @param str search string
	 * @return search result connector
	 */
	private MapperConnector search(MapperTableModel model, String id, String str) {
		// Returns null when the root is missing, the string finds no item, the hit is a group
		// rather than an item, or the item has no links, so extendedSearch reports only variables
		// that are actually linked.
		MappingWrapper root = model.getTopLevelItemEx(id);
		if (root == null) {
			return null;
		}

		MappingWrapper item = FlowMapperUtil.searchItem(root, str);
		if (item == null || !(item instanceof MappingItemWrapper)) {
			return null;
		}

		MapperConnector con = ((MappingItemWrapper) item).getConnector();
		if (con == null || con.getLinkCount() <= 0) {
			return null;
		}

		return con;
	}

	/**
	 * The holder events below need no action; link changes arrive through linkAdded and
	 * linkRemoved instead.
	 */
	public void created(BaseHolderEvent e) {
	}

	public void destroyed(BaseHolderEvent e) {
	}

	public void objectAdded(BaseObjectEvent e) {
	}

	public void objectRemoved(BaseObjectEvent e) {
	}

	public void loaded(BaseHolderEvent e) {
	}

	public void loading(BaseHolderEvent e) {
	}

	public void cloned(BaseHolderCloneEvent e) {
	}

	public void linkAdded(LinkEvent e) {
		// Links created while pasting are ignored; preparePaste and endPaste rebind the models for
		// that case.
		if (_bPasteFlag) {
			return;
		}
		processLinkEvent(e, true);
	}

	public void linkRemoved(LinkEvent e) {
		if (_bPasteFlag) {
			return;
		}
		processLinkEvent(e, false);
	}

	/**
	 * Process link event
	 *
	 * @param e LinkEvent
	 * @param bAdd true,if added,otherwise removed.
	 */
	private void processLinkEvent(LinkEvent e, boolean bAdd) {
		// Decides how a link change concerns this component: on its own output, on its own input,
		// through chains of unmappable components on either side, or as a stream passed through an
		// upstream component. The first case that matches handles the event and returns.
		Link link = e.getLink();
		ComponentInputConnector icon = (ComponentInputConnector) link.getEndConnector();
		ComponentOutputConnector ocon = (ComponentOutputConnector) link.getStartConnector();

		// The link leaves this component, so the downstream component is added to or removed from
		// the output model; when it is unmappable, the components behind it are used instead.
		if (ocon.getOwnerObject() == _component) {
			if (icon.getOwnerObject() instanceof UnmappableComponent) {
				processOutputUnmappableComponent(
						(UnmappableComponent) icon.getOwnerObject(), icon, bAdd);
			} else {
				if (bAdd) {
					outputComponentAdded(link, icon);
				} else {
					outputComponentRemoved(link, icon);
				}
			}
			return;
		}
		// The link enters this component, so the upstream side is updated in the input model in
		// the same way.
		if (icon.getOwnerObject() == _component) {
			if (ocon.getOwnerObject() instanceof UnmappableComponent) {
				processInputUnmappableComponent(
						(UnmappableComponent) ocon.getOwnerObject(), ocon, bAdd);
			} else {
				if (bAdd) {
					inputComponentAdded(link, ocon);
				} else {
					inputComponentRemoved(link, ocon);
				}
			}
			return;
		}
		// The link starts at an unmappable component that is fed, possibly through further
		// unmappable components, by this component, so its far end is treated as an output-side
		// partner.
		if (ocon.getOwnerObject() instanceof UnmappableComponent &&
				checkUnmappableComponent(ocon, _component)) {
			if (icon.getOwnerObject() instanceof UnmappableComponent) {
				processOutputUnmappableComponent(
						(UnmappableComponent) icon.getOwnerObject(), icon, bAdd);
			} else {
				if (bAdd) {
					outputComponentAdded(link, icon);
				} else {
					outputComponentRemoved(link, icon);
				}
			}
			return;
		}
		// Mirror case: the link ends at an unmappable component that feeds this component, so its
		// start is treated as an input-side partner.
		if (icon.getOwnerObject() instanceof UnmappableComponent &&
				checkUnmappableComponent(icon, _component)) {
			if (ocon.getOwnerObject() instanceof UnmappableComponent) {
				processInputUnmappableComponent(
						(UnmappableComponent) ocon.getOwnerObject(), ocon, bAdd);
			} else {
				if (bAdd) {
					inputComponentAdded(link, ocon);
				} else {
					inputComponentRemoved(link, ocon);
				}
			}
			return;
		}
		// Otherwise the link may carry a stream that reaches this component through pass-through
		// connectors upstream; each of this component's input links whose connector passes that
		// stream through is updated.
		StreamDefinition sd = ocon.getStreamDefinition();
		if (sd == null) {
			return;
		}

		icon = (ComponentInputConnector) _component.getInputConnectorSet().getDefaultConnector();
		for (int i = 0; i < icon.getLinkCount(); i++) {
			ocon = (ComponentOutputConnector) icon.getLink(i).getStartConnector();
			if (ocon.isStreamPassThrough() && checkStreamPassThrough(ocon, link)) {
				if (bAdd) {
					passThroughComponentAdded(link, ocon);
				} else {
					passThroughComponentRemoved(link, ocon);
				}
			}
		}
	}

	/**
	 * Check UnmappableComponent
	 *
	 * @param ocon ComponentOutputConnector
	 * @param c Component(target)
	 * @return true,if it's target,otherwise false.
	 */
	private static boolean checkUnmappableComponent(ComponentOutputConnector ocon, Component c) {
		// Walks upstream from an unmappable component through its pass-through input and the links
		// into it, recursing into further unmappable components, and answers true as soon as a
		// link starts at c.
		ComponentInputConnector icon = ocon.getPassThroughConnector();
		if (icon == null) {
			return false;
		}
		for (int i = 0; i < icon.getLinkCount(); i++) {
			Link link = icon.getLink(i);
			ComponentOutputConnector ocon2 = (ComponentOutputConnector) link.getStartConnector();
			if (ocon2.getOwnerObject() == c) {
				return true;
			}
			if (ocon2.getOwnerObject() instanceof UnmappableComponent &&
					checkUnmappableComponent(ocon2, c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check UnmappableComponent
	 *
	 * @param icon ComponentInputConnector
	 * @param c Component(target)
	 * @return true,if it's target,otherwise false.
	 */
	private static boolean checkUnmappableComponent(ComponentInputConnector icon, Component c) {
		// Walks downstream: for every output connector of the unmappable owner that passes this
		// input through, checks the components its links end at, recursing through further
		// unmappable ones.
		Iterator it = ((Component) icon.getOwnerObject()).getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				Link link = ocon.getLink(i);
				ComponentInputConnector icon2 = (ComponentInputConnector) link.getEndConnector();
				if (icon2.getOwnerObject() == c) {
					return true;
				}
				if (icon2.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(icon2, c)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Process output unmappable component
	 *
	 * @param c UnmappableComponent
	 * @param icon ComponentInputConnector
	 * @param bAdd true,if linkAdded event, otherwise false.
	 */
	private void processOutputUnmappableComponent(UnmappableComponent c, ComponentInputConnector icon, boolean bAdd) {
		// Applies the add or remove to every mappable component reached through the output
		// connectors that pass icon through, recursing through unmappable ones, so a chain from
		// this component over U1 and U2 to B updates B's item.
		Iterator it = c.getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				Link link = ocon.getLink(i);
				ComponentInputConnector icon2 = (ComponentInputConnector) link.getEndConnector();
				if (icon2.getOwnerObject() instanceof UnmappableComponent) {
					processOutputUnmappableComponent(
							(UnmappableComponent) icon2.getOwnerObject(), icon2, bAdd);
				} else {
					if (bAdd) {
						outputComponentAdded(link, icon2);
					} else {
						outputComponentRemoved(link, icon2);
					}
				}
			}
		}
	}

	/**
	 * Process input unmappable component
	 *
	 * @param c UnmappableComponent
	 * @param ocon ComponentOutputConnector
	 * @param bAdd true,if linkAdded event, otherwise false.
	 */
	private void processInputUnmappableComponent(UnmappableComponent c, ComponentOutputConnector ocon, boolean bAdd) {
		// Upstream counterpart: follows the pass-through input of the unmappable component and
		// applies the change to every mappable component found behind it.
		ComponentInputConnector icon = ocon.getPassThroughConnector();
		if (icon == null) {
			return;
		}
		for (int i = 0; i < icon.getLinkCount(); i++) {
			Link link = icon.getLink(i);
			ComponentOutputConnector ocon2 = (ComponentOutputConnector) link.getStartConnector();
			if (ocon2.getOwnerObject() instanceof UnmappableComponent) {
				processInputUnmappableComponent(
						(UnmappableComponent) ocon2.getOwnerObject(), ocon2, bAdd);
			} else {
				if (bAdd) {
					inputComponentAdded(link, ocon2);
				} else {
					inputComponentRemoved(link, ocon2);
				}
			}
		}
	}

	/**
	 * Check stream pass through
	 *
	 * @param con ComponentOutputConnector
	 * @param link Link(target)
     * @return true,if it's target,otherwise false.
	 */
	private boolean checkStreamPassThrough(ComponentOutputConnector con, Link link) {
		// True when the link ends at con's pass-through input, or at the pass-through input of a
		// connector further upstream reached by following the first link each time; this
		// component's own connector never qualifies.
		if (con.getOwnerObject() == _component) {
			return false;
		}
		Connector icon = con.getPassThroughConnector();
		if (icon == null) {
			return false;
		}
		if (link.getEndConnector() == icon) {
			return true;
		}
		if (icon.getLinkCount() > 0) {
			con = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
			if (con.isStreamPassThrough()) {
				return checkStreamPassThrough(con, link);
			}
		}
		return false;
	}

	/**
	 * Renames related wrappers when a component or external variables name changes; other value
	 * changes are not handled here.
	 */
	public void valueChanged(PropertyEditableEvent e) {
		if (e.getPropertyEditable() instanceof Component) {
			Component c = (Component) e.getPropertyEditable();
			Property prop = e.getProperty();
			if (c.getNameProperty() == prop) {
				// Component name changed.
				MappingWrapper item = getRelatedItem(c);
				item.setName(c.getName());
				item.setSerializeId(PREFIX_COMPONENT + c.getName());

				// Each output connector of the renamed component may own a stream item in the
				// input model; its name and serialize id follow the connector's presentation name,
				// and stored hide-field entries are renamed from the old serialize name to the new
				// one.
				Iterator it = c.getOutputConnectors();
				while (it.hasNext()) {
					ComponentOutputConnector con = (ComponentOutputConnector) it.next();
					item = getRelatedItem(con);
					if (item != null) {
						// HideFeild Input stream name changed.
						String oldSerializeName = item.getSerializeName();
						String newName = con.getPresentationName();
						item.setName(newName);
						item.setSerializeId(PREFIX_STREAM + newName);
						String newSerializeName = item.getSerializeName();
						_mappings.changeHideComponentName(oldSerializeName, newSerializeName);
					}
				}

				// The model is the input model when the component is found among its component
				// items, otherwise the output model.
				MapperTableModel model = getRelatedModel(c);
				model.fireTableChanged(false);
			}
		} else if (e.getPropertyEditable() instanceof ExternalVariables) {
			ExternalVariables ev = (ExternalVariables) e.getPropertyEditable();
			Property prop = e.getProperty();
			if (ev.getNameProperty() == prop) {
				String name = (String) e.getNewValue();
				getRelatedItem(ev, true).setName(name);
				getRelatedItem(ev, false).setName(name);
				_mappings.getInputModel().fireTableChanged(false);
				_mappings.getOutputModel().fireTableChanged(false);
			}
		}
	}

	/**
	 * Rebuilds a component's item after its set of mappable properties changes, keeping the links
	 * that can still be placed.
	 */
	public void structureChanged(PropertyEditableEvent e) {
		if (_mappings == null) {
			return;
		}
		if (e.getPropertyEditable() instanceof Component) {
			Component c = (Component) e.getPropertyEditable();
			MapperTableModel model = getRelatedModel(c);
			StructureChangeCommand undo = prepareCommand(model.isInputModel());
			MappingWrapper oldItem = getRelatedItem(c);
			MappingWrapper newItem =
					createComponentData(c, model.isInputModel());
			// Each linked leaf of the old item is looked up in the new item by its serialize name
			// relative to the old item; a free match takes over the connector, otherwise a clone
			// marked unknown is appended so the link remains visible.
			if (isMapped(oldItem)) {
				Iterator it = new ExpandItemIterator(oldItem);
				while (it.hasNext()) {
					Object o = it.next();
					if (!(o instanceof MappingItemWrapper)) {
						continue;
					}
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (!item.isLinked()) {
						continue;
					}
					MappingItemWrapper target = (MappingItemWrapper) FlowMapperUtil.searchItem(newItem,
							item.getSerializeName(oldItem));
					if (target != null && target.getConnector() == null) {
						target.setConnector(item.getConnector());
					} else {
						MappingWrapper unknown = item.cloneEx();
						unknown.setUnknown(true);
						newItem.addChild(unknown);
					}
				}
			}
			// cloneEx(old, new) gives a copy of the whole component root with the old item
			// replaced; the list entry is then swapped and replaceList applied, the closing steps
			// most rebuilds in this class share.
			MappingWrapper cpRoot = oldItem.getRootItem();
			MappingWrapper cpNewRoot = cpRoot.cloneEx(oldItem, newItem);
			List list = model.getTopLevelItemList();
			list.set(list.indexOf(cpRoot), cpNewRoot);
			model.replaceList(list);
			// undo is null when the mappings have no context, and then no structure undo
			// information is recorded.
			if (undo != null) {
				undo.replaceInfo(model.getStructureChangeUndoInfo());
			}
		}
	}

	/**
	 * Reorders items to match the connector's new link order; stream items exist only on the input
	 * side, so they are sorted only for an input connector.
	 */
	public void linkSorted(ConnectorEvent e) {
		Connector con = e.getConnector();
		MapperTableModel model =
				con.isInputConnector() ? _mappings.getInputModel() : _mappings.getOutputModel();
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper sdRoot = null, sdNewRoot = null;
		if (con.isInputConnector()) {
			sdRoot = model.getTopLevelItemEx(ID_STREAM);
			sdNewRoot = sdRoot.cloneEx();
			List oconList = new ArrayList(con.getLinkCount());
			for (int i = 0; i < con.getLinkCount(); i++) {
				oconList.add(con.getLink(i).getStartConnector());
			}
			sdNewRoot.sort(new MIComparator(oconList));
		}
		// Component items are ordered by the owners at the far end of each link; MIComparator puts
		// items whose owner is not in that list after all the others.
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		MappingWrapper cpNewRoot = cpRoot.cloneEx();
		List cList = new ArrayList(con.getLinkCount());
		for (int i = 0; i < con.getLinkCount(); i++) {
			Connector con2 = null;
			if (con.isInputConnector()) {
				con2 = con.getLink(i).getStartConnector();
			} else {
				con2 = con.getLink(i).getEndConnector();
			}
			cList.add(con2.getOwnerObject());
		}
		cpNewRoot.sort(new MIComparator(cList));

		List list = model.getTopLevelItemList();
		if (sdRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		list.set(list.indexOf(cpRoot), cpNewRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Adds a newly attached external variables set to both models; ignored while pasting.
	 */
	public void externalVariablesAdded(FlowEvent e) {
		if (_bPasteFlag) {
			return;
		}

		ExternalVariables ev = e.getExternalVariables();
		externalVariablesAdded(_mappings.getInputModel(), ev);
		externalVariablesAdded(_mappings.getOutputModel(), ev);
	}

	private void externalVariablesAdded(MapperTableModel model, ExternalVariables ev) {
		MappingWrapper evRoot = model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
		assert evRoot != null;
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper newItem = createExternalVariables(ev, model.isInputModel());
		MappingWrapper oldItem = null;
		// An existing child is reused when it is bound to external variables with the same file
		// path, or is unbound and has the same name; its links are merged into the new item, which
		// then takes its place.
		for (int i = 0; i < evRoot.getChildCount(); i++) {
			MappingWrapper child = evRoot.getChildEx(i);
			if (child.getRelatedObject() instanceof ExternalVariables) {
				if (((ExternalVariables) child.getRelatedObject()).getFilePath().equals(ev.getFilePath())) {
					oldItem = child;
					break;
				}
			} else {
				if (child.getRelatedObject() == null && child.getName().equals(ev.getName())) {
					oldItem = child;
					break;
				}
			}
		}

		MappingWrapper evNewRoot = null;
		if (oldItem != null) {
			FlowMapperUtil.mergeField(oldItem, newItem, true, true, true);
			evNewRoot = evRoot.cloneEx(oldItem, newItem);
		} else {
			// Without a match the new item is appended at the end of the external variables root.
			evNewRoot = evRoot.cloneEx();
			evNewRoot.addChild(newItem);
		}
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(evRoot), evNewRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Stops listening to the removed variables before dropping their items from both models, so
	 * later edits to them no longer reach this controller.
	 */
	public void externalVariablesRemoved(FlowEvent e) {
		ExternalVariables ev = e.getExternalVariables();
		ev.removePropertyEditableListener(this);
		VariableDefinition vd = ev.getVariables();
		vd.removeFieldDefinitionListener(this);

		externalVariablesRemoved(_mappings.getInputModel(), ev);
		externalVariablesRemoved(_mappings.getOutputModel(), ev);
	}

	private void externalVariablesRemoved(MapperTableModel model, ExternalVariables ev) {
		MappingWrapper evRoot = model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
		assert evRoot != null;
		MappingWrapper target = getRelatedItem(evRoot, ev.getVariables());

		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		MappingWrapper unknown = null;
		// A mapped item is replaced in place by an unknown clone; an unmapped one is left out,
		// since cloneEx with a null replacement drops it.
		if (isMapped(target)) {
			unknown = target.cloneEx();
			unknown.setUnknown(true);
		}
		MappingWrapper evNewRoot = evRoot.cloneEx(target, unknown);
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(evRoot), evNewRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * System variables exist only in the input model; a new root is built from the flow and merged
	 * with the old one so existing links carry over.
	 */
	public void systemVariablesChanged(FlowEvent e) {
		MapperTableModel model = _mappings.getInputModel();
		MappingWrapper svRoot = model.getTopLevelItemEx(ID_SYSTEM_VARIABLES);
		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		MappingWrapper newRoot =
				createSystemVariables(e.getFlow().getSystemVariables());
		FlowMapperUtil.mergeField(svRoot, newRoot, false, true, true);
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(svRoot), newRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Builds the input side roots in a fixed order: stream data, component properties, mapper
	 * variables when present, flow variables, external variables and system variables.
	 */
	public MapperTableModel createInputModel(Flow flow, Component c) {
		MapperTableModel model = new MapperTableModel(true);
		ComponentInputConnector icon =
				(ComponentInputConnector) c.getInputConnectorSet().getDefaultConnector();
		int len = icon.getLinkCount();

		// Stream
		MappingWrapper sdRoot = new MappingWrapper(UI.MAPPING_STREAM_DATA);
		sdRoot.setSerializeId(ID_STREAM);
		sdRoot.setIcon(ICON_STREAM);
		sdRoot.setIgnoreSingleChild(true);
		for (int i = 0; i < len; i++) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(i).getStartConnector();
			// Unmappable components are skipped by following each one's pass-through input to its
			// first link; a chain ending without a pass-through or link drops this input.
			while (ocon != null &&
					ocon.getOwnerObject() instanceof UnmappableComponent) {

				ComponentInputConnector icon2 = ocon.getPassThroughConnector();
				if (icon2 == null || icon2.getLinkCount() == 0) {
					ocon = null;
				} else {
					ocon = (ComponentOutputConnector) icon2.getLink(0).getStartConnector();
				}
			}
			if (ocon == null) {
				continue;
			}

			StreamDefinition sd = ocon.getStreamDefinition();
			if (sd == null) {
				continue;
			}
			// Inputs carrying the same StreamDefinition from different components share one stream
			// item; the later one only contributes its stream variables.
			MappingWrapper sdw = getSameStreamData(sdRoot, ocon);
			if (sdw != null) { // Already exists
				MappingWrapper svw = sdw.getChildEx(ID_STREAM_VARIABLES);
				StreamVariables sv = (StreamVariables) svw.getRelatedObject();
				sv.removeFieldDefinitionListener(this);
				// The variable count before and after merging tells whether the second connector
				// added variables; only then are the children rebuilt and visibility reset.
				// Example: 2 variables before and 3 after rebuild all three children.
				int cnt = sv.size();
				ocon.mergeStreamVariables(sv);
				if (cnt != sv.size()) { // There are new stream variables
					// Rebuild
					for (int j = svw.getChildCount() - 1; j >= 0; j--) {
						svw.removeChild(svw.getChild(j));
					}
					FlowMapperUtil.buildMappingHolder(svw, sv, true);
					svw.setVisible(sv.size() > 0);
				}
				// The listener is off during the merge and put back afterwards, so events raised
				// by the merge do not reach this controller.
				sv.addFieldDefinitionListener(this);
			} else { // Create new one
				sdw = createStreamData(ocon);
				sdRoot.addChild(sdw);
			}
		}
		model.add(sdRoot);

		// Component property
		MappingWrapper cpRoot = new MappingWrapper(UI.MAPPING_COMPONENT_PROPERTY);
		cpRoot.setSerializeId(ID_COMPONENT);
		cpRoot.setIcon(ICON_COMPONENT);
		cpRoot.setIgnoreSingleChild(true);
		// map keeps one item per upstream component, even when it is linked more than once or
		// reached through several unmappable chains.
		Map map = new HashMap();
		for (int i = 0; i < len; i++) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(i).getStartConnector();
			while (ocon != null &&
					ocon.getOwnerObject() instanceof UnmappableComponent) {
				ComponentInputConnector icon2 = ocon.getPassThroughConnector();
				if (icon2 == null || icon2.getLinkCount() == 0) {
					ocon = null;
				} else {
					ocon = (ComponentOutputConnector) icon2.getLink(0).getStartConnector();
				}
			}
			if (ocon == null) {
				continue;
			}
			// Every upstream mappable output connector is listened to, so pass-through stream
			// changes there reach passThroughStreamChanged.
			ocon.addComponentOutputConnectorListener(this);
			Component c2 = (Component) ocon.getOwnerObject();
			if (map.get(c2) == null) {
				MappingWrapper cw = createComponentData(c2, true);
				cpRoot.addChild(cw);
				map.put(c2, cw);
			}
		}
		model.add(cpRoot);

		// Mapper variables
		Object mv = c.getAdditionalProperty(MAPPER_VARIABLES_NAME);
		if (mv != null && mv instanceof CategoryProperty) { // Property may not be instantiated
			model.add(createMapperVariables((CategoryProperty) mv, true));
		}

		// Flow variables
		model.add(createFlowVariables(flow.getFlowVariables(), true));

		// External variables
		model.add(createExternalVariables(flow, true));

		// System variables
		model.add(createSystemVariables(flow.getSystemVariables()));
		return model;
	}

	/**
	 * Builds the output side roots: the default output's stream data, components fed by it, mapper
	 * variables when present, flow and external variables, then fixed status and log items; this
	 * side has no system variables root.
	 */
	public MapperTableModel createOutputModel(Flow flow, Component c) {
		MapperTableModel model = new MapperTableModel(false);
		ComponentOutputConnector con = (ComponentOutputConnector) c.getDefaultOutputConnector();

		// Stream
		MappingWrapper sdRoot = new MappingWrapper(UI.MAPPING_STREAM_DATA, con);
		sdRoot.setSerializeId(ID_STREAM);
		sdRoot.setIcon(ICON_STREAM);
		// A pass-through output gets no field item here; outputStreamPassThroughChanged adds or
		// removes it when the pass-through setting changes.
		if (!con.isStreamPassThrough()) {
			sdRoot.addChild(createStreamField(con.getStreamDefinition(), false));
		}
		model.add(sdRoot);

		// Component property
		MappingWrapper cpRoot = new MappingWrapper(UI.MAPPING_COMPONENT_PROPERTY);
		cpRoot.setSerializeId(ID_COMPONENT);
		cpRoot.setIcon(ICON_COMPONENT);
		cpRoot.setIgnoreSingleChild(true);
		Map map = new HashMap();
		int len = con.getLinkCount();
		for (int i = 0; i < len; i++) {
			Connector c2con = con.getLink(i).getEndConnector();
			Component c2 = (Component) c2con.getOwnerObject();
			// Links ending on a non-default input connector of the downstream component are not
			// represented in the output model.
			if (c2.getDefaultInputConnector() != c2con) {
				continue;
			}
			if (c2 instanceof UnmappableComponent) {
				doCreateUnmappableComponentData(cpRoot, map, c2,
						(ComponentInputConnector) con.getLink(i).getEndConnector());
			} else {
				if (map.get(c2) == null) {
					MappingWrapper cd = createComponentData(c2, false);
					cpRoot.addChild(cd);
					map.put(c2, cd);
				}
			}
		}
		model.add(cpRoot);

		// Mapper variables
		Object mv = c.getAdditionalProperty(MAPPER_VARIABLES_NAME);
		if (mv != null && mv instanceof CategoryProperty) { // Property may not be instantiated
			model.add(createMapperVariables((CategoryProperty) mv, false));
		}

		// Flow variables
		model.add(createFlowVariables(flow.getFlowVariables(), false));

		// External variables
		model.add(createExternalVariables(flow, false));

		// Fixed items
		model.add((new StatusItem()));
		model.add((new LogItem()));
		return model;
	}

	/**
	 * Resolves an unmappable downstream component to the mappable components behind it by
	 * following the output connectors that pass the given input through, recursing through further
	 * unmappable ones; map keeps one item per component.
	 */
	private void doCreateUnmappableComponentData(
			MappingWrapper cpRoot, Map map, Component c, ComponentInputConnector icon) {
		Iterator it = c.getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				ComponentInputConnector icon2 = (ComponentInputConnector) ocon.getLink(i).getEndConnector();
				Component c2 = (Component) icon2.getOwnerObject();
				if (c2.getDefaultInputConnector() != icon2) {
					continue;
				}
				if (c2 instanceof UnmappableComponent) {
					doCreateUnmappableComponentData(cpRoot, map, c2, icon2);
				} else {
					if (map.get(c2) == null) {
						MappingWrapper cd = createComponentData(c2, false);
						cpRoot.addChild(cd);
						map.put(c2, cd);
					}
				}
			}
		}
	}

	/**
	 * Search same instance stream definition
	 *
	 * @param sdRoot MappingWrapper(SD)
	 * @param con ComponentOutputConnector
	 * @return exist same instance stream data wrapper,if not found then null.
	 */
	private MappingWrapper getSameStreamData(
			MappingWrapper sdRoot, ComponentOutputConnector con) {
		// Returns the stream item that wraps the same StreamDefinition instance for a different
		// component; unknown items and items of the same owner are skipped, so a connector never
		// matches its own component's item.
		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return null;
		}
		for (int i = 0; i < sdRoot.getChildCount(); i++) {
			MappingWrapper sdw = sdRoot.getChildEx(i);
			if (sdw.isUnknown()) { // Skip unknown stream
				continue;
			}
			ComponentOutputConnector con2 =
					(ComponentOutputConnector) sdw.getRelatedObject();
			if (con2 == null) {
				continue;
			}
			if (con2.getStreamDefinition() == sd) {
				if (con.getOwner() != con2.getOwner()) { // Only different component
					return sdw;
				}
			} else {
				continue;
			}
		}
		return null;
	}

	/**
	 * Create stream data mapping wrapper
	 *
	 * @param con ComponentOutputConnector
	 * @return stream data mapping wrapper
	 */
	private MappingWrapper createStreamData(ComponentOutputConnector con) {
		// A stream item holds, in order, the field item, record number, record count and stream
		// variables children; later lookups find them by these serialize ids.
		StreamDefinition sd = con.getStreamDefinition();
		assert sd != null;
		MappingWrapper sdw = new MappingWrapper(con.getPresentationName(), con);
		sdw.setSerializeId(PREFIX_STREAM + con.getPresentationName());
		sdw.setIcon(ICON_STREAM);
		// Field
		MappingWrapper sfw = createStreamField(sd, true);
		sdw.addChild(sfw);
		// Record no
		MappingWrapper rnw = new MappingItemWrapper(ITEM_RECORD_NO);
		rnw.setSerializeId(ID_RECORD_NO);
		rnw.setIcon(ICON_RECORD_NO);
		sdw.addChild(rnw);
		// Record count
		MappingWrapper rcw = new MappingItemWrapper(ITEM_RECORD_COUNT);
		rcw.setSerializeId(ID_RECORD_COUNT);
		rcw.setIcon(ICON_RECORD_COUNT);
		sdw.addChild(rcw);
		// Stream variables
		StreamVariables sv = new StreamVariables();
		// Stream variables are gathered from the connector into a new collection, and setup runs
		// before the wrapper is built from it.
		con.mergeStreamVariables(sv);
		sv.setup();
		MappingWrapper svw = createStreamVariables(sv, true);
		sdw.addChild(svw);
		return sdw;
	}

	/**
	 * Create field mapping wrapper
	 *
	 * @param sd StreamDefinition
	 * @param bInput true,if input model,otherwise false.
	 * @return stream field mapping wrapper
	 */
	private MappingWrapper createStreamField(StreamDefinition sd, boolean bInput) {
		// Registers for field events of the stream definition, so renames and structure changes
		// reach fieldChanged.
		sd.removeFieldDefinitionListener(this);
		sd.addFieldDefinitionListener(this);
		FieldDefinition fd = sd.getFieldDefinition();
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_FIELD, sd);
		ret.setSerializeId(ID_STREAM_FIELD);
		ret.setIcon(ICON_FIELD);
		FlowMapperUtil.buildMappingHolder(ret, fd, bInput);
		return ret;
	}

	/**
	 * Create stream variables mapping wrapper
	 *
	 * @param sv StreamVariables
	 * @param bInput true,if input model,otherwise false.
	 * @return stream variables mapping wrapper
	 */
	private MappingWrapper createStreamVariables(StreamVariables sv, boolean bInput) {
		sv.removeFieldDefinitionListener(this);
		sv.addFieldDefinitionListener(this);
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_STREAM_VAR, sv);
		// The variables node is hidden while the stream has no variables.
		ret.setVisible(sv.size() > 0);
		ret.setSerializeId(ID_STREAM_VARIABLES);
		ret.setIcon(ICON_STREAMVAR);
		for (int i = 0, len = sv.size(); i < len; i++) {
			MappingItemWrapper field = new MappingItemWrapper(sv.getField(i));
			field.setIcon(ICON_STREAMVAR_VALUE);
			ret.addChild(field);
		}
		return ret;
	}

	/**
	 * Create component property mapping wrapper
	 *
	 * @param c Component
	 * @param bInput true,if input model,otherwise false.
	 * @return component property mapping wrapper
	 */
	private MappingWrapper createComponentData(Component c, boolean bInput) {
		// Builds a component item from the component's own mappable properties, then adds a child
		// for each additional property that is a MappingHolderEx and allowed on this side.
		c.removePropertyEditableListener(this);
		c.addPropertyEditableListener(this);
		MappingWrapper ret = new MappingWrapper(c.getName(), c);
		ret.setSerializeId(PREFIX_COMPONENT + c.getName());
		ret.setIcon(ICON_COMPONENT);
		FlowMapperUtil.buildMappingHolder(ret, c, bInput);

		Iterator it = c.getAdditionalProperties();
		while (it.hasNext()) {
			AdditionalPropertyInterface api = (AdditionalPropertyInterface) it.next();
			if (!(api instanceof MappingHolderEx)) {
				continue;
			}
			MappingHolderEx mh = (MappingHolderEx) api;
			boolean bMapping = false;
			// 0: none, 1: input only, 2: output only, 3: both
			switch (mh.getMappingType()) {
				case 0:
					bMapping = false;
					break;
				case 1:
					bMapping = bInput;
					break;
				case 2:
					bMapping = !bInput;
					break;
				case 3:
					bMapping = true;
					break;
				default:
					break;
			}
			// Mapping types outside 0 to 3 fall to default and leave bMapping false, so such
			// holders are skipped.
			if (!bMapping) {
				continue;
			}
			mh.removeMappingHolderListener(this);
			mh.addMappingHolderListener(this);
			MappingWrapper mhw = new MappingWrapper(api.getDisplayName(), mh);
			mhw.setSerializeId(api.getName());
			mhw.setIcon(ICON_PROPERTY_HOLDER);
			FlowMapperUtil.buildMappingHolder(mhw, mh, bInput);
			ret.addChild(mhw);
		}
		if (bInput) { // Add count and exception item for input model
			ret.addChild(new MappingItemWrapper(ITEM_EXECUTE_COUNT));
			ret.addChild(new MappingItemWrapper(ITEM_EXCEPTION_STRING));
		}
		return ret;
	}

	/**
	 * Create flow variables mapping wrapper
	 *
	 * @param vd VariableDefinition
	 * @param bInput true,if input model,otherwise false.
	 * @return flow variables mapping wrapper
	 */
	private MappingWrapper createFlowVariables(VariableDefinition vd, boolean bInput) {
		// Flow variables are listened to so that structure changes rebuild this root through
		// fieldStructureChanged.
		vd.removeFieldDefinitionListener(this);
		vd.addFieldDefinitionListener(this);
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_FLOW_VAR, vd);
		ret.setSerializeId(ID_FLOW_VARIABLES);
		ret.setIcon(ICON_FLOWVAR);
		FlowMapperUtil.buildMappingHolder(ret, vd, bInput);
		return ret;
	}

	/**
	 * Create system variables mapping wrapper
	 *
	 * @param sv system variables array
	 * @return system variables mapping wrapper
	 */
	private MappingWrapper createSystemVariables(NameDef[] sv) {
		// A null system variables array yields an empty root; otherwise each entry becomes an item
		// wrapping its NameDef.
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_SYSTEM_VAR, sv);
		ret.setSerializeId(ID_SYSTEM_VARIABLES);
		ret.setIcon(ICON_SYSVAR);
		if (sv != null) {
			for (int i = 0; i < sv.length; i++) {
				MappingItemWrapper item =
						new MappingItemWrapper(new NameDefItem(sv[i], 1));
				item.setIcon(ICON_SYSVAR_VALUE);
				ret.addChild(item);
			}
		}
		return ret;
	}

	/**
	 * Create external variables mapping wrapper
	 *
	 * @param flow Flow
	 * @param bInput true,if input model,otherwise false.
	 * @return external variables mapping wrapper
	 */
	private MappingWrapper createExternalVariables(Flow flow, boolean bInput) {
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_EXTERNAL_VAR);
		ret.setSerializeId(ID_EXTERNAL_VARIABLES);
		ret.setIcon(ICON_EXVAR);
		// A flow without external variables still yields an empty root, which keeps the
		// ID_EXTERNAL_VARIABLES lookups elsewhere from returning null.
		List list = flow.getExternalVariables();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ExternalVariables ev = (ExternalVariables) list.get(i);
				ret.addChild(createExternalVariables(ev, bInput));
			}
		}
		return ret;
	}

	/**
	 * Create external variables mapping wrapper
	 *
	 * @param ev ExternalVariables
	 * @param bInput true,if input model,otherwise false.
	 * @return external variables mapping wrapper
	 */
	private MappingWrapper createExternalVariables(ExternalVariables ev, boolean bInput) {
		ev.removePropertyEditableListener(this);
		ev.addPropertyEditableListener(this);
		VariableDefinition vd = ev.getVariables();
		vd.removeFieldDefinitionListener(this);
		vd.addFieldDefinitionListener(this);
		MappingWrapper ret = new MappingWrapper(ev.getName(), ev);
		ret.setIcon(ICON_EXVAR_HOLDER);
		FlowMapperUtil.buildMappingHolder(ret, vd, bInput);
		// A variables set whose file is missing still gets an item, marked unknown.
		if (ev.isFileMissing()) {
			ret.setUnknown(true);
		}
		return ret;
	}

	/**
	 * Create mapper variables mapping wrapper
	 *
	 * @param cp CategoryProperty
	 * @param bInput true,if input model,otherwise false.
	 * @return mapper variables mapping wrapper
	 */
	private MappingWrapper createMapperVariables(CategoryProperty cp, boolean bInput) {
		cp.removeMappingHolderListener(this);
		cp.addMappingHolderListener(this);
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_MAPPER_VAR, cp);
		ret.setSerializeId(ID_MAPPER_VARIABLES);
		ret.setIcon(ICON_MAPVAR);
		cp.setItemIcon(ICON_MAPVAR_VALUE);
		FlowMapperUtil.buildMappingHolder(ret, cp, bInput);
		return ret;
	}

	/**
	 * Apply input component(other component output connector) added
	 *
	 * @param link Link
	 * @param con ComponentOutputConnector
	 */
	private void inputComponentAdded(Link link, ComponentOutputConnector con) {
		// Adds the stream and component items of a newly linked upstream connector to the input
		// model, and listens to that connector for pass-through changes.
		con.addComponentOutputConnectorListener(this);
		MapperTableModel model = _mappings.getInputModel();

		// During undo or redo no command is prepared, so replayed changes are not recorded a
		// second time.
		UndoManager um = _flow.getContext().getUndoManager();
		StructureChangeCommand undo = null;
		if (!um.inProcess()) {
			undo = prepareCommand(model.isInputModel());
		}

		// bMerged reports whether the new stream absorbed an unknown stream item; only when it did
		// not does checkCopyStream get a chance to offer copying a layout.
		BooleanHolder bMerged = new BooleanHolder(false);
		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot =
				newStreamRootForAdd(sdRoot, con, bMerged);

		Component c = (Component) con.getOwnerObject();
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		MappingWrapper cpNewRoot =
				newComponentRootForAdd(cpRoot, c, true);

		// A null new root means that part did not change, for example a stream already shown for
		// another component.
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		if (cpNewRoot != null) {
			list.set(list.indexOf(cpRoot), cpNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
		if (!bMerged.b) {
			checkCopyStream(link);
		}
	}

	/**
	 * Apply input component(other component pass through component) added
	 *
	 * @param link Link
	 * @param con ComponentOutputConnector
	 */
	private void passThroughComponentAdded(Link link, ComponentOutputConnector con) {
		// Adds a stream that reaches this component through an upstream pass-through connector;
		// without a stream definition there is nothing to add.
		if (con.getStreamDefinition() == null) {
			return;
		}
		MapperTableModel model = _mappings.getInputModel();

		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		BooleanHolder bMerged = new BooleanHolder(false);
		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot =
				newStreamRootForAdd(sdRoot, con, bMerged);
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
		if (!bMerged.b) {
			checkCopyStream(link);
		}
	}

	/**
	 * Check copy stream definition
	 *
	 * @param link Link
	 */
	private void checkCopyStream(final Link link) {
		// Offers to give a newly linked, single-link stream definition the field layout of an
		// unknown stream left in the input model. It returns early without a context, during undo
		// or redo, when the definition is missing, has a sync definition or has read-only columns.
		if (!_flow.hasContext()) {
			return;
		}
		UndoManager um = _flow.getContext().getUndoManager();
		if (um != null && um.inProcess()) {
			return;
		}

		ComponentOutputConnector con = (ComponentOutputConnector) link.getStartConnector();
		if (con.getLinkCount() > 1) {
			return;
		}

		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return;
		}
		if (sd.getSyncDefinition() != null) {
			return;
		}
		if (sd.getFieldDefinition() != null) {
			String[] readOnlyColumns = sd.getFieldDefinition().getReadOnlyColumns();
			if (readOnlyColumns != null && readOnlyColumns.length > 0) {
				return;
			}
		}

		// Walks up pass-through connectors along first links; an upstream connector with more than
		// one link also cancels the offer, and an unlinked pass-through input ends the walk.
		while (con.isStreamPassThrough()) {
			ComponentInputConnector icon = con.getPassThroughConnector();
			assert icon != null;
			if (icon.getLinkCount() <= 0) {
				break;
			}
			con = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
			if (con.getLinkCount() > 1) {
				return;
			}
		}

		List list = getUnknownStreamFields(_mappings.getInputModel().getTopLevelItemEx(ID_STREAM));
		if (list == null) {
			return;
		}
		int type = sd.getAcceptStreamTypes();
		MappingWrapper target = null;
		// Candidates are tried from the end of the list, and the kind of each candidate's first
		// field selects one SD_ flag; the first candidate whose flag overlaps the accepted types
		// is chosen.
		for (int i = list.size() - 1; i >= 0; i--) {
			MappingWrapper sdf = (MappingWrapper) list.get(i);
			if (sdf.getChildCount() == 0) {
				continue;
			}
			MappingWrapper topField = sdf.getChildEx(0);
			Object o = topField.getRelatedObject();
			if (!(o instanceof Field)) {
				continue;
			}
			// A field item that is alone, childless and named Object counts as single; any other
			// plain field counts as record.
			int n = 0;
			if (o instanceof FieldXML) {
				n = SD_XML;
			} else if (o instanceof FieldFixedLength) {
				n = SD_FIXED;
			} else if (o instanceof FieldJSON) {
				n = SD_JSON;
			} else if (sdf.getChildCount() == 1 && topField.getName().equals("Object") && topField.getChildCount() == 0) {
				n = SD_SINGLE;
			} else {
				n = SD_RECORD;
			}
			if ((n & type) != 0) {
				target = sdf;
				// The overlap is narrowed to one type by taking the first name StreamType lists
				// for it, so an overlap with several bits still yields one type for the import.
				type = StreamType.strToType(StreamType.toStringArray(n & type)[0]);
				break;
			}
		}
		if (target == null) {
			return;
		}
		// Nothing is copied unless the confirmation dialog returns 0.
		if (MessageDialog.showConfirm(1101, ((Component) con.getOwnerObject()).getName(), 0) != 0) {
			return;
		}

		// Every Field found under the chosen candidate is cloned into a new definition of that
		// type; the import's edit is then reported to the flow's undo manager.
		FieldDefinition fd = FieldDefinitionFactory.getInstance(StreamMetaData.getInstance(type));
		Iterator it = new ExpandItemIterator(target);
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof MappingItemWrapper)) {
				continue;
			}
			MappingItemWrapper item = (MappingItemWrapper) o;
			if (!(item.getRelatedObject() instanceof Field)) {
				continue;
			}

			Field f = (Field) item.getRelatedObject();
			fd.add((Field) f.clone());
		}
		UndoableEdit undo = sd.importFieldDefinition(type, fd);
		um.undoableEditHappened(new UndoableEditEvent(this, undo));
	}

	/**
	 * Apply output component(other component input connector) added
	 *
	 * @param link Link
	 * @param con ComponentInputConnector
	 */
	private void outputComponentAdded(Link link, ComponentInputConnector con) {
		// Component property
		Component c = (Component) con.getOwnerObject();
		// A component already present in the output model is not added twice.
		if (getRelatedItem(c, false) != null) {
			return;
		}
		MapperTableModel model = _mappings.getOutputModel();

		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		MappingWrapper cpNewRoot = null;
		// Only a link to the downstream component's default input creates an item; for other links
		// replaceList still runs with the list unchanged.
		if (c.getDefaultInputConnector() == con) {
			cpNewRoot = newComponentRootForAdd(cpRoot, c, false);
		}
		List list = model.getTopLevelItemList();
		if (cpNewRoot != null) {
			list.set(list.indexOf(cpRoot), cpNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Apply input component(other component output connector) removed
	 *
	 * @param link Link
	 * @param con ComponentOutputConnector
	 */
	private void inputComponentRemoved(Link link, ComponentOutputConnector con) {
		// Removes the stream and component items of an unlinked upstream connector, unless another
		// input still provides the same stream or the same component.
		con.removeComponentOutputConnectorListener(this);
		StreamDefinition sd = con.getStreamDefinition();
		Component c = (Component) con.getOwnerObject();

		// isDeleteStream may rebind the stream item to another connector that shares the
		// definition, so calling it changes the model.
		boolean bDeleteStream = isDeleteStream(con, sd);
		boolean bDeleteComponent = isDeleteComponent(c, true);
		if (!bDeleteStream && !bDeleteComponent) {
			return;
		}

		MapperTableModel model = _mappings.getInputModel();

		// *HideFeild param setting
		// **Input stream definition
		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		// Before removal, fields of the definition missing from the stream's field item are put
		// back, and the path prefix shared by the stream's fields is computed for clearing its
		// hide fields.
		revertHideFieldModel(c.getName(), sdRoot, sd == null ? null : sd.getFieldDefinition(), _mappings, 1);
		String fieldPath = getComponentFieldPath(c.getName(), sdRoot, sd == null ? null : sd.getFieldDefinition(), _mappings, 1);

		MappingWrapper sdNewRoot =
				(bDeleteStream) ? newStreamRootForRemove(sdRoot, con) : null;
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		MappingWrapper cpNewRoot =
				(bDeleteComponent) ? newComponentRootForRemove(cpRoot, c, true) : null;
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		if (cpNewRoot != null) {
			list.set(list.indexOf(cpRoot), cpNewRoot);
		}

		model.replaceList(list);

		//HideField check
		CompoundEdit cEdit = new CompoundEdit();
		// For each layer, hide-field entries containing fieldPath are filtered out and a
		// HideFieldCommand from the old to the new list is collected, so undo can restore them;
		// clearInputHideFieldsByPath then removes them from the mappings.
		int layerCount = _mappings.getLayerCount();
		for (int i = 0; i < layerCount; i++) {
			String layerName = _mappings.getLayer(i).getName();
			List<String> nowList = _mappings.getAllInputHideFields(layerName);
			if (nowList != null) {
				List<String> newList = new ArrayList<String>();
				if (fieldPath != null) {
					for (String field : nowList) {
						if (field.indexOf(fieldPath) == -1) {
							newList.add(field);
						}
					}
				}
				UndoableEdit edit = new HideFieldCommand(_mappings, nowList, newList, MapperContainer.FieldPosition.INPUT, layerName);
				cEdit.addEdit(edit);
			}
		}
		cEdit.end();
		_mappings.clearInputHideFieldsByPath(fieldPath);

		// The hide-field edit is recorded only outside undo or redo; this method prepares no
		// StructureChangeCommand for the model change itself.
		UndoManager um = _flow.getContext().getUndoManager();
		if (!um.inProcess()) {
			CompoundEdit wEdit = new CompoundEdit();
			wEdit.addEdit(cEdit);
			um.undoableEditHappened(new UndoableEditWithEvent(this, wEdit));
		}
	}

	/**
	 * Put back the fields of the definition that are missing from the model
	 * (type 1: input streams matched by name, type 2: the output stream root)
	 */
	private void revertHideFieldModel(String componentName, MappingWrapper sdRoot, FieldDefinition fieldDefinition, FlowMappings mappings, int type) {
		// Without a definition there is nothing to put back.
		if (fieldDefinition == null) {
			return;
		}

		int streamCount = sdRoot.getChildCount();
		for (int s = 0; s < streamCount; s++) {
			// With type 2 the root itself is the stream item and is treated once per child of the
			// root; with type 1 only children whose name equals componentName are treated.
			MappingWrapper streamWrapper = (type == 2) ? sdRoot : sdRoot.getChildEx(s);
			if (type == 2 || streamWrapper.getName().equals(componentName)) {
				// The field item is taken as the first child of the stream item, the position
				// createStreamData and outputStreamPassThroughChanged give it.
				MappingWrapper modelFields = streamWrapper.getChildEx(0);
				int fieldSize = fieldDefinition.size();
				for (int fd = 0; fd < fieldSize; fd++) {
					Field field = fieldDefinition.getField(fd);
					String fieldName = field.getName();

					// Check whether the field exists in the model
					boolean modelFieldExist = false;
					MappingWrapper modelField = null;
					// A missing field is inserted at its index in the definition, so a field item
					// holding a and c for a definition a, b, c gets b back between them.
					for (int m = 0; m < modelFields.getChildCount(); m++) {
						modelField = modelFields.getChildEx(m);
						if (fieldName.equals(modelField.getName())) {
							modelFieldExist = true;
							break;
						}
					}

					MappingItemWrapper wrapper = null;
					if (modelFieldExist) {
						wrapper = (MappingItemWrapper) modelField;
					} else {
						wrapper = new MappingItemWrapper(fieldName, field);
					}
					if (modelFieldExist == false) {
						modelFields.insertChild(wrapper, fd);
					}
				}
			}
		}
	}

	/**
	 * Returns the serialize name of the first field child with that child's name cut off, which is
	 * the path prefix shared by the stream's fields; null without a definition or a matching
	 * stream.
	 */
	private String getComponentFieldPath(String componentName, MappingWrapper sdRoot, FieldDefinition fieldDefinition, FlowMappings mappings, int type) {
		if (fieldDefinition == null) {
			return null;
		}

		int streamCount = sdRoot.getChildCount();
		for (int s = 0; s < streamCount; s++) {
			MappingWrapper streamWrapper = (type == 2) ? sdRoot : sdRoot.getChildEx(s);
			if (type == 2 || streamWrapper.getName().equals(componentName)) {
				MappingWrapper modelFields = streamWrapper.getChildEx(0);
				int fieldSize = fieldDefinition.size();
				for (int fd = 0; fd < fieldSize; fd++) {
					Field field = fieldDefinition.getField(fd);
					String fieldName = field.getName();

					// The loop body returns on its first pass, so only the first field child is
					// consulted.
					MappingWrapper modelField = modelFields.getChildEx(fd);
					return changeSerializeName(modelField.getSerializeName(), modelField.getName(), "");
				}
			}
		}
		return null;
	}

	/**
	 * Cuts targetName's length off the end of serializeName and appends fieldName. Example:
	 * "P/Q/Name" with "Name" and "" gives "P/Q/".
	 */
	private String changeSerializeName(String serializeName, String targetName, String fieldName) {
		return serializeName.substring(0, serializeName.length() - targetName.length()) + fieldName;
	}

	/**
	 * Apply output component(other component input connector) removed
	 *
	 * @param link Link
	 * @param con ComponentInputConnector
	 */
	private void outputComponentRemoved(Link link, ComponentInputConnector con) {
		// Removes the downstream component's item unless the component can still be reached from
		// this component's output.
		Component c = (Component) con.getOwnerObject();
		boolean bDeleteComponent = isDeleteComponent(c, false);
		if (!bDeleteComponent) {
			return;
		}

		MapperTableModel model = _mappings.getOutputModel();

		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		MappingWrapper cpNewRoot =
				(bDeleteComponent) ? newComponentRootForRemove(cpRoot, c, false) : null;
		List list = model.getTopLevelItemList();
		if (cpNewRoot != null) {
			list.set(list.indexOf(cpRoot), cpNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Apply input component(other component pass through component) removed
	 *
	 * @param link Link
	 * @param con ComponentOutputConnector
	 */
	private void passThroughComponentRemoved(Link link, ComponentOutputConnector con) {
		// Removes a stream passed through upstream once no input of this component still provides
		// the unlinked connector's definition; the item removed is the one bound to con.
		ComponentOutputConnector con2 =
				(ComponentOutputConnector) link.getStartConnector();
		StreamDefinition sd = con2.getStreamDefinition();
		if (sd == null) {
			return;
		}

		if (!isDeleteStream(con2, sd)) {
			return;
		}

		MapperTableModel model = _mappings.getInputModel();

		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot = newStreamRootForRemove(sdRoot, con);
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * The output side reacts to event id 1; the input side to ids 1 and 4, passing the previous
	 * definition so the old item can be found and dropped.
	 */
	public void passThroughStreamChanged(ComponentOutputConnectorEvent e) {
		int id = e.getEventId();
		ComponentOutputConnector con = e.getConnector();
		if (con == _component.getDefaultOutputConnector()) { // Output side
			if (id == 1) {
				outputStreamPassThroughChanged(con);
			}
		} else { // Input side(pass through stream )
			if (id == 1 || id == 4) {
				inputStreamPassThroughChanged(con, e.getOldStreamDefinition());
			}
		}
	}

	/**
	 * Apply input component(other component pass through component) stream changed
	 *
	 * @param con ComponentOutputConnector
	 * @param oldSd old stream definition
	 */
	private void inputStreamPassThroughChanged(ComponentOutputConnector con, StreamDefinition oldSd) {
		MapperTableModel model = _mappings.getInputModel();
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot = null;

		// The old item is removed only when no other input shares the old definition; the new
		// definition is then added on top of that result, so both steps end in one new root.
		MappingWrapper sdw = getRelatedItem(con);
		if (sdw != null && isDeleteStream(con, oldSd)) {
			sdNewRoot = newStreamRootForRemove(sdRoot, con);
		}

		BooleanHolder bMerged = new BooleanHolder(false);
		if (con.getStreamDefinition() != null) {
			MappingWrapper sdNewRoot2 =
					newStreamRootForAdd(sdNewRoot != null ? sdNewRoot : sdRoot,
							con, bMerged);
			if (sdNewRoot2 != null) {
				sdNewRoot = sdNewRoot2;
			}
		}

		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Apply output component(other component pass through component) stream changed
	 *
	 * @param con ComponentOutputConnector
	 */
	private void outputStreamPassThroughChanged(ComponentOutputConnector con) {
		MapperTableModel model = _mappings.getOutputModel();
		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot = null;
		// Turning pass-through on removes the output field item: with links it stays as an unknown
		// field with a numbered UN:SF id and a warning is posted, without links it is dropped.
		if (con.isStreamPassThrough()) {
			MappingWrapper sdf = sdRoot.getChildEx(ID_STREAM_FIELD);
			if (isMapped(sdf)) { // Unknown stream
				MappingWrapper unknown = sdf.cloneEx();
				unknown.setSerializeId(generateSerializeId(sdRoot, ID_UNKNOWN_STREAM_FIELD));
				unknown.setUnknown(true);
				sdNewRoot = sdRoot.cloneEx(sdf, unknown);
				postWarningMessage();
			} else { // Simple
				sdNewRoot = sdRoot.cloneEx(sdf, null);
			}
		} else {
			// Turning it off builds a field item for the connector's own definition, recovers
			// links from a matching unknown field when one exists, and puts the item first in the
			// stream root.
			MappingWrapper sdf =
					createStreamField(con.getStreamDefinition(), false);
			MappingWrapper mergeTarget = searchStreamMergeTarget(sdRoot, sdf);
			if (mergeTarget != null) {
				FlowMapperUtil.mergeField(mergeTarget, sdf, true, true, true);
			}
			sdNewRoot = sdRoot.cloneEx(mergeTarget, null);
			sdNewRoot.insertChild(sdf, 0);
		}
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(sdRoot), sdNewRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}

		// Pass through line draw
		if (!_mappings.hasContext()) {
			return;
		}
		// The pass-through line is only set up when the mapper has a context and an open frame.
		FlowMappingContext context =
				(FlowMappingContext) _mappings.getContext();
		if (!context.hasFrameContent()) {
			return;
		}
		setupStreamPassThroughLine();
	}

	/**
	 * Setup stream pass through line object
	 */
	public void setupStreamPassThroughLine() {
		// The line object is created on the first call with an open frame and afterwards only
		// shown or hidden.
		ComponentOutputConnector con =
				(ComponentOutputConnector) _component.getDefaultOutputConnector();
		boolean bSPT = con.isStreamPassThrough();
		if (_passThroughLine == null) {
			_passThroughLine = new StreamPassThroughLine(_mappings, bSPT);
		}
		_passThroughLine.setVisible(bSPT);
	}

	/**
	 * Check deletable stream
	 *
	 * @param con ComponentOutputConnector
	 * @param sd streamdefinition
	 * @return true,if deletable,otherwise false.
	 */
	private boolean isDeleteStream(ComponentOutputConnector con, StreamDefinition sd) {
		// Returns true when no input of this component still carries the definition from another
		// owner; a null con gives false, and a null sd falls back to the connector's current
		// definition.
		if (con == null) {
			return false;
		}
		if (sd == null) {
			sd = con.getStreamDefinition();
			if (sd == null) {
				return false;
			}
		}
		ComponentInputConnector icon =
				(ComponentInputConnector) _component.getInputConnectorSet().getDefaultConnector();
		for (int i = 0; i < icon.getLinkCount(); i++) {
			ComponentOutputConnector ocon =
					(ComponentOutputConnector) icon.getLink(i).getStartConnector();
			if (ocon.getStreamDefinition() == sd) {
				if (ocon.getOwner() != con.getOwner()) {
					// Another input still shares the stream: rebind the item to it
					MappingWrapper sdw = getRelatedItem(sd);
					sdw.setRelatedObject(ocon);
					sdw.setName(ocon.getPresentationName());
					sdw.setSerializeId(PREFIX_STREAM + ocon.getPresentationName());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check deletable component
	 *
	 * @param c Component
	 * @param bInput true,if input model,otherwise false.
	 * @return true,if deletable,otherwise false.
	 */
	private boolean isDeleteComponent(Component c, boolean bInput) {
		// A component is kept while any link on the given side, direct or through unmappable
		// components, still connects it with this component.
		if (bInput) {
			ComponentInputConnector icon =
					(ComponentInputConnector) _component.getInputConnectorSet().getDefaultConnector();
			for (int i = 0; i < icon.getLinkCount(); i++) {
				ComponentOutputConnector ocon =
						(ComponentOutputConnector) icon.getLink(i).getStartConnector();
				if (ocon.getOwnerObject() == c) {
					return false;
				}
				if (ocon.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(ocon, c)) {
					return false;
				}
			}
		} else {
			ComponentOutputConnector ocon =
					(ComponentOutputConnector) _component.getDefaultOutputConnector();
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				ComponentInputConnector icon =
						(ComponentInputConnector) ocon.getLink(i).getEndConnector();
				if (icon.getOwnerObject() == c) {
					return false;
				}
				if (icon.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(icon, c)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns a new stream root with the connector's stream added, or null when the connector has
	 * no definition or the definition is already shown for another component, in which case only
	 * stream variables are merged.
	 */
	private MappingWrapper newStreamRootForAdd(
			MappingWrapper sdRoot, ComponentOutputConnector con, BooleanHolder bMerged) {
		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return null;
		}

		MappingWrapper sdw = getSameStreamData(sdRoot, con);
		if (sdw != null) { // Exists
			MappingWrapper svw = sdw.getChildEx(ID_STREAM_VARIABLES);
			StreamVariables sv = (StreamVariables) svw.getRelatedObject();
			con.mergeStreamVariables(sv);
			return null;
		}

		sdw = createStreamData(con);
		MappingWrapper sdf = sdw.getChildEx(ID_STREAM_FIELD);
		// The fresh field item first tries to absorb an unknown stream field; a failed merge posts
		// a warning, but the item is still used.
		MappingWrapper mergeTarget = searchStreamMergeTarget(sdRoot, sdf);
		if (mergeTarget != null) {
			boolean bOK = FlowMapperUtil.mergeField(mergeTarget, sdf, true, true, true);
			if (!bOK) {
				postWarningMessage();
			}
			bMerged.b = true;
		}
		// The matched unknown field, if any, is dropped from the copy of the root.
		MappingWrapper sdNewRoot = sdRoot.cloneEx(mergeTarget, null);

		// Orphaned record number and count links move to the new item, preferring unknown streams
		// that were bound to the same connector.
		mergeTarget = getUnknownRecordNo(sdNewRoot, con);
		if (mergeTarget != null) {
			MappingItemWrapper rn =
					(MappingItemWrapper) sdw.getChildEx(ID_RECORD_NO);
			rn.setConnector(((MappingItemWrapper) mergeTarget).getConnector());
			removeUnknown(mergeTarget);
		}
		mergeTarget = getUnknownRecordCount(sdNewRoot, con);
		if (mergeTarget != null) {
			MappingItemWrapper rc =
					(MappingItemWrapper) sdw.getChildEx(ID_RECORD_COUNT);
			rc.setConnector(((MappingItemWrapper) mergeTarget).getConnector());
			removeUnknown(mergeTarget);
		}

		// Stream variables recover links from the unknown variables node that shares the most
		// names with them.
		MappingWrapper sdv = sdw.getChildEx(ID_STREAM_VARIABLES);
		mergeTarget = searchStreamVariablesMergeTarget(sdNewRoot, sdv);
		if (mergeTarget != null) {
			FlowMapperUtil.mergeField(mergeTarget, sdv, false, true, false);
		}

		// The new stream goes before the first unknown child, then unknown children that became
		// removable are dropped and the streams are sorted into input link order.
		int idx = indexOfUnknownChild(sdNewRoot);
		sdNewRoot.insertChild(sdw, idx);
		for (int i = sdNewRoot.getChildCount() - 1; i >= 0; i--) {
			MappingWrapper item = sdNewRoot.getChildEx(i);
			if (item.isRemovableUnknown()) {
				sdNewRoot.removeChild(item);
			}
		}
		Connector componentIcon = _component.getDefaultInputConnector();
		List oconList = new ArrayList(componentIcon.getLinkCount());
		for (int i = 0; i < componentIcon.getLinkCount(); i++) {
			oconList.add(componentIcon.getLink(i).getStartConnector());
		}
		sdNewRoot.sort(new MIComparator(oconList));

		return sdNewRoot;
	}

	/**
	 * Returns a root without the connector's stream item, or null when it has none; listeners on
	 * its definition and variables are removed first.
	 */
	private MappingWrapper newStreamRootForRemove(
			MappingWrapper sdRoot, ComponentOutputConnector con) {
		MappingWrapper sdw = getRelatedItem(con);
		if (sdw == null) {
			return null;
		}

		StreamDefinition sd =
				(StreamDefinition) sdw.getChildEx(ID_STREAM_FIELD).getRelatedObject();
		sd.removeFieldDefinitionListener(this);
		StreamVariables sv =
				(StreamVariables) sdw.getChildEx(ID_STREAM_VARIABLES).getRelatedObject();
		sv.removeFieldDefinitionListener(this);

		MappingWrapper sdNewRoot = sdRoot.cloneEx(sdw, null);

		if (!isMapped(sdw)) { // Simple deletion
			return sdNewRoot;
		}

		// A mapped stream is kept as a stream named Unknown with a fresh numbered UN:SD id;
		// removable children are dropped and the rest get the plain field icon.
		MappingWrapper unknown = sdw.cloneEx();
		unknown.setName("Unknown");
		unknown.setSerializeId(generateSerializeId(sdNewRoot, ID_UNKNOWN_STREAM));
		unknown.setUnknown(true);
		for (int i = unknown.getChildCount() - 1; i >= 0; i--) { // Reset icon
			MappingWrapper child = unknown.getChildEx(i);
			if (child.isRemovableUnknown()) {
				unknown.removeChild(child);
			} else {
				child.setIcon(ICON_FIELD);
			}
		}
		sdNewRoot.addChild(unknown);
		postWarningMessage();
		return sdNewRoot;
	}

	/**
	 * Returns a new component root with c inserted before the first unknown child, or null when c
	 * is already present on that side.
	 */
	private MappingWrapper newComponentRootForAdd(
			MappingWrapper cpRoot, Component c, boolean bInput) {
		if (getRelatedItem(c, bInput) != null) {
			return null;
		}

		MappingWrapper newItem = createComponentData(c, bInput);
		int idx = indexOfUnknownChild(cpRoot);
		MappingWrapper ret = cpRoot.cloneEx();
		ret.insertChild(newItem, idx);

		// Items are sorted into the order of this component's links on the given side.
		Connector con = bInput ? _component.getDefaultInputConnector() : _component.getDefaultOutputConnector();
		List cList = new ArrayList(con.getLinkCount());
		for (int i = 0; i < con.getLinkCount(); i++) {
			Connector con2 = null;
			if (con.isInputConnector()) {
				con2 = con.getLink(i).getStartConnector();
			} else {
				con2 = con.getLink(i).getEndConnector();
			}
			cList.add(con2.getOwnerObject());
		}
		ret.sort(new MIComparator(cList));

		// Links left in the shared unknown component node are handed back to matching items of the
		// new component by serialize name.
		MappingWrapper unknown = ret.getChildEx(ID_UNKNOWN_COMPONENT);
		if (unknown != null) {
			Map map = new HashMap();
			ExpandItemIterator it = new ExpandItemIterator(newItem);
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.canMapping(bInput)) {
						map.put(item.getSerializeName(newItem), item);
					}
				}
			}

			// The first pass only restores links whose original property belonged to c, so links
			// of another removed component with the same property names do not take the free items
			// first.
			it = new ExpandItemIterator(unknown);
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.isLinked()) {
						MappingItemWrapper target = (MappingItemWrapper) map.get(item.getSerializeName(unknown));
						if (target != null &&
								target.getConnector() == null &&
								getRelatedOwner(item) == c) {
							target.setConnector(item.getConnector());
						}
					}
				}
			}

			// The second pass fills items still free from the remaining links, whatever their
			// owner.
			it = new ExpandItemIterator(unknown);
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.isLinked()) {
						MappingItemWrapper target = (MappingItemWrapper) map.get(item.getSerializeName(unknown));
						if (target != null && target.getConnector() == null) {
							target.setConnector(item.getConnector());
						}
					}
				}
			}
			// The unknown node is removed when nothing in it needs keeping, otherwise its
			// removable parts are cleaned.
			if (unknown.isRemovableUnknown()) {
				ret.removeChild(unknown);
			} else {
				FlowMapperUtil.cleanRemovableUnknown(unknown);
			}
		}
		return ret;
	}

	/**
	 * Property items report their owner, category items the owner of their owning property; other
	 * items give null, which never matches in the first pass.
	 */
	private Object getRelatedOwner(MappingItemWrapper item) {
		Object o = item.getRelatedObject();
		if (o == null) {
			return null;
		}
		if (o instanceof Property) {
			return ((Property) o).getOwner();
		} else if (o instanceof CategoryItem) {
			return ((CategoryItem) o).getOwner().getOwner();
		}
		return null;
	}

	/**
	 * Stops listening to c and its mapping holders, then drops its item; mapped children are
	 * copied into the shared Unknown component node, created on first need, and a warning is
	 * posted.
	 */
	private MappingWrapper newComponentRootForRemove(
			MappingWrapper cpRoot, Component c, boolean bInput) {
		MappingWrapper cpw = getRelatedItem(c, bInput);

		c.removePropertyEditableListener(this);
		Iterator it = c.getAdditionalProperties();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof MappingHolderEx) {
				MappingHolderEx mh = (MappingHolderEx) o;
				mh.removeMappingHolderListener(this);
			}
		}

		MappingWrapper cpNewRoot = cpRoot.cloneEx(cpw, null);

		if (cpw == null || !isMapped(cpw)) { // No need unknown
			return cpNewRoot;
		}
		MappingWrapper unknown = cpNewRoot.getChildEx(ID_UNKNOWN_COMPONENT);
		if (unknown == null) {
			unknown = new MappingWrapper("Unknown");
			unknown.setSerializeId(ID_UNKNOWN_COMPONENT);
			unknown.setUnknown(true);
			cpNewRoot.addChild(unknown);
		}
		// Only children carrying at least one link are kept under the unknown node.
		for (int i = 0; i < cpw.getChildCount(); i++) {
			MappingWrapper child = cpw.getChildEx(i);
			if (isMapped(child)) {
				MappingWrapper child2 = child.cloneEx();
				unknown.addChild(child2);
				FlowMapperUtil.cleanRemovableUnknown(child2);
			}
		}
		postWarningMessage();
		return cpNewRoot;
	}

	/**
	 * Routes field events by source: a stream definition, a variables definition (flow or
	 * external, updated on both sides) or stream variables; any other source throws
	 * IllegalStateException.
	 */
	public void fieldChanged(FieldDefinitionEvent e) {
		Object o = e.getSource();
		if (o instanceof StreamDefinition) { // StreamDefinition changed
			StreamDefinition sd = (StreamDefinition) o;
			// For a stream definition the field item is rebuilt or repainted, hide-field keys
			// follow a rename, and layer conditions are updated when the stream is the one on the
			// first input link.
			MappingWrapper target = getRelatedItem(sd).getChildEx(ID_STREAM_FIELD);
			MapperTableModel model = getRelatedModel(sd);
			fieldChanged(e, model, target);

			// Rename hide field keys
			hideFieldValueChanged(e, target);

			// Update layer conditions for the first input stream
			ComponentInputConnector icon = (ComponentInputConnector) _component.getDefaultInputConnector();
			if (icon.getLinkCount() > 0) {
				StreamDefinition defaultSd =
						((ComponentOutputConnector) icon.getLink(0).getStartConnector()).getStreamDefinition();
				if (model.isInputModel() && sd == defaultSd) {
					fieldChangedForLayer(e);
				}
			}

		} else if (o instanceof FieldDefinition) { // Variables FieldDefinition changed
			FieldDefinition fd = (FieldDefinition) o;
			// Input side
			fieldChanged(e, _mappings.getInputModel(),
					getRelatedItem(fd, true));
			// Output side
			fieldChanged(e, _mappings.getOutputModel(),
					getRelatedItem(fd, false));
		} else if (o instanceof StreamVariables) { // StreamVariables changed
			StreamVariables sv = (StreamVariables) o;
			// Stream variables events other than ids 1 and 9 throw IllegalStateException.
			if (e.getId() == 1) {
				getRelatedModel(sv).fireTableChanged(false);
			} else if (e.getId() == 9) { // Stream variables changed
				MappingWrapper target = getRelatedItem(sv);
				MapperTableModel model = getRelatedModel(sv);
				fieldStructureChanged(e, model, target);
			} else {
				throw new IllegalStateException();
			}
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * When a field's name differs from a non-empty old value, the hide key made of parent id,
	 * target id and name joined by slashes is renamed. Example: parent "SD:In", target "SD:F", old
	 * "a", new "b" turn "SD:In/SD:F/a" into "SD:In/SD:F/b".
	 */
	private void hideFieldValueChanged(FieldDefinitionEvent e, MappingWrapper target) {
		Field field = e.getField();
		if (field != null) {
			String fieldName = field.getName();
			Object oldValue = e.getOldValue();
			if (oldValue instanceof String && ((String) oldValue).length() > 0) {
				if (oldValue.equals(fieldName) == false) {
					if (target.getParent() instanceof MappingWrapper) {
						String parentSId = ((MappingWrapper) target.getParent()).getSerializeId();
						String targetSId = target.getSerializeId();

						String key = parentSId + "/" + targetSId + "/" + oldValue;
						String newKey = parentSId + "/" + targetSId + "/" + fieldName;
						_mappings.changeHideKeyName(key, newKey);
					}
				}
			}
		}
	}

	/**
	 * Ids 1 and 21 to 23 only repaint; ids 3 to 9 and 33 rebuild the structure unless the series
	 * type is 2; id 101 handles a replaced definition; other ids are ignored.
	 */
	private void fieldChanged(FieldDefinitionEvent e, MapperTableModel model, MappingWrapper target) {
		switch (e.getId()) {
			case 1:
			case 21:
			case 22:
			case 23:
				model.fireTableChanged(false);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 33:
				if (e.getSeriesType() == 2) {
					break;
				}
				fieldStructureChanged(e, model, target);
				break;
			case 101:
				fieldInstanceChanged(e, model, target);
				break;
			default:
				break;
		}
	}

	/**
	 * Rewrites layer conditions that mention record fields after renames, for events 1 and 9 only
	 * and not during undo or redo; each change is attached to the event as a LayerCommand undo.
	 */
	private void fieldChangedForLayer(FieldDefinitionEvent e) {
		if (_mappings == null)
			return;

		if (e.getId() != 1 && e.getId() != 9)
			return;

		UndoManager um = UndoManager.getCurrentUndoManager();
		if (um != null && um.inProcess())
			return;

		Map<String, String> map = null;
		for (int i = 0; i < _mappings.getLayerCount(); i++) {
			Layer layer = _mappings.getLayer(i);
			if (layer.getCondition() == null)
				continue;

			if (layer.getCondition().indexOf("$record.") != -1) {
				String cond = layer.getCondition();
				// Id 1 carries one field, so its old name is replaced by its new name in the
				// condition.
				if (e.getId() == 1) { // Single field renamed
					String newName = e.getField().getName();
					String oldName = (String) e.getOldValue();
					String newCond = SearchConditionSpec.replaceFieldName(cond, oldName, newName);
					if (!cond.equals(newCond)) {
						layer.setCondition(newCond);
						e.addUndo(new LayerCommand.ChangeCondition(layer, cond, newCond));
					}
				} else {
					// Otherwise the old field list is compared with the definition by field id to
					// build an old-to-new name map once for all layers; with no renames the method
					// returns. Example: field id 7 once named qty and now amount maps qty to
					// amount.
					if (map == null) {
						FieldDefinition fd = e.getFieldDefinition();
						map = new HashMap<String, String>();
						List oldList = (List) e.getOldValue();
						if (oldList != null) {
							for (int j = 0; j < oldList.size(); j++) {
								Field f = (Field) oldList.get(j);

								Field f2 = fd.getFieldById(f.getId());
								if (f2 != null && !f2.getName().equals(f.getName()))
									map.put(f.getName(), f2.getName());
							}
						}

						if (map.size() == 0)
							return;
					}

					String newCond = SearchConditionSpec.replaceFieldNames(cond, map);

					if (!cond.equals(newCond)) {
						layer.setCondition(newCond);
						e.addUndo(new LayerCommand.ChangeCondition(layer, cond, newCond));
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the wrapper for a changed field structure, keeping links by merging the old item
	 * into the new one when the old one has any.
	 */
	private void fieldStructureChanged(FieldDefinitionEvent e, MapperTableModel model, MappingWrapper target) {
		UndoManager um = _flow.getContext().getUndoManager();
		StructureChangeCommand undo = null;
		if (!um.inProcess()) {
			undo = prepareCommand(model.isInputModel());
		}

		MappingWrapper newItem = null;
		// The source selects the builder: stream variables, stream definition, flow variables, and
		// otherwise the external variables bound to the target.
		Object source = e.getSource();
		if (source instanceof StreamVariables) {
			newItem = createStreamVariables((StreamVariables) source, model.isInputModel());
		} else if (source instanceof StreamDefinition) {
			newItem = createStreamField((StreamDefinition) source, model.isInputModel());
		} else if (source == _flow.getFlowVariables()) {
			newItem = createFlowVariables((VariableDefinition) source, model.isInputModel());
		} else {
			newItem = createExternalVariables((ExternalVariables) target.getRelatedObject(), model.isInputModel());
		}

		boolean bMerged = false;
		if (isMapped(target)) {
			bMerged = true;
			boolean bOK = FlowMapperUtil.mergeField(target, newItem, true, true, true);
			if (!bOK) {
				postWarningMessage();
			}
		}

		MappingWrapper topItem = target.getRootItem();
		// When the target is itself the root, the new item becomes the root; otherwise a copy of
		// the root with the target replaced is used.
		MappingWrapper newTopItem = topItem == target ? newItem : topItem.cloneEx(target, newItem);
		// An unmapped stream field rebuilt under id 9 may recover links from a matching unknown
		// stream field, whose emptied remains are then removed.
		if (!bMerged && e.getId() == 9 && source instanceof StreamDefinition) {
			MappingWrapper mergeTarget = searchStreamMergeTarget(newTopItem, newItem);
			if (mergeTarget != null) {
				boolean bOK = FlowMapperUtil.mergeField(mergeTarget, newItem, true, true, true);
				if (!bOK) {
					postWarningMessage();
				}
				removeUnknown(mergeTarget);
			}
		} else if (source instanceof StreamVariables) {
			// For stream variables, linked items in unknown streams hand their connectors to free
			// new variables with the same serialize id, and emptied unknowns are removed.
			List list = getUnknownStreamVariables(model.getTopLevelItemEx(ID_STREAM));
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					MappingItemWrapper child = (MappingItemWrapper) list.get(i);
					if (child.isLinked()) {
						MappingItemWrapper newChild = (MappingItemWrapper) newItem.getChildEx(child.getSerializeId());
						if (newChild != null && newChild.getConnector() == null) {
							newChild.setConnector(child.getConnector());
							removeUnknown(child);
						}
					}
				}
			}
		}

		List list = model.getTopLevelItemList();
		list.set(list.indexOf(topItem), newTopItem);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Removes an unknown item that no longer holds anything to keep, climbing to its highest
	 * removable ancestor so an empty unknown stream shell is removed too; items that are not
	 * removable stay.
	 */
	private void removeUnknown(MappingWrapper item) {
		if (!item.isRemovableUnknown()) {
			return;
		}
		MappingWrapper parent = item.getParentEx();
		if (parent == null) {
			return;
		}
		if (parent.isRemovableUnknown()) {
			removeUnknown(parent);
		} else {
			parent.removeChild(item);
		}
	}

	/**
	 * Handles replacement of a stream's field definition: hide fields under the old path are
	 * cleared per layer as one undoable edit, then the field item is rebuilt.
	 */
	private void fieldInstanceChanged(FieldDefinitionEvent e, MapperTableModel model, MappingWrapper target) {
		boolean isInput = model.isInputModel();
		UndoManager um = _flow.getContext().getUndoManager();
		StructureChangeCommand undo = null;
		StreamDefinition sd = (StreamDefinition) e.getSource();
		FieldDefinition oldDef = e.getFieldDefinition();
		FieldDefinition newDef = e.getNewFieldDefinition();

		// The target's parent is the stream item, so its name selects the stream for type 1; on
		// the output side type 2 works on the root directly.
		revertHideFieldModel(target.getParentEx().getName(), target.getRootItem(), oldDef, _mappings, isInput ? 1 : 2);
		String fieldPath = getComponentFieldPath(target.getParentEx().getName(), target.getRootItem(), oldDef, _mappings, isInput ? 1 : 2);

		CompoundEdit cEdit = new CompoundEdit();
		int layerCount = _mappings.getLayerCount();
		for (int i = 0; i < layerCount; i++) {
			String layerName = _mappings.getLayer(i).getName();
			List<String> nowList = isInput ? _mappings.getAllInputHideFields(layerName)
					: _mappings.getAllOutputHideFields(layerName);
			if (nowList != null) {
				List<String> newList = new ArrayList<String>();
				if (fieldPath != null) {
					for (String field : nowList) {
						if (field.indexOf(fieldPath) == -1) {
							newList.add(field);
						}
					}
				}
				UndoableEdit edit = new HideFieldCommand(_mappings, nowList, newList,
						isInput ? MapperContainer.FieldPosition.INPUT : MapperContainer.FieldPosition.OUTPUT, layerName);
				cEdit.addEdit(edit);
			}
		}
		cEdit.end();
		if (isInput) {
			_mappings.clearInputHideFieldsByPath(fieldPath);
		} else {
			_mappings.clearOutputHideFieldsByPath(fieldPath);
		}
		if (!um.inProcess()) {
			CompoundEdit wEdit = new CompoundEdit();
			wEdit.addEdit(cEdit);
			um.undoableEditHappened(new UndoableEditWithEvent(this, wEdit));
		}

		MappingWrapper newItem = createStreamField(sd, isInput);
		String newType = newDef == null ? null : newDef.getType() == "FixedLength" ? "Record" : newDef.getType();
		String oldType = oldDef == null ? null : oldDef.getType() == "FixedLength" ? "Record" : oldDef.getType();
		MappingWrapper unknown = null;
		boolean bMerged = false;
		// A mapped old item is merged when the new type is known and, if the new type is Single,
		// the old one was Single too; otherwise the whole stream item is cloned as an Unknown
		// stream without removable children.
		if (isMapped(target)) {
			bMerged = newType != null;
			if (newType != null && newType.equals("Single")) {
				bMerged = oldType != null && oldType.equals("Single");
			}
			boolean bOK = false;
			if (bMerged) {
				bOK = FlowMapperUtil.mergeField(target, newItem, true, false, true);
			} else {
				unknown = target.getParentEx().cloneEx();
				unknown.setName("Unknown");
				unknown.setSerializeId(generateSerializeId(target.getRootItem(), ID_UNKNOWN_STREAM));
				unknown.setUnknown(true);
				for (int i = unknown.getChildCount() - 1; i >= 0; i--) { // Reset icon
					MappingWrapper child = unknown.getChildEx(i);
					if (child.isRemovableUnknown()) {
						unknown.removeChild(child);
					} else {
						child.setIcon(ICON_FIELD);
					}
				}
			}
			// bOK stays false on the unknown path, so that path also posts a warning.
			if (!bOK) {
				postWarningMessage();
			}
		}

		MappingWrapper topItem = target.getRootItem();
		MappingWrapper newTopItem = topItem.cloneEx(target, newItem);
		// An old item without links may still recover links from an unknown stream field left
		// earlier.
		if (!bMerged && unknown == null) {
			MappingWrapper mergeTarget = searchStreamMergeTarget(newTopItem, newItem);
			if (mergeTarget != null) {
				boolean bOK = FlowMapperUtil.mergeField(mergeTarget, newItem, true, true, true);
				if (!bOK) {
					postWarningMessage();
				}
				removeUnknown(mergeTarget);
			}
		}
		// The unknown clone gets a numbered UN:SF id computed against the new root, replacing the
		// UN:SD id set above, and is appended there.
		if (unknown != null) {
			unknown.setSerializeId(generateSerializeId(newTopItem, ID_UNKNOWN_STREAM_FIELD));
			newTopItem.addChild(unknown);
		}

		List list = model.getTopLevelItemList();
		int setPosition = list.indexOf(topItem);
		// When the old root is no longer in the model's list, the rebuilt root is discarded.
		if (setPosition != -1) {
			list.set(list.indexOf(topItem), newTopItem);
			model.replaceList(list);
			if (undo != null) {
				undo.replaceInfo(model.getStructureChangeUndoInfo());
			}
		}
	}

	/**
	 * A rename inside the mapper variables repaints both tables because they appear on both sides;
	 * other holders repaint the side that contains them.
	 */
	public void itemNameChanged(MappingHolderEvent e) {
		MappingHolder mh = e.getMappingHolder();
		if (mh == _component.getAdditionalProperty(MAPPER_VARIABLES_NAME)) {
			_mappings.getInputModel().fireTableChanged(false);
			_mappings.getOutputModel().fireTableChanged(false);
		} else {
			MapperTableModel model = getRelatedModel(mh);
			model.fireTableChanged(false);
		}
	}

	public void structureChanged(MappingHolderEvent e) {
		MappingHolder mh = e.getMappingHolder();
		boolean bWarn = false;
		// Mapper variables are rebuilt in both models, and one warning is posted when either side
		// created unknown items.
		if (mh == _component.getAdditionalProperty(MAPPER_VARIABLES_NAME)) {
			bWarn = structureChanged(mh, _mappings.getInputModel(),
					_mappings.getInputModel().getTopLevelItemEx(ID_MAPPER_VARIABLES), true);
			bWarn |= structureChanged(mh, _mappings.getOutputModel(),
					_mappings.getOutputModel().getTopLevelItemEx(ID_MAPPER_VARIABLES), true);
		} else {
			MapperTableModel model = getRelatedModel(mh);
			MappingWrapper oldItem = getRelatedItem(mh, model.isInputModel());
			bWarn = structureChanged(mh, model, oldItem, false);
		}
		if (bWarn) {
			postWarningMessage();
		}
	}

	/**
	 * Rebuild the wrapper of a mapping holder, keeping links where possible
	 *
	 * @return true,if unknown items were created,otherwise false.
	 */
	private boolean structureChanged(MappingHolder mh, MapperTableModel model, MappingWrapper oldItem, boolean bMV) {
		// Returns true when any old link found no free match and was kept as an unknown clone.
		boolean ret = false;
		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		MappingWrapper newItem = null;
		if (bMV) {
			newItem = createMapperVariables((CategoryProperty) mh, model.isInputModel());
		} else {
			newItem = new MappingWrapper(oldItem.getName(), mh);
			newItem.setSerializeId(mh.getName());
			FlowMapperUtil.buildMappingHolder(newItem, mh, model.isInputModel());
		}

		Iterator it = new ExpandItemIterator(oldItem);
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof MappingItemWrapper)) {
				continue;
			}
			MappingItemWrapper oldChild = (MappingItemWrapper) o;
			if (!oldChild.isLinked()) {
				continue;
			}
			// Old links are matched by serialize name relative to the old item; a match must be an
			// item with no connector yet.
			MappingWrapper newChild = FlowMapperUtil.searchItem(newItem, oldChild.getSerializeName(oldItem));
			if (newChild instanceof MappingItemWrapper && ((MappingItemWrapper) newChild).getConnector() == null) {
				((MappingItemWrapper) newChild).setConnector(oldChild.getConnector());
				continue;
			}
			MappingWrapper unknown = oldChild.cloneEx();
			unknown.setUnknown(true);
			// The unknown clone goes at the index the old item had within its own parent, keeping
			// it near its former place.
			newItem.insertChild(unknown, oldChild.getParentEx().indexOfChild(oldChild));
			ret = true;
		}

		MappingWrapper oldRoot = oldItem.getRootItem();
		MappingWrapper newRoot = oldRoot == oldItem ? newItem : oldRoot.cloneEx(oldItem, newItem);
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(oldRoot), newRoot);
		model.replaceList(list);
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
		return ret;
	}

	/**
	 * The output model is chosen only when this component's output is not pass-through and its
	 * definition is this one; other definitions belong to the input side.
	 */
	private MapperTableModel getRelatedModel(StreamDefinition sd) {
		ComponentOutputConnector con = (ComponentOutputConnector) _component.getDefaultOutputConnector();
		if (!con.isStreamPassThrough() && con.getStreamDefinition() == sd) {
			return _mappings.getOutputModel();
		}
		return _mappings.getInputModel();
	}

	/**
	 * Only the instance held in _outputStreamVariables maps to the output model.
	 */
	private MapperTableModel getRelatedModel(StreamVariables sv) {
		return _outputStreamVariables == sv ? _mappings.getOutputModel() : _mappings.getInputModel();
	}

	/**
	 * Input model when the holder sits under a component item there, otherwise output model.
	 */
	private MapperTableModel getRelatedModel(MappingHolder mh) {
		MappingWrapper item = getRelatedItem(mh, true);
		return item != null ? _mappings.getInputModel() : _mappings.getOutputModel();
	}

	/**
	 * Looks in the input model first, then in the output model.
	 */
	private MappingWrapper getRelatedItem(Component c) {
		MappingWrapper ret = getRelatedItem(c, true);
		if (ret == null) {
			ret = getRelatedItem(c, false);
		}
		return ret;
	}

	private MappingWrapper getRelatedItem(Component c, boolean bInput) {
		if (c == null) {
			return null;
		}
		MapperTableModel model = bInput ? _mappings.getInputModel() : _mappings.getOutputModel();
		MappingWrapper top = model.getTopLevelItemEx(ID_COMPONENT);
		for (int i = 0; i < top.getChildCount(); i++) {
			MappingWrapper child = top.getChildEx(i);
			// Unknown children are skipped, so leftovers of a removed component never match.
			if (!child.isUnknown() && child.getRelatedObject() == c) {
				return child;
			}
		}
		return null;
	}

	private MapperTableModel getRelatedModel(Component c) {
		MappingWrapper item = getRelatedItem(c, true);
		return item != null ? _mappings.getInputModel() : _mappings.getOutputModel();
	}

	/**
	 * On the input side returns the stream item whose field child wraps sd, or null; on the output
	 * side returns the stream root itself.
	 */
	private MappingWrapper getRelatedItem(StreamDefinition sd) {
		if (sd == null) {
			return null;
		}
		MapperTableModel model = getRelatedModel(sd);
		if (model.isInputModel()) {
			MappingWrapper top = model.getTopLevelItemEx(ID_STREAM);
			for (int i = 0; i < top.getChildCount(); i++) {
				MappingWrapper child = top.getChildEx(i);
				if (!child.isUnknown()) {
					MappingWrapper child2 = child.getChildEx(ID_STREAM_FIELD);
					if (child2 != null && !child2.isUnknown() && child2.getRelatedObject() == sd) {
						return child;
					}
				}
			}
			return null;
		}
		return model.getTopLevelItemEx(ID_STREAM);
	}

	/**
	 * This component's default output maps to the output stream root; other connectors map to
	 * their input stream item, or null.
	 */
	private MappingWrapper getRelatedItem(ComponentOutputConnector con) {
		if (con == null) {
			return null;
		}
		if (con == _component.getDefaultOutputConnector()) {
			return _mappings.getOutputModel().getTopLevelItemEx(ID_STREAM);
		}
		MappingWrapper top = _mappings.getInputModel().getTopLevelItemEx(ID_STREAM);
		for (int i = 0; i < top.getChildCount(); i++) {
			MappingWrapper child = top.getChildEx(i);
			if (!child.isUnknown() && child.getRelatedObject() == con) {
				return child;
			}
		}
		return null;
	}

	/**
	 * On the output side returns the variables child of the stream root.
	 */
	private MappingWrapper getRelatedItem(StreamVariables sv) {
		if (sv == null) {
			return null;
		}
		MapperTableModel model = getRelatedModel(sv);
		if (model.isInputModel()) {
			MappingWrapper top = model.getTopLevelItemEx(ID_STREAM);
			for (int i = 0; i < top.getChildCount(); i++) {
				MappingWrapper child = top.getChildEx(i);
				MappingWrapper ret = child.getChildEx(ID_STREAM_VARIABLES);
				if (ret != null && !ret.isUnknown() && ret.getRelatedObject() == sv) {
					return ret;
				}
			}
			return null;
		}
		return model.getTopLevelItemEx(ID_STREAM).getChildEx(ID_STREAM_VARIABLES);
	}

    /**
     * Flow variables map to their root; any other definition is looked for among the external
     * variables children.
     */
    private MappingWrapper getRelatedItem(FieldDefinition fd, boolean bInput) {
        if(fd == null) {
            return null;
        }
        MapperTableModel model = bInput ? _mappings.getInputModel() :
            _mappings.getOutputModel();
        if(fd == _flow.getFlowVariables()) {
            return model.getTopLevelItemEx(ID_FLOW_VARIABLES);
        }
        return getRelatedItem(model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES), fd);
    }

    /**
     * Children with a null related object are skipped; every other child is cast to
     * ExternalVariables.
     */
    private MappingWrapper getRelatedItem(MappingWrapper target, FieldDefinition fd) {
        for(int i = 0;i < target.getChildCount();i++) {
            MappingWrapper child = target.getChildEx(i);
            ExternalVariables ev = (ExternalVariables)child.getRelatedObject();
            if(ev != null && ev.getVariables() == fd) {
                return child;
            }
        }
        return null;
    }

    private MappingWrapper getRelatedItem(ExternalVariables ev, boolean bInput) {
        MapperTableModel model = bInput ? _mappings.getInputModel() :
            _mappings.getOutputModel();
        MappingWrapper evRoot = model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
        if(evRoot == null) {
            return null;
        }
        return getRelatedItem(evRoot, ev.getVariables());
    }

    /**
     * Searches one level below each component item, where holder items are placed.
     */
    private MappingWrapper getRelatedItem(MappingHolder mh, boolean bInput) {
        if(mh == null) {
            return null;
        }
        MapperTableModel model = bInput ? _mappings.getInputModel() :
            _mappings.getOutputModel();
        MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
        for(int i = 0;i < cpRoot.getChildCount();i++) {
            MappingWrapper cw = cpRoot.getChildEx(i);
            for(int j = 0;j < cw.getChildCount();j++) {
                MappingWrapper child = cw.getChildEx(j);
                if(child.getRelatedObject() == mh) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when nothing is found, otherwise unknown field items (UN:SF ids) and the field
     * children of unknown streams (UN:SD ids with an SD:F child); prefix matching covers numbered
     * ids such as UN:SF2.
     */
    private List getUnknownStreamFields(MappingWrapper target) {
        List ret = null;
        int len = target.getChildCount();
        for(int i = 0;i < len;i++) {
            MappingWrapper child = target.getChildEx(i);
            String id = child.getSerializeId();
            if(id.startsWith("UN:SF")) {
                if(ret == null) {
                    ret = new ArrayList();
                }
                ret.add(child);
            }
            else if(id.startsWith("UN:SD") && child.getChildEx("SD:F") != null) {
                if(ret == null) {
                    ret = new ArrayList();
                }
                ret.add(child.getChildEx("SD:F"));
            }
        }
        return ret;
    }

    /**
     * Returns null when nothing is found, otherwise the variables children of unknown streams.
     */
    private List getUnknownStreamVariables(MappingWrapper target) {
        List ret = null;
        int len = target.getChildCount();
        for(int i = 0;i < len;i++) {
            MappingWrapper child = target.getChildEx(i);
            String id = child.getSerializeId();
            if(id.startsWith("UN:SD") && child.getChildEx("SD:V") != null) {
                if(ret == null) {
                    ret = new ArrayList();
                }
                ret.add(child.getChildEx("SD:V"));
            }
        }
        return ret;
    }

    private MappingWrapper getUnknownRecordNo(MappingWrapper sdRoot, ComponentOutputConnector con) {
        return getUnknownRecordItem(sdRoot, "SD:NO", con);
    }

    private MappingWrapper getUnknownRecordCount(MappingWrapper sdRoot, ComponentOutputConnector con) {
        return getUnknownRecordItem(sdRoot, "SD:COUNT", con);
    }

    /**
     * Scans unknown streams from last to first: with no connector the first hit wins, otherwise
     * the item of a stream bound to con, falling back to the last-positioned hit. Example: hits at
     * 1 and 3, neither bound to con, return the item at 3.
     */
    private MappingWrapper getUnknownRecordItem(MappingWrapper sdRoot, String id, ComponentOutputConnector con) {
        MappingWrapper reserve = null;
        int len = sdRoot.getChildCount();
        for(int i = len - 1;i >= 0;i--) {
            MappingWrapper child = sdRoot.getChildEx(i);
            if(child.getSerializeId().startsWith("UN:SD") && child.getChildEx(id) != null) {
                MappingWrapper item = child.getChildEx(id);
                if(con == null) {
                    return item;
                }
                if(child.getRelatedObject() == con) {
                    return item;
                }
                if(reserve == null) {
                    reserve = item;
                }
            }
        }
        return reserve;
    }

    /**
     * Picks the unknown field item a new stream field should absorb; no field definition or no
     * unknown fields give null.
     */
    private MappingWrapper searchStreamMergeTarget(MappingWrapper sdRoot, MappingWrapper newItem) {
        StreamDefinition sd = (StreamDefinition)newItem.getRelatedObject();
        FieldDefinition fd = sd.getFieldDefinition();
        if(fd == null) {
            return null;
        }
        List list = this.getUnknownStreamFields(sdRoot);
        if(list == null) {
            return null;
        }
        int len = list.size();
        MappingWrapper targetItem = null;
        int targetCount = 0;
        for(int i = len - 1; i >= 0; --i) {
            MappingWrapper item = (MappingWrapper)list.get(i);
            Object o = item.getRelatedObject();
            if(o != sd) {
                continue;
            }
            ++targetCount;
            targetItem = item;
        }
        // Exact matches wrap the same StreamDefinition; one is returned directly, several prefer
        // one under an item bound to the same connector, else targetItem, which holds the
        // lowest-indexed match because the loop runs downward.
        if(targetItem != null) {
            if(targetCount == 1) {
                return targetItem;
            }
            // Several candidates: prefer the one from the same connector
            MappingWrapper newParent = newItem.getParentEx();
            if(newParent != null && newParent.getRelatedObject() instanceof ComponentOutputConnector) {
                for(int i = len - 1;i >= 0;--i) {
                    MappingWrapper item = (MappingWrapper)list.get(i);
                    Object o = item.getRelatedObject();
                    if(o != sd) continue;
                    MappingWrapper itemParent = item.getParentEx();
                    if(itemParent == null) continue;
                    if(itemParent.getRelatedObject() != newParent.getRelatedObject()) continue;
                    return item;
                }
            }
            return targetItem;
        }
        // Without exact matches, the last item that checkMerge accepts is used.
        for(int i = len - 1;i >= 0;--i) {
            MappingWrapper item = (MappingWrapper)list.get(i);
            if(FlowMapperUtil.checkMerge(item, newItem, true, true)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Picks the unknown variables node sharing the most names with sv; ties keep the earlier node
     * and zero overlap gives null. Example: nodes sharing 1 and 3 names pick the second.
     */
    private MappingWrapper searchStreamVariablesMergeTarget(MappingWrapper sdRoot, MappingWrapper newItem) {
        StreamVariables sv = (StreamVariables)newItem.getRelatedObject();
        if(sv == null || sv.size() == 0) {
            return null;
        }
        List list = this.getUnknownStreamVariables(sdRoot);
        if(list == null) {
            return null;
        }
        MappingWrapper target = null;
        int targetCount = 0;
        for(int i = 0;i < list.size();i++) {
            MappingWrapper item = (MappingWrapper)list.get(i);
            int cnt = 0;
            for(int j = 0;j < sv.size();j++) {
                Field f = sv.getField(j);
                if(item.getChildEx(f.getName()) == null) continue;
                ++cnt;
            }
            if(cnt <= targetCount) continue;
            targetCount = cnt;
            target = item;
        }
        return target;
    }

    /**
     * Returns the undo command holding one model's structure before a change; callers store the
     * after state with replaceInfo. Without a context no undo is kept and null is returned.
     */
    protected StructureChangeCommand prepareCommand(boolean bInput) {
        if(!_mappings.hasContext()) {
            return null;
        }
        FlowMappingContext fmc = (FlowMappingContext)_mappings.getContext();
        fmc.checkStructure();
        UndoManager um = fmc.getUndoManager();
        UndoableEdit undo = um.lastEdit();
        DualStructureChangeCommand dscc = null;
        // A DualStructureChangeCommand that is the last edit is reused, so several structure
        // changes from one event share one undo entry, with one command per side.
        if(undo instanceof DualStructureChangeCommand) {
            dscc = (DualStructureChangeCommand)undo;
        } else {
            dscc = new DualStructureChangeCommand();
            um.undoableEditHappened(new UndoableEditEvent(this, dscc));
        }
        StructureChangeCommand scc =
                bInput ? dscc.getCommandForInput() : dscc.getCommandForOutput();
        if(scc != null) {
            return scc;
        }
        MapperTableModel model = bInput ? _mappings.getInputModel() :
            _mappings.getOutputModel();
        // A new per-side command captures the model's current structure info as the before state.
        scc = new StructureChangeCommand(model,
                model.getStructureChangeUndoInfo(), null);
        if(bInput) {
            dscc.setCommandForInput(scc);
        } else {
            dscc.setCommandForOutput(scc);
        }
        return scc;
    }

    private void postWarningMessage() {
        // During a bulk update the warning is deferred to endUpdate.
        if(__bBeginUpdate) {
            addWarning(this);
            return;
        }
        final Application app = Application.getInstance();
        String text =
                BuilderInfo.getInstance().getFormatString(2266, _component.getName());
        // Double-clicking the posted message opens this component's mapper.
        Message msg =
                new Message(text, 2) {

                    public void doubleClick(MouseEvent e) {
                        // Just open mapper
                        app.setCurrentContext(_mappings.getContext());
                    }
                };
        app.postMessage(msg);
    }

    /**
     * True when the item is a linked leaf or any item below it is linked; a null item prints a
     * stack trace and counts as unmapped.
     */
    private static boolean isMapped(MappingWrapper item) {
        if(item == null) {
            Thread.dumpStack();
            return false;
        }
        if(item.getChildCount() == 0) {
            if(item instanceof MappingItemWrapper) {
                return ((MappingItemWrapper)item).isLinked();
            }
            return false;
        }
        Iterator it = new ExpandItemIterator(item);
        while(it.hasNext()) {
            Object o = it.next();
            if(!(o instanceof MappingItemWrapper)) continue;
            MappingItemWrapper target = (MappingItemWrapper)o;
            if(!target.isLinked()) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first unknown child, or the child count when there is none, so new
     * items land before unknown ones. Example: known, known, unknown gives 2.
     */
    private int indexOfUnknownChild(MappingWrapper parent) {
        for(int i = 0;i < parent.getChildCount();i++) {
            if(!parent.getChildEx(i).isUnknown()) continue;
            return i;
        }
        return parent.getChildCount();
    }

    private boolean hasUnknown(MapperTableModel model) {
        int len = model.getTopLevelItemCount();
        for(int i = 0;i < len;i++) {
            MappingWrapper item = model.getTopLevelItem(i);
            if(!item.hasUnknown()) continue;
            return true;
        }
        return false;
    }

    private boolean hasUnknown() {
        if(this.hasUnknown(_mappings.getInputModel())) {
            return true;
        }
        if(this.hasUnknown(_mappings.getOutputModel())) {
            return true;
        }
        return false;
    }

    /**
     * Appends 1, 2 and so on to id until no child of parent has that serialize id. Example: with
     * UN:SD1 present, UN:SD yields UN:SD2.
     */
    private static String generateSerializeId(MappingWrapper parent, String id) {
        int n = 1;
        String str = id + Integer.toString(n++);
        while(parent.getChildEx(str) != null) {
            str = id + Integer.toString(n++);
        }
        return str;
    }

    /**
     * Rebinds stored wrappers to the pasted objects and turns link handling off. Input streams are
     * matched to pasted connectors by name; unmatched streams become unknown when mapped and are
     * dropped otherwise.
     */
    public void preparePaste(Selection sel, Flow flow) {
        if(_mappings == null) {
            return;
        }
        _bPasteFlag = true;
        MappingWrapper sdRoot = _mappings.getInputModel().getTopLevelItemEx(ID_STREAM);
        // Runs backwards because children are removed and re-appended at the end, so the
        // reappended item is not visited again.
        for(int i = sdRoot.getChildCount() - 1;i >= 0;i--) {
            MappingWrapper sdw = sdRoot.getChildEx(i);
            if(sdw.isUnknown()) continue;
            ComponentOutputConnector con = (ComponentOutputConnector)this.searchConnectorByName(sel, sdw.getName(), false);
            StreamDefinition sd = null;
            if(con != null) {
                // A pass-through connector without its own definition takes the one found by
                // following links inside the selection.
                if((sd = con.getStreamDefinition()) == null) {
                    sd = this.searchStreamByLink(con, sel);
                }
            }
            if(con != null && sd != null) {
                this.preparePasteForStream(sdw, con, sd, sel);
                continue;
            }
            sdRoot.removeChild(sdw);
            if(!this.isMapped(sdw)) continue;
            sdw.setName("Unknown");
            sdw.setSerializeId(FlowMapperController.generateSerializeId(sdRoot, ID_UNKNOWN_STREAM));
            sdw.setUnknown(true);
            for(int j = sdw.getChildCount() - 1;j >= 0;j--) {
                MappingWrapper child = sdw.getChildEx(j);
                if(!child.isRemovableUnknown()) continue;
                sdw.removeChild(child);
            }
            sdRoot.addChild(sdw);
        }
        // The output stream root is rebound to this component's own default output connector.
        ComponentOutputConnector ocon = (ComponentOutputConnector)_component.getDefaultOutputConnector();
        sdRoot = _mappings.getOutputModel().getTopLevelItemEx(ID_STREAM);
        this.preparePasteForStream(sdRoot, ocon, ocon.getStreamDefinition(), null);
        this.preparePasteForComponent(_mappings.getInputModel(), sel);
        this.preparePasteForComponent(_mappings.getOutputModel(), sel);
    }

    /**
     * Re-enables link handling and rebinds variables for both models, then refreshes listeners on
     * upstream connectors.
     */
    public void endPaste(Selection sel, Flow flow) {
        if(_mappings == null) {
            return;
        }
        _bPasteFlag = false;
        this.preparePasteForVariables(_mappings.getInputModel(), flow);
        this.preparePasteForVariables(_mappings.getOutputModel(), flow);
        this.preparePasteForLink(_component);
    }

    /**
     * Finds the pasted connector whose presentation name equals name, checking only components
     * whose name is a prefix of it, and accepts it only when the selection links it to this
     * component, directly or through unmappable components.
     */
    private Connector searchConnectorByName(Selection sel, String name, boolean bInput) {
        Component c;
        Connector ret = null;
        for(int i = 0;i < sel.getObjectCount();i++) {
            c = (Component)sel.getObject(i);
            if(!name.startsWith(c.getName())) continue;
            Iterator it = bInput ? c.getInputConnectors() : c.getOutputConnectors();
            while(it.hasNext()) {
                Connector con = (Connector)it.next();
                if(con.getPresentationName().equals(name)) {
                    ret = con;
                    break;
                }
            }
        }
        if(ret == null) {
            return null;
        }
        Connector con1 = bInput ? _component.getDefaultOutputConnector() :
                ret;
        Connector con2 = bInput ? ret : _component.getDefaultInputConnector();
        ArrayList checkedList = new ArrayList();
        if(isLinkExists(sel, con1, con2, checkedList)) {
            return ret;
        }
        return null;
    }

    /**
     * Searches the selection's links for a path from con1 to con2, stepping through unmappable
     * components at either end; checkedList records expanded pairs, and meeting a recorded pair
     * returns true.
     */
    private static boolean isLinkExists(Selection sel, Connector con1, Connector con2, List checkedList) {
        for(int i = 0;i < sel.getLinkCount();i++) {
            Link link = sel.getLink(i);
            if(link.getStartConnector() == con1) {
                if(link.getEndConnector() == con2) {
                    return true;
                }
                if(!(link.getEndConnector().getOwnerObject() instanceof UnmappableComponent)) continue;
                UnmappableComponent uc = (UnmappableComponent)link.getEndConnector().getOwnerObject();
                if(isChecked(checkedList, uc.getDefaultOutputConnector(), con2)) {
                    return true;
                }
                checkedList.add(new Pair(con1, con2));
                if(!isLinkExists(sel, uc.getDefaultOutputConnector(), con2, checkedList)) continue;
                return true;
            }
            if(link.getEndConnector() != con2 || !(link.getStartConnector().getOwnerObject() instanceof UnmappableComponent)) continue;
            UnmappableComponent uc = (UnmappableComponent)link.getStartConnector().getOwnerObject();
            if(isChecked(checkedList, con1, uc.getDefaultInputConnector())) {
                return true;
            }
            checkedList.add(new Pair(con1, con2));
            if(!isLinkExists(sel, con1, uc.getDefaultInputConnector(), checkedList)) continue;
            return true;
        }
        return false;
    }

    /**
     * Finds a pasted component by exact name and keeps it only when the selection links it with
     * this component in the direction bInput gives.
     */
    private Component searchComponentByName(Selection sel, String name, boolean bInput) {
        Component ret = null;
        for(int i = 0;i < sel.getObjectCount();i++) {
            Component c = (Component)sel.getObject(i);
            if(!name.equals(c.getName())) continue;
            ret = c;
            break;
        }
        if(ret == null) {
            return null;
        }
        Component c1 = bInput ? ret : _component;
        Component c2 = bInput ? _component : ret;
        ArrayList checkedList = new ArrayList();
        if(isLinkExists(sel, c1, c2, checkedList)) {
            return ret;
        }
        return null;
    }

    /**
     * Same search as the connector version, done on owner components.
     */
    private static boolean isLinkExists(Selection sel, Component c1, Component c2, List checkedList) {
        for(int i = 0;i < sel.getLinkCount();i++) {
            Component sc;
            Link link = sel.getLink(i);
            Component ec = (Component)link.getEndConnector().getOwnerObject();
            if((sc = (Component)link.getStartConnector().getOwnerObject()) == c1) {
                if(ec == c2) {
                    return true;
                }
                if(!(ec instanceof UnmappableComponent)) continue;
                if(isChecked(checkedList, ec, c2)) {
                    return true;
                }
                checkedList.add(new Pair(c1, c2));
                if(!isLinkExists(sel, ec, c2, checkedList)) continue;
                return true;
            }
            if(ec != c2 || !(sc instanceof UnmappableComponent)) continue;
            if(isChecked(checkedList, c1, ec)) {
                return true;
            }
            checkedList.add(new Pair(c1, c2));
            if(!isLinkExists(sel, c1, ec, checkedList)) continue;
            return true;
        }
        return false;
    }

    /**
     * Compares pair members by identity.
     */
    private static boolean isChecked(List list, Object o1, Object o2) {
        for(int i = 0;i < list.size();i++) {
            Pair p = (Pair)list.get(i);
            if(p.first != o1 || p.second != o2) continue;
            return true;
        }
        return false;
    }

    /**
     * Rebinds one stream item to its connector, field definition and freshly gathered stream
     * variables, plus the shared record number and count items; sel is not read here.
     */
    private void preparePasteForStream(MappingWrapper sdw, ComponentOutputConnector con, StreamDefinition sd, Selection sel) {
        sdw.setRelatedObject(con);
        if(sd != null) {
            sd.addFieldDefinitionListener(this);
            FieldDefinition fd = sd.getFieldDefinition();
            MappingWrapper sdf = sdw.getChildEx(ID_STREAM_FIELD);
            // An empty or missing field definition is not bound, only the stream definition is set
            // on the field item.
            if(fd != null && fd.size() > 0) {
                FlowMapperUtil.bindMappingHolder(sdf, fd);
            }
            sdf.setRelatedObject(sd);
            MappingWrapper svw = sdw.getChildEx(ID_STREAM_VARIABLES);
            if(svw != null) {
                StreamVariables sv = new StreamVariables();
                con.mergeStreamVariables(sv);
                sv.setup();
                sv.addFieldDefinitionListener(this);
                FlowMapperUtil.bindMappingHolder(svw, sv);
            }
        }
        MappingWrapper recNo = sdw.getChildEx(ID_RECORD_NO);
        if(recNo != null) {
            recNo.setRelatedObject(ITEM_RECORD_NO);
        }
        MappingWrapper recCnt = sdw.getChildEx(ID_RECORD_COUNT);
        if(recCnt != null) {
            recCnt.setRelatedObject(ITEM_RECORD_COUNT);
        }
    }

    /**
     * Follows a pass-through connector's input links inside the selection until a connector with
     * its own definition is found; null when none is.
     */
    private StreamDefinition searchStreamByLink(ComponentOutputConnector con, Selection sel) {
        ComponentOutputConnector con2;
        if(!con.isStreamPassThrough()) {
            return null;
        }
        ComponentInputConnector icon = con.getPassThroughConnector();
        if(icon == null) {
            return null;
        }
        for(int i = 0;i < sel.getLinkCount();i++) {
            Link link = sel.getLink(i);
            if(link.getEndConnector() != icon) continue;
            con2 = (ComponentOutputConnector)link.getStartConnector();
            if(con2.getStreamDefinition() != null) {
                return con2.getStreamDefinition();
            }
            if(!con2.isStreamPassThrough()) continue;
            StreamDefinition sd = this.searchStreamByLink(con2, sel);
            if(sd == null) continue;
            return sd;
        }
        return null;
    }

    /**
     * Components found in the selection are rebound with their holders and fixed items; unmatched
     * items are removed and their mapped children moved under the shared Unknown node.
     */
    private void preparePasteForComponent(MapperTableModel model, Selection sel) {
        MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
        for(int i = cpRoot.getChildCount() - 1;i >= 0;i--) {
            Component c;
            MappingWrapper cpw = cpRoot.getChildEx(i);
            if((c = this.searchComponentByName(sel, cpw.getName(), model.isInputModel())) != null) {
                cpw.setRelatedObject(c);
                c.removePropertyEditableListener(this);
                c.addPropertyEditableListener(this);
                FlowMapperUtil.bindMappingHolder(cpw, c);
                Iterator it = c.getAdditionalProperties();
                while(it.hasNext()) {
                    Object o = it.next();
                    if(!(o instanceof MappingHolderEx)) continue;
                    MappingHolderEx mh = (MappingHolderEx)o;
                    MappingWrapper mhw = cpw.getChildEx(mh.getName());
                    if(mhw == null) continue;
                    mh.removeMappingHolderListener(this);
                    mh.addMappingHolderListener(this);
                    FlowMapperUtil.bindMappingHolder(mhw, mh);
                }
                MappingWrapper execCnt = cpw.getChildEx(ITEM_EXECUTE_COUNT.getId());
                if(execCnt != null) {
                    execCnt.setRelatedObject(ITEM_EXECUTE_COUNT);
                }
                MappingWrapper exStr = cpw.getChildEx(ITEM_EXCEPTION_STRING.getId());
                if(exStr != null) {
                    exStr.setRelatedObject(ITEM_EXCEPTION_STRING);
                }
                continue;
            }
            // unmapping process
            cpRoot.removeChild(cpw);
            if(!this.isMapped(cpw)) continue;
            MappingWrapper unknown = cpRoot.getChildEx(ID_UNKNOWN_COMPONENT);
            if(unknown == null) {
                unknown = new MappingWrapper("Unknown");
                unknown.setSerializeId(ID_UNKNOWN_COMPONENT);
                unknown.setUnknown(true);
                cpRoot.addChild(unknown);
            }
            for(int j = 0;j < cpw.getChildCount();j++) {
                MappingWrapper child = cpw.getChildEx(j);
                if(!this.isMapped(child)) continue;
                MappingWrapper child2 = child.cloneEx();
                unknown.addChild(child2);
                FlowMapperUtil.cleanRemovableUnknown(child2);
            }
        }
    }

    /**
     * Rebinds mapper, flow, external and system variables of one model to the objects of the
     * target flow.
     */
    private void preparePasteForVariables(MapperTableModel model, Flow flow) {
        Object mvProp = _component.getAdditionalProperty(MAPPER_VARIABLES_NAME);
        CategoryProperty mv = mvProp instanceof CategoryProperty ? (CategoryProperty)mvProp : null;
        if(mv != null) {
            mv.removeMappingHolderListener(this);
            mv.addMappingHolderListener(this);
            MappingWrapper mvw = model.getTopLevelItemEx(ID_MAPPER_VARIABLES);
            FlowMapperUtil.bindMappingHolder(mvw, mv);
        }
        MappingWrapper fvw = model.getTopLevelItemEx(ID_FLOW_VARIABLES);
        VariableDefinition fv = flow.getFlowVariables();
        fv.removeFieldDefinitionListener(this);
        fv.addFieldDefinitionListener(this);
        fvw.setRelatedObject(fv);
        // Flow variable children are matched by name; unmatched ones become unknown, and removable
        // unknowns are then cleaned away.
        for(int i = 0;i < fvw.getChildCount();i++) {
            MappingWrapper child = fvw.getChildEx(i);
            Field f = fv.getField(child.getName());
            if(f != null) {
                child.setRelatedObject(f);
                continue;
            }
            child.setUnknown(true);
        }
        FlowMapperUtil.cleanRemovableUnknown(fvw);
        this.preparePasteForExternalVariables(model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES), flow.getExternalVariables(), model.isInputModel());
        MappingWrapper svw = model.getTopLevelItemEx(ID_SYSTEM_VARIABLES);
        // With no system variables every child turns unknown; otherwise a merged new root replaces
        // the old one and is added at the end of the top-level list.
        if(svw != null) {
            NameDef[] defs = flow.getSystemVariables();
            if(defs == null) {
                for(int i = 0;i < svw.getChildCount();i++) {
                    MappingWrapper child = svw.getChildEx(i);
                    child.setUnknown(true);
                }
            } else {
                MappingWrapper newRoot = this.createSystemVariables(defs);
                FlowMapperUtil.mergeField(svw, newRoot, false, true, true);
                model.remove(svw);
                model.add(newRoot);
            }
        }
    }

    /**
     * Builds a new item per external variables set of the flow, merged with the old child of the
     * same name; old children without a counterpart stay, as unknown, only when mapped.
     */
    private void preparePasteForExternalVariables(MappingWrapper evRoot, List list, boolean bInput) {
        // List could be null.
        if(list != null) {
            HashMap map = new HashMap();
            for(int i = 0;i < list.size();i++) {
                ExternalVariables ev = (ExternalVariables)list.get(i);
                MappingWrapper newItem = this.createExternalVariables(ev, bInput);
                MappingWrapper oldItem = evRoot.getChildEx(ev.getName());
                if(oldItem != null) {
                    FlowMapperUtil.mergeField(oldItem, newItem, false, true, true);
                }
                // list entries are replaced by their new items and leftovers appended, so the
                // final loop rebuilds the root in flow order followed by leftovers.
                list.set(i, newItem);
                map.put(ev.getName(), newItem);
            }
            for(int i = evRoot.getChildCount() - 1;i >= 0;i--) {
                MappingWrapper oldItem = evRoot.getChildEx(i);
                evRoot.removeChild(oldItem);
                if(map.get(oldItem.getName()) == null && this.isMapped(oldItem)) {
                    oldItem.setUnknown(true);
                    list.add(oldItem);
                }
            }
            for(int i = 0;i < list.size();i++) {
                evRoot.addChild((MappingWrapper)list.get(i));
            }
        } else {
            // Without external variables, mapped children stay as unknown and the others are
            // removed.
            for(int i = evRoot.getChildCount() - 1;i >= 0;i--) {
                MappingWrapper item = evRoot.getChildEx(i);
                if(this.isMapped(item)) {
                    item.setUnknown(true);
                    continue;
                }
                evRoot.removeChild(item);
            }
        }
    }

    /**
     * Re-registers on each upstream output connector, recursing through unmappable components'
     * default inputs.
     */
    private void preparePasteForLink(Component c) {
        Component c2;
        ComponentInputConnector icon = (ComponentInputConnector)c.getDefaultInputConnector();
        for(int i = 0;i < icon.getLinkCount();i++) {
            Link link = icon.getLink(i);
            ComponentOutputConnector con = (ComponentOutputConnector)link.getStartConnector();
            if((c2 = (Component)con.getOwnerObject()) instanceof UnmappableComponent) {
                this.preparePasteForLink(c2);
                continue;
            }
            con.removeComponentOutputConnectorListener(this);
            con.addComponentOutputConnectorListener(this);
        }
    }

    /**
     * Resolves a serialized mapping name on one side: the exact path first, then, for stream and
     * component paths, the same remainder under any stream or component; variables paths give null
     * unless exact.
     */
    public MappingItemWrapper resolveMapping(String serializeName, boolean bInput) {
        MappingItemWrapper mappingItemWrapper;
        MapperTableModel model = bInput ? this._mappings.getInputModel() : this._mappings.getOutputModel();
        MappingWrapper ret = FlowMapperUtil.searchItem(model, serializeName);
        if(ret != null && ret instanceof MappingItemWrapper) {
            mappingItemWrapper = (MappingItemWrapper)ret;
            return mappingItemWrapper;
        }
        // A name with no tokens resolves to null.
        StringTokenizer st = new StringTokenizer(serializeName, "/");
        if(st.countTokens() == 0) {
            mappingItemWrapper = null;
            return mappingItemWrapper;
        }
        String[] tokens = new String[st.countTokens()];
        int idx = 0;
        while(st.hasMoreTokens()) {
            tokens[idx++] = st.nextToken();
        }
        String strRoot = tokens[0];
        if(strRoot.equals(ID_STREAM)) { // Search stream data field
            if (bInput) { // Only input streams are searched
	            StringBuffer buf = new StringBuffer();
	            // Tokens from index 2 are the path below the stream item; the stream's own name is
	            // dropped so a link can bind to another stream with the same layout. Example:
	            // "SD/A/x/y" searches each stream for "x/y".
	            for(int i = 2;i < tokens.length;i++) {
	                if(i != 2) {
	                    buf.append('/');
	                }
	                buf.append(tokens[i]);
	            }
	            String name = buf.toString();
	            MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
	            for(int i = 0;i < sdRoot.getChildCount();i++) {
	                MappingWrapper sdw = sdRoot.getChildEx(i);
	                ret = FlowMapperUtil.searchItem(sdw, name);
	                if(ret == null || !(ret instanceof MappingItemWrapper)) continue;
	                MappingItemWrapper mappingItemWrapper2 = (MappingItemWrapper)ret;
	                return mappingItemWrapper2;
	            }
            }
        } else if(strRoot.equals(ID_COMPONENT)) { // Search component
            // Component paths follow the same rule, so a link can bind to another component with
            // the same property path.
            StringBuffer buf = new StringBuffer();
            for(int i = 2;i < tokens.length;i++) {
                if(i != 2) {
                    buf.append('/');
                }
                buf.append(tokens[i]);
            }
            String name = buf.toString();
            MappingWrapper sdRoot = model.getTopLevelItemEx(ID_COMPONENT);
            for(int i = 0;i < sdRoot.getChildCount();i++) {
                MappingWrapper cpw = sdRoot.getChildEx(i);
                ret = FlowMapperUtil.searchItem(cpw, name);
                if(ret == null || !(ret instanceof MappingItemWrapper)) continue;
                MappingItemWrapper mappingItemWrapper3 = (MappingItemWrapper)ret;
                return mappingItemWrapper3;
            }
        } else if(strRoot.equals(ID_MAPPER_VARIABLES) ||
                strRoot.equals(ID_FLOW_VARIABLES) ||
                strRoot.equals(ID_EXTERNAL_VARIABLES)) {
        }
        return null;
    }

    /**
     * Get mapping for component's property from model.
     * @param c target component
     * @param propName property name
     * @return mapping source's name(input connector or other component's OutputConnector)
     */
    public String getComponentPropertyMapping(Component c, String propName) {
        // Returns the presentation name of the connector starting the first link that reaches the
        // component's property in the output model, or null when any step finds nothing.
        if(_mappings == null) {
            return null;
        }
        MappingWrapper cw = this.getRelatedItem(c, false);
        if(cw == null) {
            return null;
        }
        MappingWrapper ret = FlowMapperUtil.searchItem(cw, propName);
        if(ret == null) {
            return null;
        }
        if(!(ret instanceof MappingItemWrapper)) {
            return null;
        }
        MappingItemWrapper mi = (MappingItemWrapper)ret;
        Connector mcon = mi.getConnector();
        if(mcon == null || mcon.getLinkCount() == 0) {
            return null;
        }
        Connector con = mcon.getLink(0).getStartConnector();
        return con.getPresentationName();
    }

    /**
     * Orders wrappers by the position of their related object in a list; objects not listed sort
     * after all listed ones and tie with each other. Example: list B, A sorts items for A, C, B as
     * B, A, C.
     */
    private static class MIComparator
            implements Comparator {
        private List _list;

        public MIComparator(List list) {
            this._list = list;
        }

        public int compare(Object o1, Object o2) {
            o1 = ((MappingWrapper)o1).getRelatedObject();
            o2 = ((MappingWrapper)o2).getRelatedObject();
            int idx1 = this._list.indexOf(o1);
            int idx2 = this._list.indexOf(o2);
            if(idx1 == -1) {
                idx1 = Integer.MAX_VALUE;
            }
            if(idx2 == -1) {
                idx2 = Integer.MAX_VALUE;
            }
            return idx1 < idx2 ? -1 : (idx1 == idx2 ? 0 : 1);
        }
    }

}
