/*
 * Keeps two mapper table models for one component, an input side and an output side, in step with
 * the flow around that component. The controller registers itself on the flow, on connectors, on
 * stream and variable definitions and on property holders, and rebuilds the affected top-level
 * mapping trees when links, streams, variables or properties change. Each rebuild first gets a
 * StructureChangeCommand from prepareCommand and afterwards stores the new model state in it, so
 * the change can be undone. Items whose source has gone but which still carry links are kept as
 * unknown items, so the links can be restored later, and a warning is posted at once or deferred
 * between beginUpdate and endUpdate. Paste handling must run preparePaste and then endPaste;
 * _bPasteFlag suppresses link and external-variable events between the two calls.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.UnmappableComponent;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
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
import com.pelvonia.asteria.flowbuilder2.mapper.MultiFieldMapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.StructureChangeCommand;
import com.pelvonia.asteria.flowbuilder2.mapper.table.FieldTableUtil;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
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
import javax.swing.Icon;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * One controller serves one component. created stores it on the component under KEY, and most
 * handlers work on _mappings, the FlowMappings kept in the component attribute Mappings.KEY, and
 * return early while it is null.
 */
public class MultiFieldMapperController implements BaseObjectListener,
		BaseHolderListener, FieldDefinitionListener,
		PropertyEditableListener, ComponentOutputConnectorListener,
		MappingHolderListener, FlowListener, ConnectorListener,
		MapperTableFactory, MappingResolver, MappingIcons {
	/**
	 * Attribute key under which created stores this controller on its component; it is the fully
	 * qualified class name.
	 */
	public static final String KEY = MultiFieldMapperController.class.getName();

	/**
	 * Name of the component's additional property that holds mapper variables; itemNameChanged and
	 * structureChanged(MappingHolderEvent) compare the event's holder against it by identity.
	 */
	public static final String MAPPER_VARIABLES_NAME = "Variables";

	/**
	 * Serialize id of the stream top-level item in both models; getTopLevelItemEx(ID_STREAM) is
	 * how every stream root is found. resolveMapping compares the literal "SD" against the same
	 * value.
	 */
	public static final String ID_STREAM = "SD";

	/**
	 * Serialize id of the component top-level item; component items below it get PREFIX_COMPONENT
	 * plus the component name, for example "CP:" + "Sort" gives "CP:Sort".
	 */
	public static final String ID_COMPONENT = "CP";

	public static final String ID_MAPPER_VARIABLES = "MV";

	public static final String ID_FLOW_VARIABLES = "FV";

	public static final String ID_EXTERNAL_VARIABLES = "EV";

	public static final String ID_SYSTEM_VARIABLES = "YV";

	public static final String ID_UNKNOWN = "UN";

	/**
	 * Prefixes joined to names or codes: PREFIX_STREAM + "F" gives the field child id "SD:F", and
	 * PREFIX_STREAM plus a connector's presentation name gives a stream item id.
	 */
	public static final String PREFIX_STREAM = ID_STREAM + ":";

	public static final String PREFIX_COMPONENT = ID_COMPONENT + ":";

	public static final String ID_STREAM_FIELD = PREFIX_STREAM + "F";

	public static final String ID_STREAM_VARIABLES = PREFIX_STREAM + "V";

	public static final String ID_RECORD_NO = PREFIX_STREAM + "NO";

	public static final String ID_RECORD_COUNT = PREFIX_STREAM + "COUNT";

	/**
	 * Unknown ids are "UN:" followed by a code. ID_UNKNOWN_STREAM is "UN:SD", while the unknown
	 * stream field id is "UN:SF", which does not start with "UN:SD", so getUnknownStreamFields
	 * tests the two prefixes separately. generateSerializeId appends a number, giving ids such as
	 * "UN:SD1".
	 */
	public static final String ID_UNKNOWN_STREAM = ID_UNKNOWN + ":"
			+ ID_STREAM;

	public static final String ID_UNKNOWN_STREAM_FIELD = ID_UNKNOWN + ":"
			+ "SF";

	public static final String ID_UNKNOWN_STREAM_VARIABLES = ID_UNKNOWN + ":"
			+ "SV";

	public static final String ID_UNKNOWN_COMPONENT = ID_UNKNOWN + ":"
			+ ID_COMPONENT;

	/**
	 * Static state shared by every controller. While __bBeginUpdate is true, postWarningMessage
	 * queues the controller in __warnList instead of posting, and endUpdate later posts at most
	 * one message per queued controller.
	 */
	private static boolean __bBeginUpdate = false;

	private static List __warnList = null;

	/**
	 * A plain boolean, not a counter, so the first endUpdate after any number of beginUpdate calls
	 * ends the deferral.
	 */
	public static void beginUpdate() {
		__bBeginUpdate = true;
	}

	public static void endUpdate() {
		// The flag is cleared before the queued controllers are walked, so their
		// postWarningMessage calls post directly instead of queuing again.
		__bBeginUpdate = false;
		if (__warnList != null) {
			for (int i = 0; i < __warnList.size(); i++) {
				MultiFieldMapperController mc = (MultiFieldMapperController) __warnList
						.get(i);
				// Controllers removed from their flow since queuing, and those whose unknown items
				// have all gone, get no message.
				if (!mc.isRemoved() && mc.hasUnknown()) {
					mc.postWarningMessage();
				}
			}
		}
		// Resetting to null lets the next batch start with a fresh list created lazily by
		// addWarning.
		__warnList = null;
	}

	private static synchronized void addWarning(MultiFieldMapperController mc) {
		if (__warnList == null) {
			__warnList = new ArrayList();
		}
		// The indexOf check keeps each controller in the list once, so several warnings raised
		// during one batch lead to a single message.
		if (__warnList.indexOf(mc) == -1) {
			__warnList.add(mc);
		}
	}

	/**
	 * Shared items that createComponentData appends to every input-side component item;
	 * preparePasteForComponent rebinds pasted children found by these items' ids.
	 */
	public static final MappingItem ITEM_EXECUTE_COUNT = new MappingItemImpl(
			"ExecuteCount", 1, UI.MAPPING_EXEC_COUNT,
			ICON_PROPERTY);

	public static final MappingItem ITEM_EXCEPTION_STRING = new MappingItemImpl(
			"ExceptionString", 1,
			UI.MAPPING_EXCEPTION_STRING, ICON_PROPERTY);

	/**
	 * Set in added and cleared in removed; isRemoved reports a null value as removed.
	 */
	private Flow _flow;

	private Component _component;

	/**
	 * The component's FlowMappings, assigned in loaded, cloned or prepareMappings; added only sets
	 * the parent of the attribute's mappings and does not assign this field.
	 */
	private FlowMappings _mappings;

	/**
	 * Compared by identity in getRelatedModel(StreamVariables) to send events for these variables
	 * to the output model; everything else goes to the input model.
	 */
	private StreamVariables _outputStreamVariables = null;

	/**
	 * Created lazily by setupStreamPassThroughLine and then only shown or hidden.
	 */
	private StreamPassThroughLine _passThroughLine = null;

	/**
	 * True between preparePaste and endPaste; linkAdded, linkRemoved and externalVariablesAdded
	 * ignore events while it is set, because the paste methods rebind everything themselves.
	 */
	private boolean _bPasteFlag = false;

	/**
	 * Receives the component through the event, then makes this controller the table factory of
	 * the component's Mappings property and keeps the mappings' name equal to the component name.
	 */
	public void created(BaseObjectEvent e) {
		Component c = (Component) e.getBaseObject();
		_component = c;

		MappingProperty mp = (MappingProperty) PropertyUtil
				.getNakedProperty(c.getProperty("Mappings"));
		// The naked property is used so the factory is set on the underlying MappingProperty
		// itself; it then builds its models through createInputModel and createOutputModel.
		mp.setFactory(this);

		// Keep the name of the mappings in sync with the component name
		c.getNameProperty().addPropertyChangeListener(new PropertyChangeAdapter() {
			public void propertyChanged(PropertyChangeEvent changeEvent) {
				// Before the mappings exist there is nothing to rename; later renames reach
				// _mappings because the listener reads the field at event time.
				if (_mappings != null) {
					try {
						_mappings.getNameProperty().setValue(
								changeEvent.getNewValue());
					} catch (PropertyException e) {
						// eat
					}
				}
			}
		});
		
		_component.putAttribute(KEY, this);
	}

	/**
	 * Undoes the registrations made by added, loaded or prepareMappings. It does nothing when the
	 * mappings or the flow are unknown, since in that case those registrations were not made.
	 */
	public void destroyed(BaseObjectEvent e) {
		if (_mappings == null || _flow == null) {
			return;
		}
		_flow.removeBaseHolderListener(this);
		_flow.removeFlowListener(this);
		ComponentOutputConnector ocon = (ComponentOutputConnector) _component
				.getDefaultOutputConnector();
		ocon.removeComponentOutputConnectorListener(this);
		ocon.removeConnectorListener(this);
		_component.getInputConnectorSet().getDefaultConnector()
				.removeConnectorListener(this);
		removeExternalVariablesListeners(_flow.getExternalVariables());
	}

	/**
	 * A clone first goes through created, then adopts the FlowMappings found in its Mappings.KEY
	 * attribute, and its resolver and container factory are pointed at this controller so name
	 * resolution and container creation go through the clone's own controller.
	 */
	public void cloned(BaseObjectCloneEvent e) {
		created(e);
		_mappings = (FlowMappings) e.getBaseObject().getAttribute(
				Mappings.KEY);
		if (_mappings != null) {
			_mappings.setMappingResolver(this);
			_mappings
					.setMapperContainerFactory(new MultiFieldMapperContainerFactory());
		}
	}

	/**
	 * For each ExternalVariables object in the list this registers for changes of its variable
	 * fields and of its properties; a null list is ignored. Removing before adding keeps a
	 * repeated call from stacking a second registration.
	 */
	private void addExternalVariablesListeners(List list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			ExternalVariables ev = (ExternalVariables) list.get(i);
			ev.getVariables().removeFieldDefinitionListener(this);
			ev.getVariables().addFieldDefinitionListener(this);
			ev.removePropertyEditableListener(this);
			ev.addPropertyEditableListener(this);
		}
	}

	/**
	 * Counterpart of addExternalVariablesListeners; a null list is ignored.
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
		// dummy
	}

	/**
	 * When a link ends at this component and its start belongs to another one, the output stream's
	 * field definition is rebuilt from its current fields plus the upstream stream and imported.
	 * The returned edit is handed to the current undo manager so the import can be undone. Nothing
	 * happens during undo or redo, or when the flow has no context.
	 */
	public void linked(LinkEvent e) {
		if (_flow.hasContext() && !PluginUtil.inUndoProcess()) {
			Link link = e.getLink();
			// The start connector's owner's owner is compared with this component, so links that
			// leave this component are skipped.
			if (!link.getStartConnector().getOwner().getOwner().equals(
					_component)) {
				ComponentOutputConnector startConnector = (ComponentOutputConnector) link
						.getStartConnector();
				StreamDefinition startDefinition = startConnector
						.getStreamDefinition();
				StreamDefinition componentDefinition = ((ComponentOutputConnector) _component
						.getDefaultOutputConnector()).getStreamDefinition();

				FieldDefinition newFieldDefinition = StreamConvertUtil
						.toRecordFieldDefinition(componentDefinition
								.getFieldDefinition(), startDefinition);
				// importFieldDefinition returns null when it records nothing; in that case no edit
				// is posted.
				UndoableEdit uedit = componentDefinition
						.importFieldDefinition(componentDefinition
								.getStreamType(), newFieldDefinition);
				if (uedit != null) {
					UndoManager undoManager = UndoManager
							.getCurrentUndoManager();
					if (undoManager != null) {
						undoManager.undoableEditHappened(new UndoableEditEvent(
								this, uedit));
					}
				}
			}
		}
	}

	public void unlinked(LinkEvent e) {
		// dummy
	}

	/**
	 * Stores the flow and, only for a component that already has mappings, registers on the flow,
	 * flow variables, external variables and both default connectors. A component without mappings
	 * gets these registrations later, in prepareMappings.
	 */
	public void added(BaseObjectEvent e) {
		Flow flow = (Flow) e.getBaseHolder();
		_flow = flow;

		FlowMappings map = (FlowMappings) _component
				.getAttribute(Mappings.KEY);
		if (map != null) {
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			flow.getFlowVariables().removeFieldDefinitionListener(this);
			flow.getFlowVariables().addFieldDefinitionListener(this);
			addExternalVariablesListeners(flow.getExternalVariables());
			ComponentOutputConnector ocon = (ComponentOutputConnector) _component
					.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			// Remove then add on the input connector keeps a second call from registering twice.
			_component.getInputConnectorSet().getDefaultConnector()
					.removeConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector()
					.addConnectorListener(this);
			map.setParent(flow);
		}
	}

	/**
	 * Unlike destroyed, this always detaches from the flow and connectors. It nulls _flow, so
	 * isRemoved becomes true and a deferred warning for this controller is dropped, and it closes
	 * the open mapping editor frame when the application is the designer.
	 */
	public void removed(BaseObjectEvent e) {
		Flow flow = (Flow) e.getBaseHolder();
		flow.removeBaseHolderListener(this);
		flow.removeFlowListener(this);
		flow.getFlowVariables().removeFieldDefinitionListener(this);
		removeExternalVariablesListeners(flow.getExternalVariables());
		ComponentOutputConnector ocon = (ComponentOutputConnector) _component
				.getDefaultOutputConnector();
		ocon.removeComponentOutputConnectorListener(this);
		ocon.removeConnectorListener(this);
		_component.getInputConnectorSet().getDefaultConnector()
				.removeConnectorListener(this);

		_flow = null;

		if (_mappings != null && _mappings.hasContext()
				&& _mappings.getContext().hasFrameContent()) {
			Application app = Application.getInstance();
			if (app instanceof DesignerApp) {
				((DesignerApp) app).getFrameContentManager().close(
						_mappings.getContext().getFrameContent());
			}
		}
	}

	private boolean isRemoved() {
		return _flow == null;
	}

	/**
	 * Binds mappings read with the component: the resolver and container factory are set to this
	 * controller and listeners are registered. Without mappings only the upstream stream's field
	 * listener is set up, so fieldChanged can still keep the output fields in step with the
	 * upstream stream.
	 */
	public void loaded(BaseObjectEvent e) {
		Flow flow = (Flow) e.getBaseHolder();

		FlowMappings map = (FlowMappings) _component
				.getAttribute(Mappings.KEY);
		if (map != null) {
			_mappings = map;
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			map.setMappingResolver(this);
			ComponentOutputConnector ocon = (ComponentOutputConnector) _component
					.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector()
					.addConnectorListener(this);
			map
					.setMapperContainerFactory(new MultiFieldMapperContainerFactory());
			map.setParent(flow);
		} else {
			setInputConnectorFieldDefinitionListener(_component);
		}
	}

	/**
	 * Adds two popup actions: one that prepares the mappings on demand and opens them, and one
	 * that copies the stream field definition.
	 */
	public void menuPopup(BaseObjectMenuEvent e) {
		final Flow flow = (Flow) e.getBaseHolder();
		final Component component = (Component) e.getBaseObject();
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FlowMappings map = prepareMappings(flow, component);
				setCurrentContext(map);
			}
		};
		int mnemonic = KeyEvent.VK_M;
		// The label gets the mnemonic letter in brackets; (char) KeyEvent.VK_M is 'M', so the
		// label ends in "(M)".
		action.putValue(Action.NAME, UI.POPUPMENU_EDIT_MAPPINGS + "("
				+ ((char) mnemonic) + ")");
		action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		e.addAction(action);

		e.addAction(new CopyStreamFieldDefinitionAction(flow.getContext(),
				component));
	}

	/**
	 * Field selection of the table as last recorded; it serves as the previous selection of each
	 * TableSelectUndoableEdit and is replaced after every recorded change.
	 */
	private List<String> _nowList= null;

	private static final String ID_INPUT = "In";

	private static final String ID_OUTPUT = "Out";

	private static final int MAX_INPUT_COUNT = 1;

	private static final int MAX_OUTPUT_COUNT = 1;
	/**
	 * Makes the mapping context current and shows its field table.
	 */
	private void setCurrentContext(FlowMappings map) {
		// The container factory is set before the context and its frame content are fetched; the
		// cast below expects the frame content to be a MultiFieldMapperContainer.
		map.setMapperContainerFactory(new MultiFieldMapperContainerFactory());
		Context context = map.getContext();

		MultiFieldMapperContainer containerNext = (MultiFieldMapperContainer) context
				.getFrameContent();
		// The table model is rebuilt from the component each time the context is opened, and the
		// current selection becomes the baseline for undo.
		containerNext.setTableModel(FieldTableUtil.createTableModel(_component));
		_nowList = containerNext.getSelectedFields();

		// Turns each table change into one undoable step, except during undo or redo and while a
		// header is being edited.
		TableModelListener listener = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (PluginUtil.inUndoProcess()
						|| containerNext.isHeaderEditting()) {
					return;
				}
				List<String> newList = containerNext.getSelectedFields();
				// The component's "FieldName" category property receives the new selection, one
				// item per selected field name. For example, going from ["A"] to ["A", "B"]
				// assigns a property with two items whose "Name" values are "A" and "B".
				CategoryProperty cp = (CategoryProperty)_component.getAdditionalProperty("FieldName");
				// The property edit and the selection edit are wrapped together and ended before
				// posting, so one undo restores both the property and the previous table
				// selection.
				CompoundEdit ce=new CompoundEdit();
				UndoableEdit event = cp.assign(createNewFileNameProperty(newList));
				// assign may return null; the selection edit is still recorded in that case.
				if(event!= null){
					ce.addEdit(event);
				}
				UndoableEdit uiEvent = new TableSelectUndoableEdit(containerNext,newList,_nowList);
				ce.addEdit(uiEvent);
				ce.end();
				
				UndoManager undoManager = UndoManager
						.getCurrentUndoManager();
				if (undoManager != null) {
					undoManager.undoableEditHappened(new UndoableEditEvent(
							this, ce));
				}
				// The baseline moves forward only after the edit is posted, so the next change is
				// recorded against this selection.
				_nowList = newList;
			}
		};
			containerNext.setTableListener(listener);
			Application.getInstance().setCurrentContext(context);
	}
	/**
	 * Rebuilds the field table from the component without recording an undo step;
	 * inputComponentAdded calls it after a new input link.
	 */
	private void updateFieldTable(FlowMappings map){
		Context context = map.getContext();
		MultiFieldMapperContainer containerNext = (MultiFieldMapperContainer)context.getFrameContent();
		TableModel tableModel = FieldTableUtil.createTableModel(_component);
		containerNext.setTableModel(tableModel);		
	}
	/**
	 * Undo step that swaps the whole table model. fieldChanged records it with the model built
	 * before a stream change and the one built after.
	 */
	class TableStructureUndoableEdit extends AbstractUndoableEdit {
	    private MultiFieldMapperContainer _containerNext = null;
		private TableModel _newModel = null;
		private TableModel _oldModel = null;
		
		public TableStructureUndoableEdit(MultiFieldMapperContainer containerNext,TableModel newModel,TableModel oldModel){
			_containerNext = containerNext;
			_newModel = newModel;
			_oldModel = oldModel;
		}

		public void undo() throws CannotUndoException {
			// super.undo and super.redo run first so AbstractUndoableEdit throws
			// CannotUndoException or CannotRedoException when the step is not in the right state,
			// before the model is touched.
			super.undo();
			_containerNext.setTableModel(_oldModel);
		}
		public void redo() throws CannotRedoException {
			super.redo();
			_containerNext.setTableModel(_newModel);
		}
	}
	/**
	 * Undo step that restores a field selection; the lists are kept by reference.
	 */
	class TableSelectUndoableEdit extends AbstractUndoableEdit{
	    private MultiFieldMapperContainer _containerNext = null;

		private List<String> _fieldList = null;

		private List<String> _oldfieldList = null;

		public TableSelectUndoableEdit(MultiFieldMapperContainer containerNext,List<String> fieldList,List<String> oldFieldList){
			_containerNext = containerNext;
			_fieldList = fieldList;
			_oldfieldList = oldFieldList;
		}
		
		public void undo() throws CannotUndoException {
			super.undo();
			_containerNext.selectFields(_oldfieldList);
		}
		public void redo() throws CannotRedoException {
			super.redo();
			_containerNext.selectFields(_fieldList);
		}
	}

	/**
	 * Builds a detached "FieldName" category property with one item per name, in list order; an
	 * empty list gives a property with no items.
	 */
	private CategoryProperty createNewFileNameProperty(List<String> fieldNames){
		CategoryProperty newProperty = new CategoryProperty("FieldName");
		for(String fieldName:fieldNames){
			CategoryItem item = newProperty.createNewItem();
			item.setValue("Name", fieldName);
			newProperty.addItem(item);
		}
		return newProperty;
	}

	
	/**
	 * A double click does the same as the popup's edit action: it prepares the mappings and makes
	 * their context current.
	 */
	public void onDoubleClick(BaseObjectUndoableEvent e) {
		FlowMappings map = prepareMappings((Flow) e.getBaseHolder(),
				(Component) e.getBaseObject());
		setCurrentContext(map);
	}

	/**
	 * Creates the FlowMappings on first use, stores them on the component, builds both models and
	 * registers listeners; later calls reuse the stored mappings. In both cases it makes sure the
	 * input stream root has at least one stream item.
	 */
	public FlowMappings prepareMappings(Flow flow, Component c) {
		FlowMappings map = (FlowMappings) c
				.getAttribute(Mappings.KEY);
		if (map == null) {
			map = new FlowMappings(c.getName());
			map.setMappingResolver(this);

			c.putAttribute(Mappings.KEY, map);
			// CONTEXT_KEY records which attribute holds the context of this component.
			c.putAttribute(Component.CONTEXT_KEY,Mappings.KEY);

			map.setInputModel(createInputModel(flow, c));
			map.setOutputModel(createOutputModel(flow, c));

			// These registrations use _component rather than c, so c is expected to be this
			// controller's component.
			flow.addBaseHolderListener(this);
			flow.addFlowListener(this);
			ComponentOutputConnector ocon = (ComponentOutputConnector) _component
					.getDefaultOutputConnector();
			ocon.addComponentOutputConnectorListener(this);
			ocon.addConnectorListener(this);
			_component.getInputConnectorSet().getDefaultConnector()
					.addConnectorListener(this);

			map.setParent(flow);

			_mappings = map;
		}
		MappingWrapper mw = map.getInputModel().getTopLevelItemEx(ID_STREAM);
		// A root whose stream items were all removed gets one new item named after the current
		// upstream component; when there is none, getComponentName returns null and the item is
		// named UI.MAPPING_INPUT alone.
		if (mw == null || mw.getChildCount() == 0) {
			String componentName = getComponentName(c);
			mw.addChild(createNewStreamItem(componentName));
		}
		return map;
	}

	/**
	 * Reports, per layer, whether a variable matching the search text is referenced (linked on the
	 * input side) and/or set (linked on the output side) by these mappings.
	 */
	public void extendedSearch(SearchEvent e) {
		if (_mappings == null) {
			return;
		}
		String searchText = e.getString();
		int kind = e.getSearchKind();
		String id = null;
		// Search kinds 11, 12 and 13 select the flow, external and system variable trees; any
		// other kind ends the search.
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

		MapperConnector refCon = search(_mappings.getInputModel(), id,
				searchText);
		MapperConnector setCon = search(_mappings.getOutputModel(), id,
				searchText);

		if (refCon == null && setCon == null) {
			return;
		}

		// Maps layer name to label. A layer that both reads and sets the variable gets
		// LABEL_REFERENCE + '/' + LABEL_SET; a link without a layer counts as
		// Mappings.DEFAULT_LAYER.
		Map<String,String> map = new HashMap<String,String>();
		if (refCon != null) {
			for (int i = 0; i < refCon.getLinkCount(); i++) {
				Link link = refCon.getLink(i);
				String layerName = link.getLayer();
				if (layerName == null) {
					layerName = Mappings.DEFAULT_LAYER;
				}

				map.put(layerName, UI.LABEL_REFERENCE);
			}
		}

		if (setCon != null) {
			for (int i = 0; i < setCon.getLinkCount(); i++) {
				Link link = setCon.getLink(i);
				String layerName = link.getLayer();
				if (layerName == null) {
					layerName = Mappings.DEFAULT_LAYER;
				}

				String value = map.get(layerName);
				if (value == null) {
					value = UI.LABEL_SET;
				} else {
					value = value + '/' + UI.LABEL_SET;
				}
				map.put(layerName, value);
			}
		}

		// Results for the defined layers
		for (Iterator it = _mappings.layers(); it.hasNext();) {
			// Layers defined in the mappings are reported first, in their defined order, and
			// removed from the map, so the next loop reports only layers that have links but no
			// definition.
			Layer layer = (Layer) it.next();
			String value = map.remove(layer.getName());
			if (value != null) {
				SearchResult ret = e.createResult();
				ret.setPropertyName(layer.getName());
				ret.setLayer(layer.getName());
				ret.setValue(value);
				e.addResult(ret);
			}
		}

		// Results for the remaining layers
		if (map.size() > 0) {
			// These remaining layers come out in HashMap order.
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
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
	 * Returns the connector of the matching item only when it is a MappingItemWrapper with at
	 * least one link; an unlinked match counts as no match.
	 */
	private MapperConnector search(MapperTableModel model, String id,
			String str) {
		MappingWrapper root = model.getTopLevelItemEx(id);
		if (root == null) {
			return null;
		}

		MappingWrapper item = FlowMapperUtil.searchItem(root, str);
		if (item != null && item instanceof MappingItemWrapper) {
			MapperConnector con = ((MappingItemWrapper) item).getConnector();
			if (con != null && con.getLinkCount() > 0) {
				return con;
			}
		}

		return null;
	}

	// Dummy methods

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

	/**
	 * Flow link events are ignored during paste; preparePaste and endPaste rebind the pasted items
	 * instead.
	 */
	public void linkAdded(LinkEvent e) {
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
	 * Sorts a link into one of five cases, tested in this order: it leaves this component, it
	 * enters it, it leaves through a chain of unmappable components fed by this component, it
	 * enters through such a chain, or it feeds a pass-through connector upstream of this
	 * component. The first matching case handles the link and returns.
	 */
	private void processLinkEvent(LinkEvent e, boolean bAdd) {
		Link link = e.getLink();

		ComponentInputConnector icon = (ComponentInputConnector) link
				.getEndConnector();
		ComponentOutputConnector ocon = (ComponentOutputConnector) link
				.getStartConnector();
		if (ocon.getOwnerObject() == _component) {
			// A link into an unmappable component is expanded into the real components reached
			// through its pass-through outputs.
			if (icon.getOwnerObject() instanceof UnmappableComponent) {
				processOutputUnmappableComponent(
						(UnmappableComponent) icon.getOwnerObject(), icon,
						bAdd);
			} else if (bAdd) {
				outputComponentAdded(link, icon);
			} else {
				outputComponentRemoved(link, icon);
			}
			return;
		} else if (icon.getOwnerObject() == _component) {
			if (ocon.getOwnerObject() instanceof UnmappableComponent) {
				processInputUnmappableComponent(
						(UnmappableComponent) ocon.getOwnerObject(), ocon, bAdd);
			} else if (bAdd) {
				inputComponentAdded(link, ocon);
			} else {
				inputComponentRemoved(link, ocon);
			}
			return;
		} else if (ocon.getOwnerObject() instanceof UnmappableComponent &&
				checkUnmappableComponent(ocon, _component)) {
			if (icon.getOwnerObject() instanceof UnmappableComponent) {
				processOutputUnmappableComponent(
						(UnmappableComponent) icon.getOwnerObject(), icon,
						bAdd);
			} else if (bAdd) {
				outputComponentAdded(link, icon);
			} else {
				outputComponentRemoved(link, icon);
			}
			return;
		} else if (icon.getOwnerObject() instanceof UnmappableComponent &&
				checkUnmappableComponent(icon, _component)) {
			if (ocon.getOwnerObject() instanceof UnmappableComponent) {
				processInputUnmappableComponent(
						(UnmappableComponent) ocon.getOwnerObject(), ocon, bAdd);
			} else if (bAdd) {
				inputComponentAdded(link, ocon);
			} else {
				inputComponentRemoved(link, ocon);
			}
			return;
		}

		// Links reaching this component through stream pass-through
		StreamDefinition sd = ocon.getStreamDefinition();
		// A start connector without its own stream definition adds nothing to the pass-through
		// case.
		if (sd == null) {
			return;
		}

		icon = (ComponentInputConnector) _component
				.getInputConnectorSet().getDefaultConnector();

		// Each incoming link of this component whose source passes its stream through is checked
		// against the new link. For A -> B -> this with B passing through, a link A -> B ends at
		// B's pass-through input, so the stream item for B's output is updated.
		for (int i = 0; i < icon.getLinkCount(); i++) {
			ocon = (ComponentOutputConnector) icon.getLink(i)
					.getStartConnector();
			if (ocon.isStreamPassThrough()
					&& checkStreamPassThrough(ocon, link)) {
				if (bAdd) {
					passThroughComponentAdded(link, ocon);
				} else {
					passThroughComponentRemoved(link, ocon);
				}
			}
		}
	}

	/**
	 * Checks whether the output connector is fed by the component, directly
	 * or through unmappable components.
	 */
	private static boolean checkUnmappableComponent(ComponentOutputConnector ocon,
			Component c){
		// Walks upstream from the output connector's pass-through input and follows every incoming
		// link; it succeeds when a source belongs to c, directly or at the end of further
		// unmappable components.
		ComponentInputConnector icon = ocon.getPassThroughConnector();
		if (icon == null) {
			return false;
		}
		for (int i = 0; i < icon.getLinkCount(); i++) {
			Link link = icon.getLink(i);
			ComponentOutputConnector ocon2 = (ComponentOutputConnector)link.getStartConnector();
			if(ocon2.getOwnerObject() == c){
				return true;
			}else if (ocon2.getOwnerObject() instanceof UnmappableComponent &&
					checkUnmappableComponent(ocon2, c)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Downstream counterpart: among the owner's outputs that pass through icon, every outgoing
	 * link is followed, and it succeeds when an end belongs to c, directly or through further
	 * unmappable components.
	 */
	private static boolean checkUnmappableComponent(ComponentInputConnector icon,
			Component c){
		Iterator it = ((Component)icon.getOwnerObject()).getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				Link link = ocon.getLink(i);
				ComponentInputConnector icon2 = (ComponentInputConnector)link.getEndConnector();
				if(icon2.getOwnerObject() == c){
					return true;
				}else if (icon2.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(icon2, c)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Expands an output link into an unmappable component: for each output passing through icon,
	 * every downstream link is handled, recursing into further unmappable components, so the add
	 * or remove handlers see each real downstream component with its own link.
	 */
	private void processOutputUnmappableComponent(UnmappableComponent c,
			ComponentInputConnector icon, boolean bAdd) {
		Iterator it = c.getOutputConnectors();
		while (it.hasNext()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				Link link = ocon.getLink(i);
				ComponentInputConnector icon2 = (ComponentInputConnector)link.getEndConnector();
				if(icon2.getOwnerObject() instanceof UnmappableComponent){
					processOutputUnmappableComponent(
							(UnmappableComponent) icon2.getOwnerObject(), icon2,
							bAdd);
				}else if (bAdd) {
					outputComponentAdded(link, icon2);
				} else {
					outputComponentRemoved(link, icon2);
				}
			}
		}
	}
	
	/**
	 * Upstream counterpart: each link into the pass-through input is followed until a real source
	 * is reached, and that source's connector and link go to inputComponentAdded or
	 * inputComponentRemoved; a connector without a pass-through input yields nothing.
	 */
	private void processInputUnmappableComponent(UnmappableComponent c,
			ComponentOutputConnector ocon, boolean bAdd){
		ComponentInputConnector icon = ocon
				.getPassThroughConnector();
		if (icon == null) {
			return;
		}
		for (int i = 0; i < icon.getLinkCount(); i++) {
			Link link = icon.getLink(i);
			ComponentOutputConnector ocon2 = (ComponentOutputConnector)link.getStartConnector();
			if(ocon2.getOwnerObject() instanceof UnmappableComponent){
				processInputUnmappableComponent(
						(UnmappableComponent) ocon2.getOwnerObject(), ocon2,
						bAdd);
			}else if (bAdd) {
				inputComponentAdded(link, ocon2);
			} else {
				inputComponentRemoved(link, ocon2);
			}
		}
	}

	/**
	 * Checks whether the link ends at a connector reached through the chain
	 * of pass-through connectors.
	 */
	private boolean checkStreamPassThrough(ComponentOutputConnector con,
			Link link) {
		// This component's own connector never counts. Upstream of any other connector only the
		// first link of each pass-through input is followed.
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
	 * Keeps item names in line with renamed objects. A component rename updates its item ("CP:" +
	 * name) and the stream items of its output connectors ("SD:" + presentation name); an
	 * external-variables rename updates that item in both models. Only display and serialize names
	 * change, so the table is refreshed without a structural change.
	 */
	public void valueChanged(PropertyEditableEvent e) {
		if (_mappings == null) {
			return;
		}
		if (e.getPropertyEditable() instanceof Component) {
			Component c = (Component) e.getPropertyEditable();
			Property prop = e.getProperty();
			if (c.getNameProperty() == prop) {
				// getRelatedItem checks the input model first, then the output model.
				MappingWrapper item = getRelatedItem(c);
				item.setName(c.getName());
				item.setSerializeId(PREFIX_COMPONENT + c.getName());
				for (Iterator it = c.getOutputConnectors(); it.hasNext();) {
					ComponentOutputConnector con = (ComponentOutputConnector) it
							.next();
					item = getRelatedItem(con);
					if (item != null) {
						String newName = con.getPresentationName();
						item.setName(newName);
						item.setSerializeId(PREFIX_STREAM + newName);
					}
				}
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
	 * Rebuilds a component's item when its property structure changes and carries the existing
	 * links over to the new tree.
	 */
	public void structureChanged(PropertyEditableEvent e) {
		if (_mappings == null) {
			return;
		}
		if (e.getPropertyEditable() instanceof Component) {
			Component c = (Component) e.getPropertyEditable();
			MapperTableModel model = getRelatedModel(c);
			// Undo information
			StructureChangeCommand undo = prepareCommand(model.isInputModel());

			MappingWrapper oldItem = getRelatedItem(c);
			MappingWrapper newItem = createComponentData(c, model.isInputModel());
			if (isMapped(oldItem)) {
				for (Iterator it = new ExpandItemIterator(oldItem); it
						.hasNext();) {
					Object o = it.next();
					if (!(o instanceof MappingItemWrapper)) {
						continue;
					}
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (!item.isLinked()) {
						continue;
					}
					// A link moves to the same-named item of the new tree when that item has no
					// connector yet; otherwise a copy of the old item, marked unknown, is appended
					// so the link is kept.
					MappingItemWrapper target = (MappingItemWrapper) FlowMapperUtil
							.searchItem(newItem, item.getSerializeName(oldItem));
					if (target == null || target.getConnector() != null) {
						MappingWrapper unknown = item.cloneEx();
						unknown.setUnknown(true);
						newItem.addChild(unknown);
					} else {
						target.setConnector(item.getConnector());
					}
				}
			}
			// The component's root is cloned with the old item replaced by the new one, and the
			// model gets a whole new top-level list, the form of change the undo information
			// records.
			MappingWrapper cpRoot = oldItem.getRootItem();
			MappingWrapper cpNewRoot = cpRoot.cloneEx(oldItem, newItem);
			List list = model.getTopLevelItemList();
			list.set(list.indexOf(cpRoot), cpNewRoot);
			model.replaceList(list);
			// Undo information
			if (undo != null) {
				undo.replaceInfo(model.getStructureChangeUndoInfo());
			}
		}
	}

	/**
	 * Reorders items to follow the link order of a connector. For this component's input connector
	 * the stream items are sorted by their start connectors; in both cases component items are
	 * sorted by the owners at the far ends of the links.
	 */
	public void linkSorted(ConnectorEvent e) {
		if (_mappings == null) {
			return;
		}
		Connector con = e.getConnector();
		MapperTableModel model = con.isInputConnector() ? _mappings
				.getInputModel() : _mappings.getOutputModel();
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper sdRoot = null;
		MappingWrapper sdNewRoot = null;
		// Sort SD if `con' is the input connector.
		if (con.isInputConnector()) {
			sdRoot = model.getTopLevelItemEx(ID_STREAM);
			sdNewRoot = sdRoot.cloneEx();
			List oconList = new ArrayList(con.getLinkCount());
			for (int i = 0; i < con.getLinkCount(); i++) {
				oconList.add(con.getLink(i).getStartConnector());
			}
			// MIComparator places items whose related object is not in the list after all listed
			// ones.
			sdNewRoot.sort(new MIComparator(oconList));
		}
		// Always sort CP
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		if (cpRoot != null) {
			MappingWrapper cpNewRoot = cpRoot.cloneEx();
			List cList = new ArrayList(con.getLinkCount());
			for (int i = 0; i < con.getLinkCount(); i++) {
				Connector con2 = null;
				if(con.isInputConnector()){
				 con2 = con.getLink(i).getStartConnector();
				}else{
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
		}
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Only the input model shows external variables, and events during paste are ignored because
	 * endPaste rebuilds the variables.
	 */
	public void externalVariablesAdded(FlowEvent e) {
		if (_bPasteFlag || _mappings == null) {
			return;
		}
		ExternalVariables ev = e.getExternalVariables();
		externalVariablesAdded(_mappings.getInputModel(), ev);
	}

	/**
	 * Adds or refreshes the item of one ExternalVariables object. An existing item is matched by
	 * file path or, when it has no related object, by name, then merged with the new item and
	 * replaced by it; without a match the new item is appended. The assert is only checked when
	 * assertions are enabled.
	 */
	private void externalVariablesAdded(MapperTableModel model,
			ExternalVariables ev) {
		MappingWrapper evRoot = model
				.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
		assert evRoot != null;
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper newItem = createExternalVariables(ev, model
				.isInputModel());
		MappingWrapper oldItem = null;
		for (int i = 0; i < evRoot.getChildCount(); i++) {
			MappingWrapper child = evRoot.getChildEx(i);
			// Match by file path, or by name for items without a related object
			if (child.getRelatedObject() instanceof ExternalVariables
					&& ((ExternalVariables) child.getRelatedObject())
							.getFilePath().equals(ev.getFilePath())) {
				oldItem = child;
				break;
			} else if (child.getRelatedObject() == null
					&& child.getName().equals(ev.getName())) {
				oldItem = child;
				break;
			}
		}
		MappingWrapper evNewRoot = null;
		if (oldItem != null) {
			FlowMapperUtil
					.mergeField(oldItem, newItem, true, true, true);
			evNewRoot = evRoot.cloneEx(oldItem, newItem);
		} else {
			evNewRoot = evRoot.cloneEx();
			evNewRoot.addChild(newItem);
		}
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(evRoot), evNewRoot);
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Listener registrations on the removed variables are dropped even when no mappings exist; the
	 * item itself is handled only in the input model.
	 */
	public void externalVariablesRemoved(FlowEvent e) {
		ExternalVariables ev = e.getExternalVariables();
		ev.removePropertyEditableListener(this);
		VariableDefinition vd = ev.getVariables();
		vd.removeFieldDefinitionListener(this);

		if (_mappings == null) {
			return;
		}
		externalVariablesRemoved(_mappings.getInputModel(), ev);
	}

	/**
	 * Replaces the item of the removed variables in the root: by a copy marked unknown when it
	 * carries links, so the links survive, or by nothing otherwise.
	 */
	private void externalVariablesRemoved(MapperTableModel model,
			ExternalVariables ev) {
		MappingWrapper evRoot = model
				.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
		assert evRoot != null;
		MappingWrapper target = getRelatedItem(evRoot, ev.getVariables());
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper unknown = null;
		if (isMapped(target)) {
			unknown = target.cloneEx();
			unknown.setUnknown(true);
		}
		MappingWrapper evNewRoot = evRoot.cloneEx(target,
				unknown);
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(evRoot), evNewRoot);
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Rebuilds the system variable root from the flow's current definitions and merges the old
	 * links into it before swapping it into the input model.
	 */
	public void systemVariablesChanged(FlowEvent e) {
		if (_mappings == null) {
			return;
		}
		MapperTableModel model = _mappings.getInputModel();
		MappingWrapper svRoot = model.getTopLevelItemEx(ID_SYSTEM_VARIABLES);
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper newRoot = createSystemVariables(e.getFlow()
				.getSystemVariables());
		FlowMapperUtil.mergeField(svRoot, newRoot, false,
				true, true);
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(svRoot), newRoot);
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	// // //

	private void setInputConnectorFieldDefinitionListener(Component component) {
		// The call first removes this controller from the upstream stream definition it finds,
		// then adds it back, so exactly one registration is left on that definition.
		StreamDefinition sd = deleteInputConnectorFieldDefinitionListener(component);
		if (sd != null) {
			sd.removeFieldDefinitionListener(this);
			sd.addFieldDefinitionListener(this);
		}
	}

	/**
	 * For each incoming link this walks upstream through unmappable components, following the
	 * first link of each pass-through input. The first real connector with a stream definition
	 * loses this listener and its definition is returned; a chain that ends without a stream moves
	 * on to the next link, and null means none was found.
	 */
	private StreamDefinition deleteInputConnectorFieldDefinitionListener(
			Component component) {
		ComponentInputConnector icon = (ComponentInputConnector) component
				.getInputConnectorSet().getDefaultConnector();
		int len = icon.getLinkCount();
		for (int i = 0; i < len; i++) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon
					.getLink(i).getStartConnector();
			while (ocon != null &&	ocon.getOwnerObject() instanceof UnmappableComponent) {
				ComponentInputConnector icon2 = ocon.getPassThroughConnector();
				if (icon2 == null || icon2.getLinkCount() == 0) {
					ocon = null;
				} else {
					ocon = (ComponentOutputConnector) icon2.getLink(0)
							.getStartConnector();
				}
				continue;
			}
			if (ocon != null) {
				StreamDefinition sd = ocon.getStreamDefinition();
				if (sd != null) {
					sd.removeFieldDefinitionListener(this);
					return sd;
				}
			}
		}
		return null;
	}

	// // //

	public MapperTableModel createInputModel(Flow flow, Component component) {
		// Top-level items are added in the order stream root, flow variables, external variables,
		// system variables, which is the order the table shows them.
		MapperTableModel model = new MapperTableModel(true);

		MappingWrapper dummy = new MappingWrapper(UI.MAPPING_COMPONENT_PROPERTY);

		// Registers on the upstream stream's fields before the stream item is built.
		setInputConnectorFieldDefinitionListener(component);
		String componentName = getComponentName(component);
		model.add(createInputRoot(componentName, true));
		model.add(createFlowVariables(flow.getFlowVariables(),
				true));
		model.add(createExternalVariables(flow, true));
		model.add(createSystemVariables(flow.getSystemVariables()));

		return model;
	}

	/**
	 * Returns the name of the component feeding the default input connector,
	 * skipping unmappable components, or null if there is none.
	 */
	private String getComponentName(Component c) {
		// The empty string is never returned: the result is the name of the first real upstream
		// component, for example "X" for X -> U -> this with U unmappable, or null when no chain
		// reaches one.
		ComponentInputConnector icon = (ComponentInputConnector) c
				.getInputConnectorSet().getDefaultConnector();
		int len = icon.getLinkCount();
		String componentName = "";
		for (int i = 0; i < len; i++) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon
					.getLink(i).getStartConnector();
			while (ocon != null
					&& ocon.getOwnerObject() instanceof UnmappableComponent) {
				ComponentInputConnector icon2 = ocon.getPassThroughConnector();
				if (icon2 == null || icon2.getLinkCount() == 0) {
					ocon = null;
				} else {
					ocon = (ComponentOutputConnector) icon2.getLink(0)
							.getStartConnector();
				}
			}
			if (ocon != null) {
				Component component = ocon.getOwnerComponent();
				componentName = component.getName();
				return componentName;
			}
		}

		return null;
	}

	/**
	 * Input root under ID_STREAM; withStreamItem adds one stream item for the given upstream
	 * component name.
	 */
	private MappingWrapper createInputRoot(String componentName,
			boolean withStreamItem) {
		MappingWrapper inputRoot = new MappingWrapper(UI.MAPPING_INPUT);
		inputRoot.setSerializeId(ID_STREAM);
		inputRoot.setIcon(MappingIcons.ICON_FUNC_INPUT);

		if (withStreamItem) {
			int len = 1;
			for (int i = 0; i < len; i++) {
				inputRoot.addChild(createNewStreamItem(componentName));
			}
		}

		return inputRoot;
	}

	/**
	 * For example, a component named "Reader" gives UI.MAPPING_INPUT + "Reader";
	 * newStreamRootForAdd compares item names built this way to find the item for an upstream
	 * component.
	 */
	private String getStreamItemName(String componentName) {
		return UI.MAPPING_INPUT + (componentName == null ? "" : componentName);
	}

	/**
	 * The serialize id is the bare component name, without PREFIX_STREAM.
	 */
	private MappingItemWrapper createNewStreamItem(String componentName) {
		MappingItem item = new Item(getStreamItemName(componentName),
				MappingIcons.ICON_FUNC_INPUT_VALUE);

		MappingItemWrapper itemWrapper = new MappingItemWrapper(item);
		itemWrapper.setSerializeId(componentName);
		return itemWrapper;
	}

	/**
	 * Output root with one child named UI.MAPPING_OUTPUT + "1", whose serialize id is "1".
	 */
	private MappingWrapper createOutputRoot() {
		MappingWrapper outputRoot = new MappingWrapper(UI.MAPPING_OUTPUT);
		outputRoot.setSerializeId(ID_STREAM);
		outputRoot.setIcon(MappingIcons.ICON_FUNC_OUTPUT);

		int len = 1;
		for (int i = 0; i < len; i++) {
			MappingItem item = new Item(UI.MAPPING_OUTPUT
					+ Integer.toString(i + 1), MappingIcons.ICON_FUNC_OUTPUT_VALUE);
			MappingItemWrapper in = new MappingItemWrapper(item);
			in.setSerializeId(Integer.toString(i + 1));
			outputRoot.addChild(in);
		}

		return outputRoot;
	}

	/**
	 * Minimal MappingItem for stream items: id and display name equal the name, the mapping type
	 * is fixed at 3, and the item is always visible and always serialized.
	 */
	private static class Item implements MappingItem {
		private String _name;

		private Icon _icon;

		public Item(String name,Icon icon) {
			_name = name;
			_icon = icon;
		}

		public String getId() {
			return getName();
		}

		public String getName() {
			return _name;
		}

		public String getDisplayName() {
			return getName();
		}

		public int getMappingType() {
			return 3;
		}

		public boolean isVisible() {
			return true;
		}

		public boolean isIgnoreSerialize() {
			return false;
		}

		public Icon getIcon() {
			return _icon;
		}

	}

	/**
	 * The output model holds the output root followed by a LogItem.
	 */
	public MapperTableModel createOutputModel(Flow flow, Component c) {
		MapperTableModel model = new MapperTableModel(false);

		model.add(createOutputRoot());
		model.add(new LogItem());

		return model;
	}

	/**
	 * Collects the components reached downstream through unmappable components into cpRoot. Only
	 * links that end at a component's default input connector count, and the map stops a component
	 * from being added twice; the items are built for the output side.
	 */
	private void doCreateUnmappableComponentData(MappingWrapper cpRoot,
			Map map, Component c, ComponentInputConnector icon) {
		boolean bInput = false;
		for (Iterator it = c.getOutputConnectors(); it.hasNext();) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) it
					.next();
			if (ocon.getPassThroughConnector() != icon) {
				continue;
			}
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				ComponentInputConnector icon2 = (ComponentInputConnector) ocon
						.getLink(i).getEndConnector();
				Component c2 = (Component) icon2.getOwnerObject();
				if (c2.getDefaultInputConnector() == icon2) {
					if (c2 instanceof UnmappableComponent) {
						doCreateUnmappableComponentData(cpRoot, map, c2, icon2);
					} else if (map.get(c2) == null) {
						MappingWrapper cd = createComponentData(c2, bInput);
						cpRoot.addChild(cd);
						map.put(c2, cd);
					}
				}
			}
		}
	}

	/**
	 * Finds a known stream item whose connector carries the same stream definition as con but
	 * belongs to a different owner, or null.
	 */
	private MappingWrapper getSameStreamData(MappingWrapper sdRoot,
			ComponentOutputConnector con) {
		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return null;
		}
		for (int i = 0; i < sdRoot.getChildCount(); i++) {
			MappingWrapper sdw = sdRoot.getChildEx(i);
			if (sdw.isUnknown()) {
				continue;
			}
			Object obj = sdw.getRelatedObject();
			if (obj == null || !(obj instanceof ComponentOutputConnector)) {
				continue;
			}
			ComponentOutputConnector con2 = (ComponentOutputConnector) sdw
					.getRelatedObject();
			if (con2.getStreamDefinition() != sd) {
				continue;
			}
			if (con.getOwner() != con2.getOwner()) {
				return sdw;
			}
		}
		return null;
	}

	/**
	 * Registers for field changes of the stream and builds its field tree under "SD:F" from the
	 * current field definition.
	 */
	private MappingWrapper createStreamField(StreamDefinition sd,
			boolean bInput) {
		sd.removeFieldDefinitionListener(this);
		sd.addFieldDefinitionListener(this);
		FieldDefinition fd = sd.getFieldDefinition();

		MappingWrapper ret = new MappingWrapper(UI.MAPPING_FIELD, sd);
		ret.setSerializeId(ID_STREAM_FIELD);
		ret.setIcon(ICON_FIELD);
		FlowMapperUtil
				.buildMappingHolder(ret, fd, bInput);
		return ret;
	}

	/**
	 * Stream variables are hidden while empty; each field becomes one child item.
	 */
	private MappingWrapper createStreamVariables(StreamVariables sv,
			boolean bInput) {
		sv.removeFieldDefinitionListener(this);
		sv.addFieldDefinitionListener(this);
			MappingWrapper ret = new MappingWrapper(UI.MAPPING_STREAM_VAR, sv);
			ret.setVisible(sv.size() > 0);
		ret.setSerializeId(ID_STREAM_VARIABLES);
		ret.setIcon(ICON_STREAMVAR);

		int len = sv.size();
		for (int i = 0; i < len; i++) {
			MappingItemWrapper field = new MappingItemWrapper(sv.getField(i));
			field.setIcon(ICON_STREAMVAR_VALUE);
			ret.addChild(field);
		}
		return ret;
	}

	/**
	 * Builds a component item ("CP:" + name) from its mappable properties. Each additional
	 * MappingHolderEx is included by mapping type: 1 only on the input side, 2 only on the output
	 * side, 3 on both, and 0 or any other value never.
	 */
	private MappingWrapper createComponentData(Component c, boolean bInput) {
		c.removePropertyEditableListener(this);
		c.addPropertyEditableListener(this);

		MappingWrapper ret = new MappingWrapper(c.getName(), c);
		ret.setSerializeId(PREFIX_COMPONENT + c.getName());
		ret.setIcon(ICON_COMPONENT);
		FlowMapperUtil.buildMappingHolder(ret, c, bInput);

		for (Iterator it = c.getAdditionalProperties(); it.hasNext();) {
			AdditionalPropertyInterface api = (AdditionalPropertyInterface) it
					.next();
			if (!(api instanceof MappingHolderEx)) {
				continue;
			}
			MappingHolderEx mh = (MappingHolderEx) api;

			boolean bMapping = false;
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
			if (bMapping == false) {
				continue;
			}
			mh.removeMappingHolderListener(this);
			mh.addMappingHolderListener(this);

			MappingWrapper mhw = new MappingWrapper(api.getDisplayName(),
					mh);
			mhw.setSerializeId(api.getName());
			mhw.setIcon(ICON_PROPERTY_HOLDER);
			FlowMapperUtil.buildMappingHolder(mhw, mh, bInput);

			ret.addChild(mhw);
		}

		// Only input-side items get the execute count and exception string items.
		if (bInput) {
			ret.addChild(new MappingItemWrapper(ITEM_EXECUTE_COUNT));
			ret.addChild(new MappingItemWrapper(ITEM_EXCEPTION_STRING));
		}

		return ret;
	}

	private MappingWrapper createFlowVariables(VariableDefinition vd,
			boolean bInput) {
		vd.removeFieldDefinitionListener(this);
		vd.addFieldDefinitionListener(this);

		// The flow variable root keeps the VariableDefinition as its related object, which
		// getRelatedItem(FieldDefinition) matches by identity.
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_FLOW_VAR, vd);
		ret.setSerializeId(ID_FLOW_VARIABLES);
		ret.setIcon(ICON_FLOWVAR);
		FlowMapperUtil
				.buildMappingHolder(ret, vd, bInput);

		return ret;
	}

	/**
	 * A null array gives an empty root; each definition becomes one item.
	 */
	private MappingWrapper createSystemVariables(NameDef[] sv) {
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_SYSTEM_VAR,
				sv);
		ret.setSerializeId(ID_SYSTEM_VARIABLES);
		ret.setIcon(ICON_SYSVAR);

		if (sv != null) {
			for (int i = 0; i < sv.length; i++) {
				MappingItemWrapper item = new MappingItemWrapper(
						new NameDefItem(sv[i], 1));
				item.setIcon(ICON_SYSVAR_VALUE);
				ret.addChild(item);
			}
		}

		return ret;
	}

	/**
	 * One child per ExternalVariables object of the flow; a null list gives an empty root.
	 */
	private MappingWrapper createExternalVariables(Flow flow, boolean bInput) {
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_EXTERNAL_VAR);
		ret.setSerializeId(ID_EXTERNAL_VARIABLES);
		ret.setIcon(ICON_EXVAR);

		List list = flow.getExternalVariables();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ExternalVariables ev = (ExternalVariables) list.get(i);
				ret.addChild(createExternalVariables(ev, bInput));
			}
		}

		return ret;
	}

	private MappingWrapper createExternalVariables(ExternalVariables ev,
			boolean bInput) {
		ev.removePropertyEditableListener(this);
		ev.addPropertyEditableListener(this);
		VariableDefinition vd = ev.getVariables();
		vd.removeFieldDefinitionListener(this);
		vd.addFieldDefinitionListener(this);

		MappingWrapper ret = new MappingWrapper(ev.getName(), ev);
		ret.setIcon(ICON_EXVAR_HOLDER);
		FlowMapperUtil
				.buildMappingHolder(ret, vd, bInput);

		// Variables whose file is missing start out marked unknown.
		if (ev.isFileMissing()) {
			ret.setUnknown(true);
		}

		return ret;
	}

	/**
	 * Mapper variables are built from the category property, whose items get the mapper-variable
	 * icon.
	 */
	private MappingWrapper createMapperVariables(CategoryProperty cp,
			boolean bInput) {
		cp.removeMappingHolderListener(this);
		cp.addMappingHolderListener(this);

		MappingWrapper ret = new MappingWrapper(UI.MAPPING_MAPPER_VAR,
				cp);
		ret.setSerializeId(ID_MAPPER_VARIABLES);
		ret.setIcon(ICON_MAPVAR);
		cp.setItemIcon(ICON_MAPVAR_VALUE);
		FlowMapperUtil
				.buildMappingHolder(ret, cp, bInput);

		return ret;
	}

	/**
	 * Subscribes to the source connector, then updates the input stream root: the item for the
	 * source's component is reused, or a new one is added and the other items become unknown. It
	 * records the change for undo and rebuilds the field table; last it subscribes to the source
	 * stream's fields so fieldChanged can follow them.
	 */
	private void inputComponentAdded(Link link, ComponentOutputConnector con) {
		con.removeComponentOutputConnectorListener(this);
		con.addComponentOutputConnectorListener(this);

		if (_mappings != null) {
			MapperTableModel model = _mappings.getInputModel();
			StructureChangeCommand undo = prepareCommand(model
					.isInputModel());

			BooleanHolder bMerged = new BooleanHolder(false);
			MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
			MappingWrapper sdNewRoot = newStreamRootForAdd(sdRoot, con, bMerged);
			List list = model.getTopLevelItemList();
			if (sdNewRoot != null) {
				list.set(list.indexOf(sdRoot), sdNewRoot);
			}
			model.replaceList(list);
			// Undo information
			if (undo != null) {
				undo.replaceInfo(model.getStructureChangeUndoInfo());
			}
			checkCopyStream(link);
			updateFieldTable(_mappings);
		}
		StreamDefinition sd = con.getStreamDefinition();
		if (sd != null) {
			sd.removeFieldDefinitionListener(this);
			sd.addFieldDefinitionListener(this);
		}
	}

	/**
	 * Same root update as inputComponentAdded for a stream reached through pass-through, without
	 * rebuilding the field table and without new listeners.
	 */
	private void passThroughComponentAdded(Link link,
			ComponentOutputConnector con) {
		if (con.getStreamDefinition() == null || _mappings == null) {
			return;
		}
		MapperTableModel model = _mappings.getInputModel();
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		BooleanHolder bMerged = new BooleanHolder(false);
		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot = newStreamRootForAdd(sdRoot, con, bMerged);
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
		checkCopyStream(link);
	}

	/**
	 * Removes every mapping item whose serialize id starts with "UN:SD".
	 */
	private void removeUnknownSD(MapperTableModel model) {
		List items = model.getMappingItems();
		for (Iterator it = items.iterator(); it.hasNext();) {
			MappingItemWrapper mitem = (MappingItemWrapper) it.next();
			if (mitem.getSerializeId().startsWith(ID_UNKNOWN_STREAM)) {
				model.removeUnknown(mitem);
			}
		}
	}

	private void checkCopyStream(Link link) {
		if (PluginUtil.inUndoProcess() || !_flow.hasContext()) {
			return;
		}
	}

	private void outputComponentAdded(Link link, ComponentInputConnector con) {
	}

	/**
	 * Stops listening to the source connector. The stream item is handled only when isDeleteStream
	 * finds that no other input supplies the same stream; that check may instead rebind the item
	 * to the remaining input.
	 */
	private void inputComponentRemoved(Link link, ComponentOutputConnector con) {
		con.removeComponentOutputConnectorListener(this);

		StreamDefinition sd = con.getStreamDefinition();
		Component component = (Component) con.getOwnerObject();
		boolean bDeleteStream = isDeleteStream(con, con.getStreamDefinition());
		boolean bDeleteComponent = isDeleteComponent(component, true);
		// Returns early when neither the stream nor the component has gone from this component's
		// inputs.
		if (!bDeleteStream && !bDeleteComponent) {
			return;
		}

		if (_mappings != null) {
			MapperTableModel model = _mappings.getInputModel();
			// Undo information
			StructureChangeCommand undo = prepareCommand(model.isInputModel());

			MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
			MappingWrapper sdNewRoot = bDeleteStream ? newStreamRootForRemove(
					sdRoot, con) : null;
			List list = model.getTopLevelItemList();
			if (sdNewRoot != null) {
				list.set(list.indexOf(sdRoot), sdNewRoot);
			}
			model.replaceList(list);
			// Undo information
			if (undo != null) {
				undo.replaceInfo(model.getStructureChangeUndoInfo());
			}
		}

		if (sd != null) {
			sd.removeFieldDefinitionListener(this);
		}
	}

	/**
	 * isDeleteComponent reports whether the downstream component is still reached from this
	 * component's output.
	 */
	private void outputComponentRemoved(Link link, ComponentInputConnector con) {
		Component c = (Component) con.getOwnerObject();
		boolean bDeleteComponent = isDeleteComponent(c, false);
		if (!bDeleteComponent) {
			return;
		}
	}

	/**
	 * Whether the item goes is decided from the stream of the removed link's start connector; the
	 * root update is the same as for a direct input.
	 */
	private void passThroughComponentRemoved(Link link,
			ComponentOutputConnector con) {
		ComponentOutputConnector con2 = (ComponentOutputConnector) link
				.getStartConnector();

		StreamDefinition sd = con2.getStreamDefinition();
		if (sd == null) {
			return;
		}
		if (!isDeleteStream(con2, sd)) {
			return;
		}

		if (_mappings == null) {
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
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Events on this component's own output connector are handled only for id 1; for other
	 * connectors ids 1 and 4 update the input stream items, with the old definition passed on.
	 */
	public void passThroughStreamChanged(ComponentOutputConnectorEvent e) {
		int id = e.getEventId();
		ComponentOutputConnector con = e.getConnector();
		if (con == _component.getDefaultOutputConnector()) {
			if (id == 1) {
				outputStreamPassThroughChanged(con);
			}
		} else if (id == 1
				|| id == 4) {
			inputStreamPassThroughChanged(con, e.getOldStreamDefinition());
		}
	}

	/**
	 * First removes the item of the old stream when no other input still supplies it, then adds an
	 * item for the new stream against the updated root, so both changes go into one undo step.
	 */
	private void inputStreamPassThroughChanged(ComponentOutputConnector con,
			StreamDefinition oldSd) {
		if (_mappings == null) {
			return;
		}
		MapperTableModel model = _mappings.getInputModel();
		// Undo information
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		MappingWrapper sdNewRoot = null;
		MappingWrapper sdw = getRelatedItem(con);
		if (sdw != null && isDeleteStream(con, oldSd)) {
			sdNewRoot = newStreamRootForRemove(sdRoot, con);
		}
		BooleanHolder bMerged = new BooleanHolder(false);
		if (con.getStreamDefinition() != null) {
			MappingWrapper sdNewRoot2 = newStreamRootForAdd(
					sdNewRoot != null ? sdNewRoot : sdRoot, con, bMerged);
			if (sdNewRoot2 != null) {
				sdNewRoot = sdNewRoot2;
			}
		}
		List list = model.getTopLevelItemList();
		if (sdNewRoot != null) {
			list.set(list.indexOf(sdRoot), sdNewRoot);
		}
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * When the output becomes pass-through its field item is dropped; if it carries links it is
	 * kept as an unknown copy under a generated "UN:SF" id and a warning is posted. Otherwise a
	 * field item is built from the output stream, merged with a matching unknown field item,
	 * inserted first, and the merged unknown is dropped.
	 */
	private void outputStreamPassThroughChanged(ComponentOutputConnector con) {
		 if (_mappings != null) {
		 MapperTableModel model = _mappings.getOutputModel();
		 // Undo information
		StructureChangeCommand undo = prepareCommand(model
		 .isInputModel());

		 MappingWrapper sdRoot = model.getTopLevelItemEx(ID_STREAM);
		 MappingWrapper sdNewRoot = null;
		 if (con.isStreamPassThrough()) {
		 MappingWrapper sdf = sdRoot.getChildEx(ID_STREAM_FIELD);

		 if (isMapped(sdf)) {
		 MappingWrapper unknown = sdf.cloneEx();
		 unknown.setSerializeId(generateSerializeId(sdRoot,
		 ID_UNKNOWN_STREAM_FIELD));
		 unknown.setUnknown(true);
		 sdNewRoot = sdRoot.cloneEx(sdf, unknown);
		 postWarningMessage();
		 } else {
		 sdNewRoot = sdRoot.cloneEx(sdf, null);
		 }
		 } else {
		 MappingWrapper sdf = createStreamField(con
		 .getStreamDefinition(), false);
		 MappingWrapper mergeTarget = searchStreamMergeTarget(sdRoot,
		 sdf);
		 if (mergeTarget != null) {
		 FlowMapperUtil.mergeField(mergeTarget,
		 sdf, true, true, true);
		 }
		 sdNewRoot = sdRoot.cloneEx(mergeTarget, null);
		 sdNewRoot.insertChild(sdf, 0);
		 }
		 List list = model.getTopLevelItemList();
		 list.set(list.indexOf(sdRoot), sdNewRoot);
		 model.replaceList(list);
		 // Undo information
		 if (undo != null) {
		 undo.replaceInfo(model.getStructureChangeUndoInfo());
		 }
		
		 if (!_mappings.hasContext()) {
		 return;
		 }
		 FlowMappingContext context = (FlowMappingContext)
		 _mappings.getContext();
		 if (!context.hasFrameContent()) {
		 return;
		 }
		 }
		// Updates the pass-through line whether or not the early returns above were taken.
		setupStreamPassThroughLine();

	}

	/**
	 * The line is created once for the current mappings; afterwards only its visibility follows
	 * the output connector's pass-through state.
	 */
	public void setupStreamPassThroughLine() {
		ComponentOutputConnector con = (ComponentOutputConnector) _component
				.getDefaultOutputConnector();
		boolean bSPT = con.isStreamPassThrough();
		if (_passThroughLine == null && _mappings != null) {
			_passThroughLine = new StreamPassThroughLine(_mappings, bSPT);
		}
		_passThroughLine.setVisible(bSPT);
	}

	/**
	 * Returns whether the stream item should be removed. If another input
	 * still supplies the same stream definition, the item is rebound to it.
	 */
	private boolean isDeleteStream(ComponentOutputConnector con,
			StreamDefinition sd) {

		if (con == null) {
			return false;
		}

		// A null sd falls back to the connector's current definition. For A and B both supplying
		// sd, removing A finds B, rebinds the item to B's connector with id "SD:" + B's
		// presentation name, and returns false.
		if (sd == null) {
			sd = con.getStreamDefinition();
			if (sd == null) {
				return false;
			}
		}

		ComponentInputConnector icon = (ComponentInputConnector) _component
				.getInputConnectorSet().getDefaultConnector();
		for (int i = 0; i < icon.getLinkCount(); i++) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon
					.getLink(i).getStartConnector();
			if (ocon.getStreamDefinition() == sd
					&& ocon.getOwner() != con.getOwner()) {
				MappingWrapper sdw = getRelatedItem(sd);
				sdw.setRelatedObject(ocon);
				sdw.setName(ocon.getPresentationName());
				sdw.setSerializeId(PREFIX_STREAM + ocon.getPresentationName());
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the component is no longer linked to this component,
	 * directly or through unmappable components.
	 */
	private boolean isDeleteComponent(Component c, boolean bInput) {
		// Checks the input side or the output side of this component and reports the component
		// gone when none of its links reaches c, directly or through unmappable components.
		if (bInput) {
			ComponentInputConnector icon = (ComponentInputConnector) _component
					.getInputConnectorSet().getDefaultConnector();
			for (int i = 0; i < icon.getLinkCount(); i++) {
				ComponentOutputConnector ocon = (ComponentOutputConnector) icon
						.getLink(i).getStartConnector();
				if (ocon.getOwnerObject() == c) {
					return false;
				}else if (ocon.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(ocon, c)) {
					return false;
				}
			}
			return true;
		} else {
			ComponentOutputConnector ocon = (ComponentOutputConnector) _component
					.getDefaultOutputConnector();
			for (int i = 0; i < ocon.getLinkCount(); i++) {
				ComponentInputConnector icon = (ComponentInputConnector) ocon
						.getLink(i).getEndConnector();
				if (icon.getOwnerObject() == c) {
					return false;
				}else if (icon.getOwnerObject() instanceof UnmappableComponent &&
						checkUnmappableComponent(icon, c)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Reuses the stream item of the connector's component or adds a new one;
	 * the other known items are marked unknown.
	 */
	private MappingWrapper newStreamRootForAdd(MappingWrapper sdRoot,
			ComponentOutputConnector con, BooleanHolder bMerged) {
		// The root is changed in place and returned; a null root instead gives a new input root
		// holding one item for the component.
		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return null;
		}

		String componentName =(con.getOwnerComponent()).getName();

		if(sdRoot != null){

		int streamCount = sdRoot.getChildCount();
		if(streamCount > 0){
			// The scan stops at the first item named after the source component and makes it known
			// again. Known items before it are marked unknown, so with [In A] and a new source B,
			// A becomes unknown and a new item "In B" is appended.
			for(int i = 0; i < streamCount; i++){
				MappingItemWrapper streamItem = (MappingItemWrapper) sdRoot.getChild(i);
				if(streamItem.getName().equals(getStreamItemName(componentName))){
					streamItem.setName(getStreamItemName(componentName));
					streamItem.setSerializeId(componentName);
					streamItem.setUnknown(false);
					return sdRoot;
				}
				if(!streamItem.isUnknown()){
					streamItem.setUnknown(true);
				}
			}
		}
		MappingItemWrapper newItem = createNewStreamItem(componentName);
		sdRoot.addChild(newItem);
		return sdRoot;

		}else{
			return createInputRoot(componentName, true);
		}
	}

	/**
	 * The last known child is the one removed. Outside undo, if it carries links, a copy named
	 * "Unknown" with a generated id such as "UN:SD1" is appended, without its removable unknown
	 * children. The warning is posted outside undo even when the removed item had no links.
	 */
	private MappingWrapper newStreamRootForRemove(MappingWrapper sdRoot,
			ComponentOutputConnector con) {
		MappingWrapper toUnknownChild = null;
		int childCount = sdRoot.getChildCount();
		for(int c= 0; c < childCount;c++){
			MappingWrapper sdRootTargetChild = sdRoot.getChildEx(c);
			if(!sdRootTargetChild.isUnknown()){
				toUnknownChild = sdRootTargetChild;
			}
		}
		if(toUnknownChild != null){
			MappingWrapper sdNewRoot = sdRoot
					.cloneEx(toUnknownChild, null);

			if (!PluginUtil.inUndoProcess()) {
				if (isMapped(toUnknownChild)) {
					MappingWrapper unknown = toUnknownChild.cloneEx();
					unknown.setName("Unknown");
					unknown.setSerializeId(generateSerializeId(sdNewRoot,
							ID_UNKNOWN_STREAM));
					unknown.setUnknown(true);
					for (int i = unknown.getChildCount() - 1; i >= 0; i--) {
						MappingWrapper child = unknown.getChildEx(i);
						if (child.isRemovableUnknown()) {
							unknown.removeChild(child);
						}
					}
					sdNewRoot.addChild(unknown);
				}
				postWarningMessage();
			}

			return sdNewRoot;

		}
		return null;
	}

	/**
	 * Returns null when the component already has an item. Otherwise the new item goes before the
	 * first unknown child, the children are sorted by link order, and links held in the "UN:CP"
	 * group are restored onto the new item.
	 */
	private MappingWrapper newComponentRootForAdd(MappingWrapper cpRoot,
			Component c, boolean bInput) {
		if (getRelatedItem(c, bInput) != null) {
			return null;
		}
		MappingWrapper newItem = createComponentData(c, bInput);

		int idx = indexOfUnknownChild(cpRoot);
		MappingWrapper ret = cpRoot.cloneEx();

		ret.insertChild(newItem, idx);

		Connector con = (bInput ? _component
				.getDefaultInputConnector() : _component
				.getDefaultOutputConnector());
		List cList = new ArrayList(con.getLinkCount());
		for (int i = 0; i < con.getLinkCount(); i++) {
			Connector con2 = null;
			if(con.isInputConnector()){
			 con2 = con.getLink(i).getStartConnector();
			}else{
				 con2 = con.getLink(i).getEndConnector();
			}

			cList.add(con2.getOwnerObject());
		}
		ret.sort(new MIComparator(cList));

		MappingWrapper unknown = ret.getChildEx(ID_UNKNOWN_COMPONENT);
		if (unknown!=null) {
			Map map = new HashMap();
			// Candidate targets are the new item's mappable items, keyed by serialize name.
			for (Iterator it = new ExpandItemIterator(newItem); it.hasNext();) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.canMapping(bInput)) {
						map.put(item.getSerializeName(newItem), item);
					}
				}
			}
			// First restore links whose item belongs to this component
			for (Iterator it = new ExpandItemIterator(unknown); it.hasNext();) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.isLinked()) {
						MappingItemWrapper target = (MappingItemWrapper) map
								.get(item.getSerializeName(unknown));
						if (target != null && target.getConnector() == null) {
							if (getRelatedOwner(item) == c) {
								target.setConnector(item.getConnector());
							}
						}
					}
				}
			}
			// Then restore the remaining links by name
			for (Iterator it = new ExpandItemIterator(unknown); it.hasNext();) {
				Object o = it.next();
				if (o instanceof MappingItemWrapper) {
					MappingItemWrapper item = (MappingItemWrapper) o;
					if (item.isLinked()) {
						MappingItemWrapper target = (MappingItemWrapper) map
								.get(item.getSerializeName(unknown));
						if (target != null && target.getConnector() == null) {
							target.setConnector(item.getConnector());
						}
					}
				}
			}
			// The unknown group is dropped when nothing in it is worth keeping; otherwise only its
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
	 * A Property gives its owner; a CategoryItem gives its owner's owner; anything else gives
	 * null.
	 */
	private Object getRelatedOwner(MappingItemWrapper item) {
		Object o = item.getRelatedObject();
		if (o == null) {
			return null;
		}
		if (o instanceof Property) {
			return ((Property) o).getOwner();
		}
		if (o instanceof CategoryItem) {
			return ((CategoryItem) o).getOwner().getOwner(); // get
																// Component
		}
		return null;
	}

	/**
	 * Detaches from the component and its mapping holders and removes its item. When the item
	 * carries links, copies of its linked children move into the "UN:CP" group, created when
	 * absent, and a warning is posted.
	 */
	private MappingWrapper newComponentRootForRemove(MappingWrapper cpRoot,
			Component c, boolean bInput) {
		MappingWrapper cpw = getRelatedItem(c, bInput);
		c.removePropertyEditableListener(this);

		for (Iterator it = c.getAdditionalProperties(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof MappingHolderEx) {
				MappingHolderEx mh = (MappingHolderEx) o;
				mh.removeMappingHolderListener(this);
			}
		}

		MappingWrapper cpNewRoot = cpRoot
				.cloneEx(cpw, null);

		if (cpw != null && isMapped(cpw)) {
			MappingWrapper unknown = cpNewRoot
					.getChildEx(ID_UNKNOWN_COMPONENT);
			if (unknown == null) {
				unknown = new MappingWrapper("Unknown");
				unknown.setSerializeId(ID_UNKNOWN_COMPONENT);
				unknown.setUnknown(true);
				cpNewRoot.addChild(unknown);
			}
			MappingWrapper child;
			for (int i = 0; i < cpw.getChildCount(); i++) {
				child = cpw.getChildEx(i);
				if (isMapped(child)) {
					MappingWrapper child2 = child.cloneEx();
					unknown.addChild(child2);
					FlowMapperUtil.cleanRemovableUnknown(child2);
				}
			}
			postWarningMessage();
			return cpNewRoot;
		}
		return cpNewRoot;
	}


	/**
	 * Guards against a nested fieldChanged starting a second output import while one is running.
	 */
	private boolean fieldEditNow = false;
	
	/**
	 * Sorts field events by source: upstream stream definitions, flow or external variable
	 * definitions, and stream variables; any other source throws IllegalStateException.
	 */
	public void fieldChanged(FieldDefinitionEvent e) {
		Object o = e.getSource();
		if (o instanceof StreamDefinition) {
			// Skipped during undo or redo, because those replay the recorded import and table
			// edits themselves.
			if(PluginUtil.inUndoProcess()){
				return;
			}
			StreamDefinition isd =(StreamDefinition) o;
			StreamDefinition osd =	((ComponentOutputConnector) _component.getDefaultOutputConnector()).getStreamDefinition();
			if(isd==null || osd == null ){
				return; 
			}
			// The output stream's record fields are rebuilt from its current fields plus the
			// changed upstream stream, then imported as one undoable edit.
			FieldDefinition newFieldDefinition = StreamConvertUtil.toRecordFieldDefinition(osd.getFieldDefinition(), isd);
			if(!fieldEditNow){
				fieldEditNow = true;
				UndoableEdit undo = osd.importFieldDefinition(osd.getStreamType(), newFieldDefinition);
			UndoManager undoManager = UndoManager.getCurrentUndoManager();
			if (undo != null && undoManager != null) {
				undoManager.undoableEditHappened(new UndoableEditEvent(
						this, undo));
			}
			
			fieldEditNow = false;
			}
		
			// Except for event id 101, the field table is rebuilt, and outside undo the swap from
			// the recreated old model to the new one is recorded in the mapping context's undo
			// manager.
			if(_mappings != null&& e.getId() != 101){
				Context context = _mappings.getContext();
				MultiFieldMapperContainer containerNext = (MultiFieldMapperContainer)context.getFrameContent();
				TableModel tableModel = FieldTableUtil.createTableModel(_component);
				TableModel oldTableModel = FieldTableUtil.reCreateTableModel(containerNext.getTableModel());
				containerNext.setTableModel(tableModel);
				if(!PluginUtil.inUndoProcess()){
					UndoableEdit edit = new TableStructureUndoableEdit(containerNext,tableModel,oldTableModel);
					context.getUndoManager().undoableEditHappened(new UndoableEditEvent(containerNext, edit));
				}
			}
		} else if (o instanceof FieldDefinition) {
			if (_mappings != null) {
				FieldDefinition fd = (FieldDefinition) o;
				fieldChanged(e, _mappings.getInputModel(),
						getRelatedItem(fd, true));
			}
		} else if (o instanceof StreamVariables) {
			if (_mappings != null) {
				StreamVariables sv = (StreamVariables) o;
				// For stream variables, id 1 only refreshes the table, id 9 rebuilds the item, and
				// any other id throws IllegalStateException.
				if (e.getId() == 1) {
					getRelatedModel(sv).fireTableChanged(false);
				} else if (e.getId() == 9) {
					MappingWrapper target = getRelatedItem(sv);
					MapperTableModel model = getRelatedModel(sv);
					fieldStructureChanged(e, model, target);
				} else {
					throw new IllegalStateException();
				}
			}
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Ids 1, 21, 22 and 23 only refresh the table; ids 3 to 9 and 33 rebuild the structure unless
	 * the series type is 2; id 101 swaps the field instance; other ids are ignored.
	 */
	private void fieldChanged(FieldDefinitionEvent e, MapperTableModel model,
			MappingWrapper target) {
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
				return;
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
	 * Rebuilds the item of a changed variable or stream source and keeps its links: a linked
	 * target is merged into the new item, and a failed merge posts a warning. The new item
	 * replaces the target in its root, or becomes the root when the target is a top-level item.
	 */
	private void fieldStructureChanged(FieldDefinitionEvent e,
			MapperTableModel model, MappingWrapper target) {
		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		MappingWrapper newItem = null;

		Object source = e.getSource();
		if (source instanceof StreamVariables) {
			newItem = createStreamVariables((StreamVariables) source, model
					.isInputModel());
		} else if (source instanceof StreamDefinition) {
			newItem = createStreamField((StreamDefinition) source, model
					.isInputModel());
		} else if (source == _flow.getFlowVariables()) {
			newItem = createFlowVariables((VariableDefinition) source, model
					.isInputModel());
		} else {
			// External
			newItem = createExternalVariables(
					(ExternalVariables) target.getRelatedObject(), model
							.isInputModel());
		}

		boolean bMerged = false;
		if (isMapped(target)) {
			bMerged = true;
			boolean bOK = true;
			bOK = FlowMapperUtil.mergeField(target, newItem, true,
					true, true);
			if (!bOK) {
				postWarningMessage();
			}
		}

		MappingWrapper topItem = target.getRootItem();
		MappingWrapper newTopItem = (topItem == target ? newItem : topItem
				.cloneEx(target, newItem));
		// A rebuilt stream field without merged links can take its links from a matching unknown
		// field item, which is then removed once it holds nothing else.
		if (!bMerged && e.getId() == 9
				&& source instanceof StreamDefinition) {
			MappingWrapper mergeTarget = searchStreamMergeTarget(newTopItem,
					newItem);
			if (mergeTarget != null) {
				boolean bOK = FlowMapperUtil.mergeField(
						mergeTarget, newItem, true, true, true);
				if (!bOK) {
					postWarningMessage();
				}
				removeUnknown(mergeTarget);
			}
		} else if (source instanceof StreamVariables) {
			// Move links of unknown stream variables onto the new items
			List list = getUnknownStreamVariables(model
					.getTopLevelItemEx(ID_STREAM));
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					MappingItemWrapper child = (MappingItemWrapper) list.get(i);
					if (child.isLinked()) {
						MappingItemWrapper newChild = (MappingItemWrapper) newItem
								.getChildEx(child.getSerializeId());
						if (newChild == null) {
							continue;
						}
						if (newChild.getConnector() != null) {
							continue; // Assert.
						}
						newChild.setConnector(child.getConnector());
						removeUnknown(child);
					}
				}
			}
		}
			List list = model.getTopLevelItemList();
			list.set(list.indexOf(topItem), newTopItem);
			model.replaceList(list);
		
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Removes the highest removable unknown ancestor. For example, an unknown stream item holding
	 * only a removable unknown field goes as a whole.
	 */
	private void removeUnknown(MappingWrapper item) {
		if (!item.isRemovableUnknown()) {
			return;
		}
		MappingWrapper parent = item.getParentEx();
		if (parent == null) { // Assert.
			return;
		}
		if (parent.isRemovableUnknown()) { // Iterate.
			removeUnknown(parent);
		} else {
			parent.removeChild(item);
		}
	}

	/**
	 * Replaces a stream's field definition instance. Types are normalised first: a type that is
	 * the same String object as the literal "FixedLength" counts as "Record".
	 */
	private void fieldInstanceChanged(FieldDefinitionEvent e,
			MapperTableModel model, MappingWrapper target) {
		StructureChangeCommand undo = prepareCommand(model.isInputModel());
		StreamDefinition sd = (StreamDefinition) e.getSource();
		FieldDefinition oldDef = e.getFieldDefinition();
		FieldDefinition newDef = e.getNewFieldDefinition();

		MappingWrapper newItem = createStreamField(sd, model.isInputModel());

		String newType = newDef == null ? null : newDef.getType() == "FixedLength" ?
				"Record" : newDef.getType();
		String oldType = oldDef == null ? null : oldDef.getType() == "FixedLength" ?
				"Record" : oldDef.getType();

		MappingWrapper unknown = null;
		boolean bMerged = false;

		// Links are merged only when the new type is known, and a new "Single" type merges only
		// from an old "Single". For example, Record to Single keeps the links on an unknown copy
		// under a generated "UN:SF" id. Each unmerged or failed merge posts a warning.
		if (isMapped(target)) {
			bMerged = (newType != null);
			if (newType != null
					&& newType.equals("Single")) {
				bMerged = (oldType != null && oldType
						.equals("Single"));
			}

			boolean bOK = false;
			if (bMerged) {
				bOK = FlowMapperUtil.mergeField(target, newItem,
						true, false, true);
			} else {
				unknown = target.cloneEx();
				unknown.setUnknown(true);
			}
			if (!bOK) {
				postWarningMessage();
			}
		}

		MappingWrapper topItem = target.getRootItem();
		MappingWrapper newTopItem = topItem.cloneEx(target,
				newItem);

		// When the target had no links to carry, a matching unknown field item may supply links to
		// the new item.
		if (!bMerged && unknown == null) {
			MappingWrapper mergeTarget = searchStreamMergeTarget(newTopItem,
					newItem);
			if (mergeTarget != null) {
				boolean bOK = FlowMapperUtil.mergeField(
						mergeTarget, newItem, true, true, true);
				if (!bOK) {
					postWarningMessage();
				}
				removeUnknown(mergeTarget);
			}
		}

		if (unknown != null) {
			unknown.setSerializeId(generateSerializeId(newTopItem,
					ID_UNKNOWN_STREAM_FIELD));
			newTopItem.addChild(unknown);
		}

		List list = model.getTopLevelItemList();
		list.set(list.indexOf(topItem), newTopItem);
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
	}

	/**
	 * Renames change only labels, so the table is refreshed; mapper variables always live in the
	 * input model.
	 */
	public void itemNameChanged(MappingHolderEvent e) {
		if (_mappings == null) {
			return;
		}
		MappingHolder mh = e.getMappingHolder();
		if (mh == _component.getAdditionalProperty(MAPPER_VARIABLES_NAME)) {
			_mappings.getInputModel().fireTableChanged(false);
		} else {
			MapperTableModel model = getRelatedModel(mh);
			model.fireTableChanged(false);
		}
	}

	/**
	 * Mapper variables are rebuilt in the input model; other property holders are rebuilt in
	 * whichever model holds them. A warning is posted when some link could only be kept on an
	 * unknown item.
	 */
	public void structureChanged(MappingHolderEvent e) {
		if (_mappings == null) {
			return;
		}
		MappingHolder mh = e.getMappingHolder();
		boolean bWarn = false;
		if (mh == _component.getAdditionalProperty(MAPPER_VARIABLES_NAME)) {
			bWarn = structureChanged(mh, _mappings.getInputModel(),
					_mappings.getInputModel().getTopLevelItemEx(
							ID_MAPPER_VARIABLES), true);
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
	 * Rebuilds the holder's item and moves each link to the same-named new item while that item is
	 * still free. A link that cannot move stays on a copy marked unknown, inserted at the old
	 * item's index, and the method then returns true.
	 */
	private boolean structureChanged(MappingHolder mh, MapperTableModel model,
			MappingWrapper oldItem, boolean bMV) {
		boolean ret = false;
		StructureChangeCommand undo = prepareCommand(model.isInputModel());

		MappingWrapper newItem = null;
		if (bMV) {
			newItem = createMapperVariables((CategoryProperty) mh, model
					.isInputModel());
		} else {
			newItem = new MappingWrapper(oldItem.getName(), mh);
			newItem.setSerializeId(mh.getName());
			FlowMapperUtil.buildMappingHolder(newItem, mh, model
					.isInputModel());
		}

		for (Iterator it = new ExpandItemIterator(oldItem); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof MappingItemWrapper)) {
				continue;
			}
			MappingItemWrapper o2 = (MappingItemWrapper) o;
			if (!o2.isLinked()) {
				continue;
			}
			MappingWrapper n2 = FlowMapperUtil.searchItem(newItem, o2
					.getSerializeName(oldItem));
			if (n2 instanceof MappingItemWrapper) {
				MappingItemWrapper n2i = (MappingItemWrapper) n2;
				if (n2i.getConnector() == null) {
					n2i.setConnector(o2.getConnector());
					continue;
				}
			}
			// Keep the link on an unknown copy of the old item
			MappingWrapper unknown = o2.cloneEx();
			unknown.setUnknown(true);
			newItem.insertChild(unknown, o2.getParentEx()
					.indexOfChild(o2));
			ret = true;
		}
		MappingWrapper oldRoot = oldItem.getRootItem();
		MappingWrapper newRoot = (oldRoot == oldItem ? newItem : oldRoot
				.cloneEx(oldItem, newItem));
		List list = model.getTopLevelItemList();
		list.set(list.indexOf(oldRoot), newRoot);
		model.replaceList(list);
		// Undo information
		if (undo != null) {
			undo.replaceInfo(model.getStructureChangeUndoInfo());
		}
		return ret;
	}

	// // //

	private MapperTableModel getRelatedModel(StreamDefinition sd) {
		// The output model is chosen only when the output connector holds this definition itself
		// and does not pass a stream through.
		ComponentOutputConnector con = (ComponentOutputConnector) _component
				.getDefaultOutputConnector();
		if (!con.isStreamPassThrough() && con.getStreamDefinition() == sd) {
			return _mappings.getOutputModel();
		} else {
			return _mappings.getInputModel();
		}
	}

	/**
	 * Stream variables identical to _outputStreamVariables go to the output model; all others to
	 * the input model.
	 */
	private MapperTableModel getRelatedModel(StreamVariables sv) {
		return (_outputStreamVariables == sv) ? _mappings.getOutputModel()
				: _mappings.getInputModel();
	}

	/**
	 * A holder found among the input-side component items belongs to the input model; anything
	 * else is assumed to belong to the output model.
	 */
	private MapperTableModel getRelatedModel(MappingHolder mh) {
		MappingWrapper item = getRelatedItem(mh, true);
		return (item != null) ? _mappings.getInputModel() : _mappings
				.getOutputModel();
	}

	/**
	 * Finds the item of the component, first in the input model, then in the
	 * output model.
	 */
	private MappingWrapper getRelatedItem(Component c) {
		// A null result means the component has an item in neither model.
		MappingWrapper ret = getRelatedItem(c, true);
		if (ret == null) {
			ret = getRelatedItem(c, false);
		}
		return ret;
	}

	/**
	 * Only known children of the component root are matched; unknown copies of the component are
	 * skipped.
	 */
	private MappingWrapper getRelatedItem(Component c, boolean bInput) {
		if (c == null || _mappings == null) {
			return null;
		}
		MapperTableModel model = bInput ? _mappings.getInputModel()
				: _mappings.getOutputModel();
		MappingWrapper top = model.getTopLevelItemEx(ID_COMPONENT);
		if (top == null) {
			return null;
		}

		for (int i = 0; i < top.getChildCount(); i++) {
			MappingWrapper child = top.getChildEx(i);
			if (!child.isUnknown() && child.getRelatedObject() == c) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Same rule as for holders: input model when the component has an input-side item, output
	 * model otherwise.
	 */
	private MapperTableModel getRelatedModel(Component c) {
		MappingWrapper item = getRelatedItem(c, true);
		return (item != null) ? _mappings.getInputModel() : _mappings
				.getOutputModel();
	}

	/**
	 * Finds the stream item that holds the field item of the stream
	 * definition.
	 */
	private MappingWrapper getRelatedItem(StreamDefinition sd) {
		// On the output side the stream root itself is the item, since it holds only one stream.
		if (sd == null || _mappings == null) {
			return null;
		}
		MapperTableModel model = getRelatedModel(sd);
		if (model.isInputModel()) {
			MappingWrapper top = model.getTopLevelItemEx(ID_STREAM);
			for (int i = 0; i < top.getChildCount(); i++) {
				MappingWrapper child = top.getChildEx(i);
				if (!child.isUnknown()) {
					MappingWrapper child2 = child
							.getChildEx(ID_STREAM_FIELD);
					if (child2 != null && !child2.isUnknown()
							&& child2.getRelatedObject() == sd) {
						return child;
					}
				}
			}
		} else {
			return model.getTopLevelItemEx(ID_STREAM);
		}
		return null;
	}

	/**
	 * This component's own output connector maps to the output stream root; upstream connectors
	 * are matched against known input stream items.
	 */
	private MappingWrapper getRelatedItem(ComponentOutputConnector con) {
		if (con == null) {
			return null;
		}
		if (con == _component.getDefaultOutputConnector()) {
			return _mappings.getOutputModel().getTopLevelItemEx(ID_STREAM);
		}
		MappingWrapper top = _mappings.getInputModel().getTopLevelItemEx(
				ID_STREAM);
		for (int i = 0; i < top.getChildCount(); i++) {
			MappingWrapper child = top.getChildEx(i);
			if (!child.isUnknown() && child.getRelatedObject() == con) {
				return child;
			}
		}
		return null;
	}

	/**
	 * On the input side each stream item's "SD:V" child is checked for these variables; on the
	 * output side the root's "SD:V" child is returned without a check.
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
				if (ret != null && !ret.isUnknown()
						&& ret.getRelatedObject() == sv) {
					return ret;
				}
			}
			return null;
		} else {
			return model.getTopLevelItemEx(ID_STREAM).getChildEx(
					ID_STREAM_VARIABLES);
		}
	}

	/**
	 * Finds the item of the flow variables or of the external variables
	 * owning the field definition.
	 */
	private MappingWrapper getRelatedItem(FieldDefinition fd, boolean bInput) {
		// The flow variables are recognised by identity; any other definition is looked up among
		// the external variable items.
		if (fd == null || _mappings == null) {
			return null;
		}
		MapperTableModel model = bInput ? _mappings.getInputModel()
				: _mappings.getOutputModel();
		if (fd == _flow.getFlowVariables()) {
			return model.getTopLevelItemEx(ID_FLOW_VARIABLES);
		}

		return getRelatedItem(model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES),
				fd);
	}

	/**
	 * Every child is expected to relate to an ExternalVariables object and matches when its
	 * variable definition is fd.
	 */
	private MappingWrapper getRelatedItem(MappingWrapper target, FieldDefinition fd) {
		for (int i = 0; i < target.getChildCount(); i++) {
			MappingWrapper child = target.getChildEx(i);
			ExternalVariables ev = (ExternalVariables) child
					.getRelatedObject();
			if (ev != null && ev.getVariables() == fd) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns null when the model has no external variable root.
	 */
	private MappingWrapper getRelatedItem(ExternalVariables ev, boolean bInput) {
		MapperTableModel model = bInput ? _mappings.getInputModel()
				: _mappings.getOutputModel();
		MappingWrapper evRoot = model.getTopLevelItemEx(ID_EXTERNAL_VARIABLES);
		if (evRoot == null) {
			return null;
		}
		return getRelatedItem(evRoot, ev.getVariables());
	}

	/**
	 * Searches two levels: each component item, then its direct property children.
	 */
	private MappingWrapper getRelatedItem(MappingHolder mh, boolean bInput) {
		if (mh == null) {
			return null;
		}
		MapperTableModel model = bInput ? _mappings.getInputModel()
				: _mappings.getOutputModel();
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		if (cpRoot != null) {
			// Component
			for (int i = 0; i < cpRoot.getChildCount(); i++) {
				MappingWrapper cw = cpRoot.getChildEx(i);
				// Property
				for (int j = 0; j < cw.getChildCount(); j++) {
					MappingWrapper child = cw.getChildEx(j);
					if (child.getRelatedObject() == mh) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collects unknown field items ("UN:SF…") and the "SD:F" child of unknown stream items
	 * ("UN:SD…"). Returns null rather than an empty list when there are none.
	 */
	private List getUnknownStreamFields(MappingWrapper target) {
		List ret = null;
		MappingWrapper child;
		String id;
		int len = target.getChildCount();
		for (int i = 0; i < len; i++) {
			child = target.getChildEx(i);
			id = child.getSerializeId();
			if (id.startsWith(ID_UNKNOWN_STREAM_FIELD)) {
				if (ret == null) {
					ret = new ArrayList();
				}
				ret.add(child);
			} else if (id.startsWith(ID_UNKNOWN_STREAM)
					&& child.getChildEx(ID_STREAM_FIELD) != null) {
				if (ret == null) {
					ret = new ArrayList();
				}
				ret.add(child.getChildEx(ID_STREAM_FIELD));
			}
		}
		return ret;
	}

	/**
	 * Collects the "SD:V" child of each unknown stream item; null when there is none.
	 */
	private List getUnknownStreamVariables(MappingWrapper target) {
		List ret = null;
		MappingWrapper child;
		String id;
		int len = target.getChildCount();
		for (int i = 0; i < len; i++) {
			child = target.getChildEx(i);
			id = child.getSerializeId();
			if (id.startsWith(ID_UNKNOWN_STREAM)
					&& child.getChildEx(ID_STREAM_VARIABLES) != null) {
				if (ret == null) {
					ret = new ArrayList();
				}
				ret.add(child.getChildEx(ID_STREAM_VARIABLES));
			}
		}
		return ret;
	}

	/**
	 * Looks up the unknown record-number item, id "SD:NO".
	 */
	private MappingWrapper getUnknownRecordNo(MappingWrapper sdRoot,
			ComponentOutputConnector con) {
		return getUnknownRecordItem(sdRoot, ID_RECORD_NO, con);
	}

	/**
	 * Looks up the unknown record-count item, id "SD:COUNT".
	 */
	private MappingWrapper getUnknownRecordCount(MappingWrapper sdRoot,
			ComponentOutputConnector con) {
		return getUnknownRecordItem(sdRoot, ID_RECORD_COUNT, con);
	}

	/**
	 * Searches the unknown streams from the end for the item with the id,
	 * preferring the one related to the connector.
	 */
	private MappingWrapper getUnknownRecordItem(MappingWrapper sdRoot,
			String id, ComponentOutputConnector con) {
		// With a null con the last matching item is returned. Otherwise an item under the
		// connector's own unknown stream wins, and the fallback is the last match in child order.
		MappingWrapper reserve = null;
		MappingWrapper child;
		int len = sdRoot.getChildCount();
		for (int i = len - 1; i >= 0; i--) {
			child = sdRoot.getChildEx(i);
			if (child.getSerializeId().startsWith(ID_UNKNOWN_STREAM)
					&& child.getChildEx(id) != null) {
				MappingWrapper item = child
						.getChildEx(id);
				if (con == null || child.getRelatedObject() == con) {
					return item;
				} else if (reserve == null) {
					reserve = item;
				}
			}
		}
		return reserve;
	}

	/**
	 * Finds the unknown stream field the new item should be merged into:
	 * one with the same stream definition, preferably under the same
	 * connector, otherwise the last one that can be merged.
	 */
	private MappingWrapper searchStreamMergeTarget(MappingWrapper sdRoot,
			MappingWrapper newItem) {
		// A stream without a field definition has nothing to merge.
		StreamDefinition sd = (StreamDefinition) newItem.getRelatedObject();
		FieldDefinition fd = sd.getFieldDefinition();
		if (fd == null) {
			return null;
	}

		List list = getUnknownStreamFields(sdRoot);
		if (list == null) {
			return null;
		}

		int len = list.size();
		MappingWrapper targetItem = null;
		int targetCount = 0;
		// The backward scan leaves targetItem on the earliest matching item and counts all items
		// that share the stream definition.
		for (int i = len - 1; i >= 0; i--) {
			MappingWrapper item = (MappingWrapper) list.get(i);
			Object o = item.getRelatedObject();
			if (o == sd) {
				targetItem = item;
				targetCount++;
			}
				}

		if (targetItem != null) {
			if (targetCount == 1) {
				return targetItem;
			}
			// With several candidates, one whose parent relates to the same connector as the new
			// item's parent is preferred; failing that, the earliest candidate is used.
			MappingWrapper newParent = newItem.getParentEx();
			if (newParent != null
					&& newParent.getRelatedObject() instanceof ComponentOutputConnector) {
			  for (int i = len - 1; i >= 0; i--) {
				MappingWrapper item = (MappingWrapper) list.get(i);
				Object o = item.getRelatedObject();
				if (o == sd) {
					MappingWrapper itemParent = item.getParentEx();
					if (itemParent != null
							&& itemParent.getRelatedObject() == newParent
									.getRelatedObject()) {
						return item;
					}
				}
			  }
			}
		return targetItem;
		}

			// Without a candidate sharing the definition, the last item that checkMerge accepts is
			// chosen.
			for (int i = len - 1; i >= 0; i--) {
				MappingWrapper item = (MappingWrapper) list.get(i);
				if (FlowMapperUtil.checkMerge(item, newItem, true, true)) {
					return item;
				}
			}
		return null;
	}

	/**
	 * Picks the unknown stream variables sharing the most field names with
	 * the new item.
	 */
	private MappingWrapper searchStreamVariablesMergeTarget(
			MappingWrapper sdRoot, MappingWrapper newItem) {
		// Counts, for each unknown group, how many of the variables' field names it has as
		// children; a strictly greater count is needed to replace the current pick. For example,
		// counts 2, 3, 3 pick the second group, and all zero gives null.
		StreamVariables sv = (StreamVariables) newItem.getRelatedObject();
		if (sv == null || sv.size() == 0) {
			return null;
		}

		List list = getUnknownStreamVariables(sdRoot);
		if (list == null) {
			return null;
		}

		MappingWrapper target = null;
		int targetCount = 0;
		MappingWrapper item;
		for (int i = 0; i < list.size(); i++) {
			item = (MappingWrapper) list.get(i);
			int cnt = 0;
			for (int j = 0; j < sv.size(); j++) {
				Field f = sv.getField(j);
				if (item.getChildEx(f.getName()) != null) {
					cnt++;
				}
			}
			if (cnt > targetCount) {
				targetCount = cnt;
				target = item;
			}
		}

		return target;
	}

	// // //

	protected StructureChangeCommand prepareCommand(boolean bInput) {
		if (_mappings == null || !_mappings.hasContext()) {
		return null;
		}

		FlowMappingContext fmc = (FlowMappingContext) _mappings
				.getContext();
		// checkStructure runs before the last undo edit is read.
		fmc.checkStructure();

		UndoManager um = fmc.getUndoManager();
		UndoableEdit undo = um.lastEdit();
		DualStructureChangeCommand dscc = null;
		if (undo instanceof DualStructureChangeCommand) {
			dscc = (DualStructureChangeCommand) undo;
		} else {
			dscc = new DualStructureChangeCommand();
			um
					.undoableEditHappened(new UndoableEditEvent(this, dscc));
		}
		StructureChangeCommand scc = (bInput) ? dscc.getCommandForInput()
				: dscc.getCommandForOutput();
		if (scc == null) {
			MapperTableModel model = (bInput) ? _mappings.getInputModel()
					: _mappings.getOutputModel();
			scc = new StructureChangeCommand(model, model
					.getStructureChangeUndoInfo(), null);
			if (bInput) {
				dscc.setCommandForInput(scc);
			} else {
				dscc.setCommandForOutput(scc);
			}
		}
		return scc;
	}

	/**
	 * During a batch the controller is only queued; otherwise a message built from format entry
	 * 2266 and the component name is posted, and a double click on it opens the mappings.
	 */
	private void postWarningMessage() {
		if (__bBeginUpdate) {
			addWarning(this);
			return;
		}

		final Application app = Application.getInstance();
		String text = BuilderInfo.getInstance().getFormatString(
				2266, _component.getName());
		Message msg = new Message(text, 2) {
			public void doubleClick(MouseEvent e) {
				app.setCurrentContext(_mappings.getContext());
			}
		};
		app.postMessage(msg);
	}

	/**
	 * A null item prints a stack trace and counts as not mapped. A leaf counts when it is a linked
	 * MappingItemWrapper; an item with children counts when any item the ExpandItemIterator yields
	 * is linked.
	 */
	private static boolean isMapped(MappingWrapper item) {
		if (item == null) {
			Thread.dumpStack();
			return false;
		}
		if (item.getChildCount() == 0) {
			if (item instanceof MappingItemWrapper) {
				return ((MappingItemWrapper) item).isLinked();
			} else {
				return false;
			}
		}

		Iterator it = new ExpandItemIterator(item);
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof MappingItemWrapper) {
				MappingItemWrapper target = (MappingItemWrapper) o;
				if (target.isLinked()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Index of the first unknown child, or the child count when there is none, so new items go
	 * before unknowns or at the end.
	 */
	private int indexOfUnknownChild(MappingWrapper parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildEx(i).isUnknown()) {
				return i;
			}
		}
		return parent.getChildCount();
	}

	/**
	 * True when any top-level item of the model reports unknown items.
	 */
	private boolean hasUnknown(MapperTableModel model) {
		int len = model.getTopLevelItemCount();
		for (int i = 0; i < len; i++) {
			MappingWrapper item = model.getTopLevelItem(i);
			if (item.hasUnknown()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasUnknown() {
		if (_mappings != null) {
			if (hasUnknown(_mappings.getInputModel())) {
				return true;
			}
			if (hasUnknown(_mappings.getOutputModel())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the first number that gives an id not used by a child.
	 */
	private static String generateSerializeId(MappingWrapper parent, String id) {
		// For example, "UN:SD" under a parent that already has "UN:SD1" gives "UN:SD2".
		int suffix = 1;
		String result = id + Integer.toString(suffix++);
		while (parent.getChildEx(result) != null) {
			result = id + Integer.toString(suffix++);
		}
		return result;
	}

	/**
	 * Orders mapping items by the position of their related object in a given list. Objects not in
	 * the list count as Integer.MAX_VALUE, so they come after all listed ones and compare equal to
	 * each other; for the list [B, A], items for A, X and B sort as B, A, X.
	 */
	private static class MIComparator implements Comparator {

		private List _list;

		public MIComparator(List list) {
			_list = list;
		}

		public int compare(Object o1, Object o2) {
			o1 = ((MappingWrapper) o1).getRelatedObject();
			o2 = ((MappingWrapper) o2).getRelatedObject();
			int idx1 = _list.indexOf(o1);
			int idx2 = _list.indexOf(o2);
			if (idx1 == -1) {
				idx1 = Integer.MAX_VALUE;
			}
			if (idx2 == -1) {
				idx2 = Integer.MAX_VALUE;
			}
			return idx1 < idx2 ? -1 : (idx1 == idx2 ? 0 : 1);
		}

	}

	// // //

	public void preparePaste(Selection sel, Flow flow) {
		if (_mappings == null) {
			return;
		}

		_bPasteFlag = true;

		StreamDefinition sd = null;
		MappingWrapper sdRoot = _mappings.getInputModel().getTopLevelItemEx(
				ID_STREAM);

		// The scan runs backward because unmatched items are removed and re-appended at the end,
		// where the loop does not visit them again.
		for (int i = sdRoot.getChildCount() - 1; i >= 0; i--) {
			MappingWrapper sdw = sdRoot.getChildEx(i);
			if (sdw.isUnknown()) {
				continue;
			}

			ComponentOutputConnector con = (ComponentOutputConnector) searchConnectorByName(
					sel, sdw.getName(), false);
			sd = null;
			if (con != null) {
				sd = con.getStreamDefinition();
				if (sd == null) {
					// Stream passed through from upstream
					sd = searchStreamByLink(con, sel);
				}
			}
			// An unmatched item is dropped or, when it carries links, re-added as an unknown
			// stream under a generated "UN:SD" id without its removable unknown children.
			if (con == null || sd == null) {
				sdRoot.removeChild(sdw);
				if (isMapped(sdw)) {
					sdw.setName("Unknown");
					sdw.setSerializeId(generateSerializeId(sdRoot,
							ID_UNKNOWN_STREAM));
					sdw.setUnknown(true);
					for (int j = sdw.getChildCount() - 1; j >= 0; j--) {
						MappingWrapper child = sdw.getChildEx(j);
						if (child.isRemovableUnknown()) {
							sdw.removeChild(child);
						}
					}
					sdRoot.addChild(sdw);
				}
			} else {
				preparePasteForInputStream(sdw, con, sd, sel);
			}
		}

		ComponentOutputConnector ocon = (ComponentOutputConnector) _component
				.getDefaultOutputConnector();
		sdRoot = _mappings.getOutputModel().getTopLevelItemEx(ID_STREAM);
		if (sdRoot != null) {
			// The output stream item gets a fresh Item equal in name to the one createOutputRoot
			// makes.
			preparePasteForOutputStream(sdRoot.getChildEx(0));
		}

		preparePasteForComponent(_mappings.getInputModel(), sel);
		preparePasteForComponent(_mappings.getOutputModel(), sel);

	}

	/**
	 * Ends the paste mode, rebinds the variable trees to the target flow, and subscribes to the
	 * upstream output connectors.
	 */
	public void endPaste(Selection sel, Flow flow) {
		if (_mappings == null) {
			return;
		}
		_bPasteFlag = false;

		preparePasteForVariables(_mappings.getInputModel(), flow);
		preparePasteForLink(_component);
	}

	private Connector searchConnectorByName(Selection sel, String name,
			boolean bInput) {
		Connector ret = null;

		// A component matches when the item name starts with its name, and a connector matches on
		// its full presentation name. If several components match, the last one in the selection
		// wins.
		for (int i = 0; i < sel.getObjectCount(); i++) {
			Component c = (Component) sel.getObject(i);
			if (!name.startsWith(c.getName())) {
				continue;
			}
			for (Iterator it = (bInput) ? c.getInputConnectors() : c
					.getOutputConnectors(); it.hasNext();) {
				Connector con = (Connector) it.next();
				if (con.getPresentationName().equals(name)) {
					ret = con;
					break;
				}
			}
		}

		if (ret == null) {
			return null;
		}

		// The connector must also be linked to this component inside the selection, directly or
		// through unmappable components; otherwise null is returned.
		Connector con1 = bInput ? _component.getDefaultOutputConnector() : ret;
		Connector con2 = bInput ? ret : _component.getDefaultInputConnector();
		List checkedList = new ArrayList();
		if (isLinkExists(sel, con1, con2, checkedList)) {
			return ret;
		}

		return null;
	}

	/**
	 * Checks recursively, across unmappable components, whether the
	 * connectors are linked in the selection.
	 */
	private static boolean isLinkExists(Selection sel, Connector con1,
			Connector con2,List checkedList) {
		// From con1 it follows links forward into unmappable components; toward con2 it follows
		// links backward from unmappable components. A pair is recorded before each recursive
		// step, and meeting a recorded pair counts as linked.
		for (int i = 0; i < sel.getLinkCount(); i++) {
			Link link = sel.getLink(i);

			if (link.getStartConnector() == con1) {
				if (link.getEndConnector() == con2) {
					return true;
				}

				if (link.getEndConnector().getOwnerObject() instanceof UnmappableComponent) {
					UnmappableComponent uc = (UnmappableComponent)link.getEndConnector().getOwnerObject();
					if (isChecked(checkedList,uc.getDefaultOutputConnector(),con2)) {
						return true;
					}
					checkedList.add(new Pair(con1,con2));
					if ((isLinkExists(sel,uc.getDefaultOutputConnector(), con2,checkedList))) {
						return true;
					}
				}
			} else if (link.getEndConnector() == con2) {
				if (link.getStartConnector().getOwnerObject() instanceof UnmappableComponent) {
					UnmappableComponent uc = (UnmappableComponent)link.getStartConnector().getOwnerObject();
					if (isChecked(checkedList,con1,uc.getDefaultInputConnector())) {
						return true;
					}
					checkedList.add(new Pair(con1,con2));
					if ((isLinkExists(sel,con1, uc.getDefaultInputConnector(),checkedList))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Matches a component in the selection by exact name and then requires a link between it and
	 * this component inside the selection, in the direction given by bInput.
	 */
	private Component searchComponentByName(Selection sel, String name,
			boolean bInput) {
		Component ret = null;

		for (int i = 0; i < sel.getObjectCount(); i++) {
			Component c = (Component) sel.getObject(i);
			if (name.equals(c.getName())) {
				ret = c;
				break;
			}
		}

		if (ret == null) {
			return null;
		}

		Component c1 = bInput ? ret : _component;
		Component c2 = bInput ? _component : ret;
		List checkedList = new ArrayList();
		if (isLinkExists(sel, c1, c2, checkedList)) {
			return ret;
		}

		return null;
	}

	/**
	 * Checks recursively, across unmappable components, whether the
	 * components are linked in the selection.
	 */
	private static boolean isLinkExists(Selection sel, Component c1,
			Component c2,List checkedList) {
		// Same walk as the connector version, one component at a time: from c1 forward through
		// unmappable components, and toward c2 backward through them.
		for (int i = 0; i < sel.getLinkCount(); i++) {
			Link link = sel.getLink(i);
			Component sc = (Component) link.getStartConnector().getOwnerObject();
			Component ec = (Component) link.getEndConnector().getOwnerObject();
			if (sc == c1) {
				if (ec== c2) {
					return true;
				}
				if (ec instanceof UnmappableComponent) {
					if (isChecked(checkedList,ec,c2)) {
						return true;
					}
					checkedList.add(new Pair(c1,c2));
					if (isLinkExists(sel, (Component)link.getEndConnector().getOwnerObject(), c2,checkedList)) {
						return true;
					}
				}
			} else if (ec == c2) {
				if (sc instanceof UnmappableComponent) {
					if (isChecked(checkedList,c1,ec)) {
						return true;
					}
					checkedList.add(new Pair(c1,c2));
					if (isLinkExists(sel, c1, (Component)link.getStartConnector().getOwnerObject(),checkedList)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * @return true if the list holds a pair of exactly o1 and o2.
	 */
	private static boolean isChecked(List list, Object o1, Object o2) {
		// Pairs are compared by identity, in the order given.
		for(int i = 0; i < list.size(); i++){
			Pair p = (Pair) list.get(i);
			if (p.first == o1 && p.second == o2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binds the pasted input stream item to the connector and its stream
	 * variables.
	 */
	private void preparePasteForInputStream(MappingWrapper sdw,
			ComponentOutputConnector con, StreamDefinition sd, Selection sel) {
		// The related connector is set even when the item has no "SD:V" child.
		sdw.setRelatedObject(con);

		if (sd != null) {
			MappingWrapper svw = sdw.getChildEx(ID_STREAM_VARIABLES);
			if (svw == null) {
				return;
			}
			// Fresh stream variables are filled from the connector, set up and then bound to the
			// existing "SD:V" child, so the pasted links stay on their items.
			StreamVariables sv = new StreamVariables();
			con.mergeStreamVariables(sv);
			sv.setup();
			sv.removeFieldDefinitionListener(this);
			sv.addFieldDefinitionListener(this);

			FlowMapperUtil.bindMappingHolder(svw, sv);
		}
	}

	private void preparePasteForOutputStream(MappingWrapper sdw) {
		MappingItem item = new Item(UI.MAPPING_OUTPUT
				+ Integer.toString(1), MappingIcons.ICON_FUNC_OUTPUT_VALUE);
		sdw.setRelatedObject(item);
	}

	/**
	 * Walks upstream inside the selection through pass-through connectors and returns the first
	 * stream definition found, or null.
	 */
	private StreamDefinition searchStreamByLink(ComponentOutputConnector con,
			Selection sel) {
		if (!con.isStreamPassThrough()) {
			return null;
		}
		ComponentInputConnector icon = con.getPassThroughConnector();
		if (icon == null) {
			return null;
		}
		for (int i = 0; i < sel.getLinkCount(); i++) {
			Link link = sel.getLink(i);
			if (link.getEndConnector() == icon) {
				ComponentOutputConnector con2 = (ComponentOutputConnector) link
						.getStartConnector();
				if (con2.getStreamDefinition() != null) {
					return con2.getStreamDefinition();
				} else if (con2.isStreamPassThrough()) {
					StreamDefinition sd = searchStreamByLink(con2, sel);
					if (sd != null) {
						return sd;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Rebinds component items to the pasted components with the same name that are linked to this
	 * component. The backward loop allows removal while iterating. An unmatched item is removed,
	 * and copies of its linked children go into the "UN:CP" group, created when absent.
	 */
	private void preparePasteForComponent(MapperTableModel model, Selection sel) {
		MappingWrapper cpRoot = model.getTopLevelItemEx(ID_COMPONENT);
		if (cpRoot == null) {
			return;
		}

		for (int i = cpRoot.getChildCount() - 1; i >= 0; i--) {
			MappingWrapper cpw = cpRoot.getChildEx(i);
			Component c = searchComponentByName(sel, cpw.getName(), model
					.isInputModel());
			if (c != null) {
				cpw.setRelatedObject(c);
			} else {
				cpRoot.removeChild(cpw);
				if (isMapped(cpw)) {
					MappingWrapper unknown = cpRoot
							.getChildEx(ID_UNKNOWN_COMPONENT);
					if (unknown == null) {
						unknown = new MappingWrapper("Unknown");
						unknown.setSerializeId(ID_UNKNOWN_COMPONENT);
						unknown.setUnknown(true);
						cpRoot.addChild(unknown);
					}
					for (int j = 0; j < cpw.getChildCount(); j++) {
						MappingWrapper child = cpw.getChildEx(j);
						if (isMapped(child)) {
							MappingWrapper child2 = child.cloneEx();
							unknown.addChild(child2);
							FlowMapperUtil.cleanRemovableUnknown(child2);
						}
					}
				}
				continue;
			}

			c.removePropertyEditableListener(this);
			c.addPropertyEditableListener(this);

			FlowMapperUtil.bindMappingHolder(cpw, c);
			Iterator it;
			MappingHolderEx mh;
			MappingWrapper mhw;
			// Property holder items are bound by the holder's name; holders without a pasted item
			// are left out.
			for (it = c.getAdditionalProperties(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof MappingHolderEx) {
					mh = (MappingHolderEx) o;
					mhw = cpw.getChildEx(mh.getName());
					if (mhw != null) {
						mh.removeMappingHolderListener(this);
						mh.addMappingHolderListener(this);

						FlowMapperUtil.bindMappingHolder(mhw, mh);
					}
				}
			}

			MappingWrapper execCnt = cpw
					.getChildEx(ITEM_EXECUTE_COUNT.getId());
			if (execCnt != null) {
				execCnt.setRelatedObject(ITEM_EXECUTE_COUNT);
			}
			MappingWrapper exStr = cpw
					.getChildEx(ITEM_EXCEPTION_STRING.getId());
			if (exStr != null) {
				exStr.setRelatedObject(ITEM_EXCEPTION_STRING);
			}
		}
	}

	/**
	 * Rebinds flow variable children to same-named fields of the target flow; those without a
	 * field are marked unknown, then removable unknowns are cleaned. External variables follow,
	 * and the system variables are rebuilt with their links merged in, or all marked unknown when
	 * the flow has none.
	 */
	private void preparePasteForVariables(MapperTableModel model, Flow flow) {
		MappingWrapper fvw = model.getTopLevelItemEx(ID_FLOW_VARIABLES);
		VariableDefinition fv = flow.getFlowVariables();

		fv.removeFieldDefinitionListener(this);
		fv.addFieldDefinitionListener(this);

		fvw.setRelatedObject(fv);

		MappingWrapper child;
		Field f;
		for (int i = 0; i < fvw.getChildCount(); i++) {
			child = fvw.getChildEx(i);
			f = fv.getField(child.getName());
			if (f != null) {
				child.setRelatedObject(f);
			} else {
				child.setUnknown(true);
			}
		}
		FlowMapperUtil.cleanRemovableUnknown(fvw);

		preparePasteForExternalVariables(model
				.getTopLevelItemEx(ID_EXTERNAL_VARIABLES), flow
				.getExternalVariables(), model.isInputModel());

		MappingWrapper svw = model.getTopLevelItemEx(ID_SYSTEM_VARIABLES);
		if (svw != null) {
			NameDef[] defs = flow.getSystemVariables();
			if (defs == null) {
				for (int i = 0; i < svw.getChildCount(); i++) {
					child = svw.getChildEx(i);
					child.setUnknown(true);
				}
			} else {
				MappingWrapper newRoot = createSystemVariables(defs);
				FlowMapperUtil
						.mergeField(svw, newRoot, false, true, true);
				// Removing the system root and adding the new one puts it last, where
				// createInputModel placed it.
				model.remove(svw);
				model.add(newRoot);
			}
		}
	}

	private void preparePasteForExternalVariables(MappingWrapper evRoot,
			List list, boolean bInput) {
		MappingWrapper oldItem;
		// The passed list is reused to collect the items to add: first a new item per
		// ExternalVariables, merged with the same-named old item, then the old items without a
		// counterpart that carry links, marked unknown. Unlinked old items are dropped.
		if (list != null) {
			Map map = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				ExternalVariables ev = (ExternalVariables) list.get(i);
				MappingWrapper newItem = createExternalVariables(ev, bInput);
				oldItem = evRoot.getChildEx(ev
						.getName());
				if (oldItem != null) {
					FlowMapperUtil.mergeField(oldItem, newItem, false,
							true, true);
				}
				list.set(i, newItem);
				map.put(ev.getName(), newItem);
			}
			// Old items without a new counterpart stay only as unknown if mapped
			for (int i = evRoot.getChildCount() - 1; i >= 0; i--) {
				oldItem = evRoot.getChildEx(i);
				evRoot.removeChild(oldItem);
				if (map.get(oldItem.getName()) == null) {
					if (isMapped(oldItem)) {
						oldItem.setUnknown(true);
						list.add(oldItem);
					}
				}
			}
			for (int i = 0; i < list.size(); i++) {
				evRoot.addChild((MappingWrapper) list.get(i));
			}
		} else {
			// No external variables: keep mapped items as unknown
			for (int i = evRoot.getChildCount() - 1; i >= 0; i--) {
				oldItem = evRoot.getChildEx(i);
				if (isMapped(oldItem)) {
					oldItem.setUnknown(true);
				} else {
					evRoot.removeChild(oldItem);
				}
			}
		}
	}

	/**
	 * Registers as listener on the output connectors feeding the component,
	 * looking through unmappable components.
	 */
	private void preparePasteForLink(Component c) {
		ComponentInputConnector icon = (ComponentInputConnector) c
				.getDefaultInputConnector();
		// Links from unmappable components are followed recursively to their own inputs, so only
		// real upstream connectors get this listener.
		for (int i = 0; i < icon.getLinkCount(); i++) {
			Link link = icon.getLink(i);
			ComponentOutputConnector con = (ComponentOutputConnector) link
					.getStartConnector();
			Component c2 = (Component) con.getOwnerObject();
			if (c2 instanceof UnmappableComponent) {
				preparePasteForLink(c2);
			} else {
				con.removeComponentOutputConnectorListener(this);
				con.addComponentOutputConnectorListener(this);
			}
		}
	}

	/**
	 * Resolves a serialized mapping name. If it is not found directly, the
	 * part below the second level is searched in each stream or component
	 * item.
	 */
	public MappingItemWrapper resolveMapping(String serializeName, boolean bInput) {
		// Tokens are split on '/'. For "SD/x/F/y" the tokens are SD, x, F and y, and when the
		// direct search fails "F/y" is searched in each stream item, on the input side only. "CP"
		// names are handled the same way in each component item; other roots give null.
		MapperTableModel model = bInput ? _mappings.getInputModel() : _mappings
				.getOutputModel();
		MappingWrapper ret = FlowMapperUtil.searchItem(model,
				serializeName);

		if (ret != null && ret instanceof MappingItemWrapper) {
			return (MappingItemWrapper) ret;
		}

		StringTokenizer st = new StringTokenizer(serializeName, "/");
		if (st.countTokens() == 0) { // Assert.
			return null;
		}
		String[] tokens = new String[st.countTokens()];
		int idx = 0;
		while (st.hasMoreTokens()) {
			tokens[idx++] = st.nextToken();
		}
		String strRoot = tokens[0];

		if (strRoot.equals("SD")) {
			if (bInput) {
				StringBuffer buf = new StringBuffer();
				for (int i = 2; i < tokens.length; i++) {
					if (i != 2)
						buf.append('/');
					buf.append(tokens[i]);
				}
				String name = buf.toString();
				MappingWrapper sdRoot = model.getTopLevelItemEx("SD");
				for (int i = 0; i < sdRoot.getChildCount(); i++) {
					MappingWrapper sdw = sdRoot.getChildEx(i);
					ret = FlowMapperUtil.searchItem(sdw, name);
					if (ret != null && ret instanceof MappingItemWrapper) {
						return (MappingItemWrapper) ret;
					}
				}
			}
		} else if (strRoot.equals("CP")) {
			StringBuffer buf = new StringBuffer();
			for (int i = 2; i < tokens.length; i++) {
				if (i != 2) {
					buf.append('/');
				}
				buf.append(tokens[i]);
			}
			String name = buf.toString();
			MappingWrapper sdRoot = model.getTopLevelItemEx(ID_COMPONENT);
			for (int i = 0; i < sdRoot.getChildCount(); i++) {
				MappingWrapper cpw = sdRoot.getChildEx(i);
				ret = FlowMapperUtil.searchItem(cpw, name);
				if (ret != null && ret instanceof MappingItemWrapper) {
					return (MappingItemWrapper) ret;
				}
			}
		} else if (strRoot.equals(ID_MAPPER_VARIABLES)) {
		} else if (strRoot.equals(ID_FLOW_VARIABLES)) {
		} else if (strRoot.equals(ID_EXTERNAL_VARIABLES)) {
		}
		return null;
	}

	/**
	 * Looks up the property's item among the output-side component items and returns the
	 * presentation name of the start connector of its first link, that is, the source mapped onto
	 * the property. It returns null when there are no mappings, no item, or no link.
	 */
	public String getComponentPropertyMapping(Component c, String propName) {
		if (_mappings == null) {
			return null;
		}
		MappingWrapper cw = getRelatedItem(c, false);
		if (cw == null) {
			return null;
		}
		MappingWrapper ret = FlowMapperUtil.searchItem(cw, propName);
		if (ret == null) {
			return null;
		}
		if (!(ret instanceof MappingItemWrapper)) {
			return null;
		}

		MappingItemWrapper mi = (MappingItemWrapper) ret;
		Connector mcon = mi.getConnector();
		if (mcon == null || mcon.getLinkCount() == 0) {
			return null;
		}
		Connector con = mcon.getLink(0).getStartConnector();
		return con.getPresentationName();
	}

}
