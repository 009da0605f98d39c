/*
 * Reacts to a watched property's new value by running a configured list of actions against the
 * object that owns the property. setup reads an XML element whose Case children map one or more
 * values to action lists and whose Default child gives a fallback list; each list is built from
 * its Target, AdditionalTarget, Connector, Output, Icon and Message children. propertyChanged
 * looks up the value's string form, runs each action on the owning BaseObject, adds any returned
 * undo edits to the event, and asks for a property panel rebuild when an action reports a
 * structural change. The map is filled by setup and only read afterwards; clone goes through
 * Object.clone, so a clone shares the same map.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Properties;
import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorCommand;
import com.pelvonia.asteria.flowbuilder2.command.FunctionOutputCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionOutputConnector;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage2;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.util.LabelIcon;
import com.pelvonia.asteria.flowbuilder2.util.TileIcon;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimplePropertyController implements PropertyChangeListener, MetaData, Cloneable {
	/**
	 * The class object serves as the fallback key because no case string can ever equal it.
	 */
	private static final Object DEFAULT_KEY = SimplePropertyController.class;
	private static final String E_CASE = "Case";
	private static final String E_DEFAULT = "Default";
	private static final String E_TARGET = "Target";
	private static final String E_ADDITIONAL_TARGET = "AdditionalTarget";
	private static final String E_ICON = "Icon";
	private static final String E_MESSAGE = "Message";
	private static final String A_LABEL = "label";
	private static final String A_LEVEL = "level";
	private static final String A_VALUE = "value";
	private static final String A_NAME = "name";
	private static final String A_FILENAME = "filename";
	private static final String A_VISIBLE = "visible";
	private static final String A_READONLY = "readonly";
	private static final String A_SET = "set";
	private static final String A_SETNULL = "setNull";
	private static final String A_TARGET = "target";
	private static final String A_DEFINE_STREAM = "defineStream";
	private static final String E_CONNECTOR = "Connector";
	private static final String A_TARGET_STATE = "targetState";
	private static final String A_TARGET_INDEX = "targetIndex";
	private static final String A_ACTION = "action";
	private static final String E_OUTPUT = "Output";
	private static final String A_COUNT = "count";
	private static final String A_TILE_ICON = "tileIcon";
	
	/**
	 * Keys are case strings or DEFAULT_KEY, values are ChangeAction arrays; one array may be
	 * stored under several keys when a Case lists several values.
	 */
	private Map _map = new HashMap();

	public SimplePropertyController() {
	}

	/**
	 * Matches element children by local name only, so a namespace prefix on the element makes no
	 * difference.
	 */
	private static boolean isTarget(Node node, String name) {
		return node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName());
	}
	
	/**
	 * Only direct children are read. A later Case with the same value, or a second Default,
	 * replaces the earlier mapping, and calling setup again adds to the map without clearing it.
	 */
	public void setup(Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, E_CASE)) {
				processCase((Element) node);
			} else if (isTarget(node, E_DEFAULT)) {
				processDefault((Element) node);
			}
		}
	}
	
	private void processCase(Element el) {
		String value = el.getAttribute(A_VALUE);
		ChangeAction[] array = getChangeActions(el);
		if (array == null) {
			return;
		}
		// An empty value is stored under "", which is what propertyChanged looks up when the
		// property's string value is null or empty.
		if (value.length() == 0) {
			_map.put(value, array);
		} else {
			// Values are split on CR and LF, so value "a\nb" registers the same action array under
			// both "a" and "b"; blank lines are skipped.
			StringTokenizer st = new StringTokenizer(value, "\r\n");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s != null && s.length() > 0) {
					_map.put(s, array);
				}
			}
		}
	}
	
	private void processDefault(Element el) {
		ChangeAction[] array = getChangeActions(el);
		if (array == null) {
			return;
		}
		_map.put(DEFAULT_KEY, array);
	}
	
	/**
	 * Actions keep document order, and unknown children are ignored. A Case with no recognised
	 * children yields a zero-length array, which still counts as a match and so suppresses the
	 * Default list.
	 */
	private ChangeAction[] getChangeActions(Element el) {
		List list = new ArrayList();
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, E_TARGET)) {
				list.add(new PropertyChangeAction((Element) node));
			} else if (isTarget(node, E_ADDITIONAL_TARGET)) {
				list.add(new AdditionalPropertyChangeAction((Element) node));
			} else if (isTarget(node, E_CONNECTOR)) {
				list.add(new ConnectorChangeAction((Element) node));
			} else if (isTarget(node, E_OUTPUT)) {
				list.add(new OutputChangeAction((Element) node));
			} else if (isTarget(node, E_ICON)) {
				list.add(new IconChangeAction((Element) node));
			} else if (isTarget(node, E_MESSAGE)) {
				list.add(new MessageAction((Element) node));
			}
		}
		ChangeAction[] array = new ChangeAction[list.size()];
		return (ChangeAction[]) list.toArray(array);
	}

	/**
	 * Matching is an exact string comparison on the new value. Actions run in list order, so a
	 * later action sees the effects of earlier ones, and the panel refresh happens once after all
	 * of them.
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		// A property with no holder has nothing to act on, so the event is ignored.
		if (e.getProperty().getOwner() == null) {
			return;
		}
		String value = e.getProperty().getValueAsString();
		if (value == null) {
			value = "";
		}
		ChangeAction[] actions = (ChangeAction[]) _map.get(value);
		if (actions == null) {
			actions = (ChangeAction[]) _map.get(DEFAULT_KEY);
			if (actions == null) {
				return;
			}
		} 
		BaseObject obj = getOwnerObject(e.getProperty());
		UndoManager um = UndoManager.getCurrentUndoManager();
		// True while the undo manager is replaying edits; actions then skip value sets and
		// connector or output edits, since replaying the recorded edits restores those.
		boolean bUndoProcess = um != null && um.inProcess();
		// まず値をチェンジ
		boolean bChangeVisible = false;
		for (int i = 0; i < actions.length; i++) {
			ChangeAction ca = actions[i];
			UndoableEdit undo = ca.change(obj, e.getProperty().getOwner(), bUndoProcess);
			if (undo != null) {
				e.addUndo(undo);
			}
			// The flag lives on the action instance and is never cleared by change, so once a
			// PropertyChangeAction has flipped visibility it reports true on every later run.
			bChangeVisible |= ca.isChangeVisible();
		}
		if (bChangeVisible) {
			// 可視属性の非可視属性の変更があったら、プロパティパネルの構造を更新
			PropertyHolder ph = e.getProperty().getOwner();
			// A BaseObject owner is notified in preference to the holder; a holder that is neither
			// gets no notification.
			if (obj != null) {
				obj.fireStructureChanged();
			} else if (ph instanceof AbstractPropertyEditable) {
				((AbstractPropertyEditable) ph).firePropertyStructureChanged();
			}
		}
	}
	
	/**
	 * Resolves the holder to a BaseObject: the holder itself, the owner of a Properties group, or
	 * the object owning a stream definition's connector; null otherwise.
	 */
	protected static BaseObject getOwnerObject(Property prop) {
		PropertyHolder ph = prop.getOwner();
		if (ph instanceof BaseObject) {
			return (BaseObject) ph;
		} else if (ph instanceof Properties) {
			return ((Properties) ph).getOwner();
		} else if (ph instanceof StreamDefinition) {
			ComponentConnector con = ((StreamDefinition) ph).getOwnerConnector();
			if (con != null) {
				return con.getOwnerObject();
			}
		}
		return null;
	}

	/**
	 * Name syntax: "Stream/p" reads p from the component's single stream definition (null when it
	 * has zero or several) or from the holder when it is a StreamDefinition; "Stream[s]/p" reads p
	 * from the stream named s; "System/p" reads p from the system properties; any other name is
	 * read directly.
	 */
	protected static Property getTarget(BaseObject obj, PropertyHolder owner, String name) {
		if (name.startsWith("Stream/")) {
			StreamDefinition sd = null;
			if (obj instanceof Component) {
				Component c = (Component) obj;
				String[] names = c.getStreamDefinitionNames();
				if (names.length != 1) {
					return null;
				}
				sd = c.getStreamDefinition(names[0]);
			} else if (owner instanceof StreamDefinition) {
				sd = (StreamDefinition) owner;
			}
			return sd != null ? sd.getProperty(name.substring("Stream/".length())) : null;
		} else if (name.startsWith("Stream[")) {
			// For "Stream[in]/format" idx is 9, giving streamName "in" and propName "format"; a
			// name without "]/" resolves to nothing.
			int idx = name.indexOf("]/");
			if (idx == -1) {
				return null;
			}
			String streamName = name.substring("Stream[".length(), idx);
			String propName = name.substring(idx + 2);
			// obj must be a Component here, since it is cast without a check.
			Component c = (Component) obj;
			String[] names = c.getStreamDefinitionNames();
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(streamName)) {
					StreamDefinition sd = c.getStreamDefinition(names[i]);
					return sd != null ? sd.getProperty(propName) : null;
				}
			}
			return null;
		} else if (name.startsWith("System/")) {
			name = name.substring("System/".length());
			return obj != null ? obj.getSystemProperties().getProperty(name) : null;
		}
		// A plain name falls back to the holder when no BaseObject was resolved.
		PropertyHolder ph = obj != null ? obj : owner;		
		return ph.getProperty(name);
	}

	/**
	 * Only Components expose additional properties; every other holder yields null.
	 */
	private static AdditionalPropertyInterface getAdditionalTarget(BaseObject obj, PropertyHolder owner, String name) {
		PropertyHolder ph = obj != null ? obj : owner;
		if (ph instanceof Component) {
			return ((Component) ph).getAdditionalProperty(name);
		} else {
			return null;
		}
	}

	/**
	 * Nothing is vetoed; the controller only acts after a change has happened.
	 */
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) { // not occur
			throw new IllegalStateException();
		}
	}
	
	/**
	 * change applies one effect and returns its undo edit, or null when there is nothing to
	 * record. isChangeVisible tells the controller whether the property panel structure must be
	 * rebuilt.
	 */
	public static abstract class ChangeAction {
		private boolean _bChangeVisible = false;

		public ChangeAction() {
		}
		
		public boolean isChangeVisible() {
			return _bChangeVisible;
		}

		protected void setChangeVisible(boolean b) {
			_bChangeVisible = b;
		}

		public abstract UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess);
	}

	/**
	 * Built from a Target element. Attributes that are absent leave the matching field null or
	 * unset, so that aspect of the target property is left alone.
	 */
	private static class PropertyChangeAction extends ChangeAction {
		private String _target;
		private Boolean _bVisible = null;
		private Boolean _bReadonly = null;
		private boolean _bSet = false;
		private String _value = null;
		
		public PropertyChangeAction(Element el) {
			_target = el.getAttribute(A_NAME);
			if (el.getAttributeNode(A_VISIBLE) != null) {
				_bVisible = Boolean.valueOf(el.getAttribute(A_VISIBLE));
			}
			if (el.getAttributeNode(A_READONLY) != null) {
				_bReadonly = Boolean.valueOf(el.getAttribute(A_READONLY));
			}
			// A present set attribute assigns its text, even when that text is empty; setNull is
			// considered only when set is absent.
			if (el.getAttributeNode(A_SET) != null) {
				_bSet = true;
				_value = el.getAttribute(A_SET);
			} else if (Boolean.valueOf(el.getAttribute(A_SETNULL))) {
				_bSet = true;
				_value = null;
			}
		}
		
		public String getTargetName() {
			return _target;
		}
		
		public boolean isSetVisible() {
			return _bVisible != null;
		}
		
		public boolean isVisible() {
			return _bVisible != null ? _bVisible.booleanValue() : true; // defaultVisible
		}
		
		public boolean isSetReadonly() {
			return _bReadonly != null;
		}
		
		public boolean isReadonly() {
			// The default of true is never used by change, which checks isSetReadonly first.
			return _bReadonly != null ? _bReadonly.booleanValue() : true; // defaultReadonly
		}
		
		public boolean isSetValue() {
			return _bSet;
		}

		public String getValueAsString() {
			return _value;
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess) {
			UndoableEdit ret = null;
			Property target = getTarget(obj, owner, getTargetName());
			if (target != null) {
				// The flag is raised only when visibility actually differs, so re-applying the
				// same visibility does not trigger a panel rebuild.
				if (isSetVisible() && isVisible() != target.isVisible()) {
					target.setVisible(isVisible());
					setChangeVisible(true);
				}
				if (isSetReadonly()) {
					target.setEditable(!isReadonly());
				}
				if (isSetValue()) {
					boolean bSet = true;
					// obj is null when the holder resolves to no BaseObject; the value is then set
					// without a loading check.
					if (obj != null && obj.isLoading()) { // 読み込み時は変更しない
						bSet = false;
					}
					if (bUndoProcess) {
						bSet = false;
					}
					if (bSet) {
						try {
							// The property's own undo edit becomes the action's result. A
							// PropertyException is printed, the value stays as it was, and null is
							// returned.
							ret = target.setValueAsString(getValueAsString());
						} catch (PropertyException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Only the visible attribute is read, and change never produces an undo edit.
	 */
	private static class AdditionalPropertyChangeAction extends ChangeAction {
		private String _target;
		private Boolean _bVisible = null;
		private Boolean _bReadonly = null;
		private boolean _bSet = false;
		private String _value = null;
		
		public AdditionalPropertyChangeAction(Element el) {
			_target = el.getAttribute(A_NAME);
			if (el.getAttributeNode(A_VISIBLE) != null) {
				_bVisible = Boolean.valueOf(el.getAttribute(A_VISIBLE));
			}
		}
		
		public String getTargetName() {
			return _target;
		}
		
		public boolean isSetVisible() {
			return _bVisible != null;
		}
		
		public boolean isVisible() {
			return _bVisible != null ? _bVisible.booleanValue() : true;
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess) {
			UndoableEdit ret = null;
			AdditionalPropertyInterface target = getAdditionalTarget(obj, owner, getTargetName());
			if (target != null) {
				if (isSetVisible() && isVisible() != target.isVisible()) {
					target.setVisible(isVisible());
					setChangeVisible(true);
				}
			}
			return ret;
		}
	}

	/**
	 * action="add" inserts a connector built from the element, action="changeType" changes an
	 * input connector's accepted stream type, and any other action removes the connector whose
	 * name matches. A target of "in" or "input" (any case) selects the input set; anything else
	 * selects an output set.
	 */
	private static class ConnectorChangeAction extends ChangeAction {
		private String _connectorName = null;
		private boolean _bInput = false;
		private String _targetState = null;
		private int _targetIndex = -1;
		private boolean _bAdd = false;
		private ComponentConnector _connector = null;
		private boolean _changeType = false;
		private String _streamType = null;
		private boolean _defineStream = false;
		
		public ConnectorChangeAction(Element el) {
			_connectorName = el.getAttribute(A_NAME);
			String s = el.getAttribute(A_TARGET);
			if (s.length() > 0) {
				_bInput = "in".equalsIgnoreCase(s) || "input".equalsIgnoreCase(s);
			}
			s = el.getAttribute(A_ACTION);
			if (s.length() > 0) {
				_bAdd = "add".equalsIgnoreCase(s);
			}
			if (_bAdd) {
				s = el.getAttribute(A_TARGET_STATE);
				if (s.length() > 0) {
					_targetState = s;
				}
				s = el.getAttribute(A_TARGET_INDEX);
				if (s.length() > 0) {
					try {
						// A non-numeric index is ignored and stays -1, which change turns into the
						// position count-1.
						_targetIndex = Integer.parseInt(s);
					} catch (NumberFormatException e) {}
				}
				ComponentMetaDataParser parser = new ComponentMetaDataParser(null);
				if (_bInput) {
					_connector = parser.createInputConnector(el);
				} else {
					_connector = parser.createOutputConnector(el);
				}
			} 
			else if("changeType".equalsIgnoreCase(s)){
				_changeType = true;
				_streamType = el.getAttribute(A_VALUE);
				s = el.getAttribute(A_DEFINE_STREAM);
				_defineStream = s.length() > 0 && "true".equalsIgnoreCase(s);
			}
			// Every connector action requests a panel rebuild, whatever it does.
			setChangeVisible(true);
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess) {
			if (bUndoProcess) {
				return null;
			}
			// obj must be a Component, since it is cast without a check.
			Component c = (Component) obj;
			ConnectorSet cs = getTargetConnectorSet(c);
			if (cs == null) {
				return null;
			}
			if (_bAdd) {
				if (_connector == null) {
					return null;
				}
				// The parsed connector acts as a template; cloning gives each run its own
				// instance, which is set up before insertion.
				ComponentConnector con = (ComponentConnector) _connector.clone();
				con.setup();
				int idx = _targetIndex;
				// With 3 connectors and no targetIndex the new one is inserted at position 2.
				if (idx == -1) {
					idx = cs.getConnectorCount() - 1;
				}
				cs.insertSubConnector(con, idx);
				c.setupDrawInfo();
				// The final flag is true on this insert path and false on the remove path below.
				return new ConnectorCommand(c, cs, con, idx, true);
			}
			else if(_changeType){
				Connector con = cs.getConnector(_connectorName);
				if (con == null){
					return null;
				}
				if (con instanceof ComponentInputConnector){
					CompoundEdit ce = new CompoundEdit();
				
					UndoableEdit undo;
					// Stream definition is switched first, then the connector's accepted format,
					// then the accepted types of its stream definition if it has one; all undo
					// edits are gathered in one compound edit.
					undo = ((ComponentInputConnector)con).doSetDefineStream(_defineStream);
					if (undo != null) {
						ce.addEdit(undo);
					}
					
					int type = StreamType.strToType(_streamType);
					((ComponentInputConnector)con).setAcceptStreamFormat(type);
					
					StreamDefinition inputSd = ((ComponentInputConnector)con).getStreamDefinition();
					if (inputSd != null){
						undo = ((ComponentInputConnector)con).getStreamDefinition().setAcceptStreamTypes(type);
						ce.addEdit(undo);
					}
					// Ending the compound edit closes it, so no further edits can be added before
					// it is handed to the event.
					ce.end();
					return ce;
				}
				else{
					return null;
				}
			}
			else {
				Connector con = cs.getConnector(_connectorName);
				// The set's default connector is never removed.
				if (con == null || con == cs.getDefaultConnector()) {
					return null;
				}
				CompoundEdit ce = null;
				// Links are collected from the highest index down and removed from the current
				// flow before the connector. Because a CompoundEdit undoes in reverse order, undo
				// first reinserts the connector and then restores its links.
				if (con.getLinkCount() > 0) {
					ArrayList list = new ArrayList();
					for (int i = con.getLinkCount() - 1; i >= 0; i--) {
						list.add(con.getLink(i));
					}
					ce = new CompoundEdit();
					ce.addEdit(CoreUtil.removeLinks(AppUtil.getCurrentFlow(), list));
				}
				// The index is captured before removal so the command can put the connector back
				// at the same position.
				int idx = cs.indexOfSubConnector(con);
				cs.removeSubConnector(con);
				UndoableEdit undo = new ConnectorCommand(c, cs, con, idx, false);
				if (ce != null) {
					ce.addEdit(undo);
					ce.end();
					undo = ce;
				}
				c.setupDrawInfo();
				return undo;
			}
		}

		/**
		 * Output target: null when there are no output sets, the first set when no targetState was
		 * given, otherwise the set named by targetState.
		 */
		private ConnectorSet getTargetConnectorSet(Component c) {
			if (_bInput) {
				return c.getInputConnectorSet();
			} else {
				if (c.getOutputConnectorSetCount() == 0) {
					return null;
				}
				if (_targetState == null) {
					return c.getOutputConnectorSet(0);
				} else {
					return c.getOutputConnectorSet(_targetState);
				}
			}
		}
	}

	/**
	 * アウトプットの変更を行う。
	 */
	public static class OutputChangeAction extends ChangeAction {
		/**
		 * Target number of outputs; output connectors are named "1" to count.
		 */
		private int _count = 1;
		private boolean _bDrawNumber = true;
		private boolean _bTileIcon = true;
		
		public OutputChangeAction(Element el) {
			try {
				// A missing or non-numeric count leaves 1, and tileIcon is then not read either,
				// because it is parsed after the count inside the same try.
				_count = Integer.parseInt(el.getAttribute(A_COUNT));
				if (el.getAttributeNode(A_TILE_ICON) != null) {
					_bTileIcon = Boolean.valueOf(el.getAttribute(A_TILE_ICON));
				}
			} catch (NumberFormatException e) {
			}
			setChangeVisible(true);
		}

		public OutputChangeAction(int n) {
			this(n, true);
		}

		/**
		 * With bDrawNumber false the tile icon gets one empty label per output instead of numbers.
		 */
		public OutputChangeAction(int n, boolean bDrawNumber) {
			_count = n;
			_bDrawNumber = bDrawNumber;
			setChangeVisible(true);
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess) {
			// obj must be a Function, since it is cast without a check.
			Function f = (Function) obj;
			ConnectorSet cs = f.getOutputConnectorSet(0);
			if (cs == null) {
				return null;
			}
			// The icon is replaced on every run, including undo replay and runs where the count
			// does not change.
			if (_bTileIcon) {
				TileIcon icon = null;
				if (_bDrawNumber) {
					icon = new TileIcon(obj.getMetaData().getIcon(), _count, true);
				} else {
					List<String> labels = new ArrayList<String>();
					for (int i=0; i<_count; i++) {
						labels.add("");
					}
					icon = new TileIcon(obj.getMetaData().getIcon(), labels, true);
				}
				f.setIcon(icon);
			}
			int n = cs.getConnectorCount();
			if (n == _count) {
				f.setupDrawInfo();
				return null;
			}
			if (bUndoProcess) {
				// 値は戻すが、関数の状態は戻さない !!!
				f.setupDrawInfo();
				return null;
			} else if (n < _count) {
				List list = new ArrayList();
				for (int i = n; i < _count; i++) {
					FunctionOutputConnector con = new FunctionOutputConnector(Integer.toString(i + 1));
					cs.addSubConnector(con);
					list.add(con);
				}
				f.setupDrawInfo();
				return new FunctionOutputCommand(f, n, _count, list);
			} else {
				// Shrinking from n=5 to count=3 removes "5" then "4", dropping their links through
				// the current mappings first; addFirst leaves the list ascending as ["4","5"].
				LinkedList list = new LinkedList();
				CompoundEdit ce = null;
				for (int i = n; i > _count; i--) {
					Connector con = cs.getConnector(Integer.toString(i));
					assert con != null;
					if (con.getLinkCount() > 0) {
						if (ce == null) {
							ce = new CompoundEdit();
						}
						ArrayList l = new ArrayList();
						for (int j = con.getLinkCount() - 1; j >= 0; j--) {
							l.add(con.getLink(j));
						}
						ce.addEdit(CoreUtil.removeLinks(AppUtil.getCurrentMappings(), l));
					}
					cs.removeSubConnector(con);
					list.addFirst(con);
				}
				// The links' edits come first in the compound edit, so undo recreates the
				// connectors before their links.
				UndoableEdit undo = new FunctionOutputCommand(f, n, _count, new ArrayList(list));
				if (ce != null) {
					ce.addEdit(undo);
					ce.end();
					undo = ce;
				}
				f.setupDrawInfo();
				return undo;
			}
		}
	}
	
	/**
	 * A non-empty filename wins over the label. A label wraps the base icon, unwrapping an
	 * existing LabelIcon first so labels do not stack. Neither change produces an undo edit.
	 */
	private static class IconChangeAction extends ChangeAction {
		private String _filename;
		private String _label;
		
		public IconChangeAction(Element el) {
			_filename = el.getAttribute(A_FILENAME);
			_label = el.getAttribute(A_LABEL);
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess)
		{
			if(_filename != null && _filename.length() > 0){
				try {
					obj.setIcon(_filename);
					if (obj instanceof SimpleObject) {
						((SimpleObject) obj).setupDrawInfo();
					}
				}
				catch (PropertyException e) {}
			}
			else if ( _label != null && _label.length() > 0){
				Icon icon = obj.getIcon();
				if (icon instanceof LabelIcon) {
					icon = ((LabelIcon) icon).getBaseIcon();
				}
				obj.setIcon(new LabelIcon(icon, _label));
				if (obj instanceof SimpleObject) {
					((SimpleObject) obj).setupDrawInfo();
				}
			}
			return null;
		}
	}	

	/**
	 * The message text is the element's text content. level defaults to 1; exactly "warn" gives 2
	 * and exactly "error" gives 3.
	 */
	private static class MessageAction extends ChangeAction {
		private String _msg;
		private int _level = 1;
		
		public MessageAction(Element el) {
			_msg = DOMUtil.getChildText(el);
			String s = el.getAttribute(A_LEVEL);
			if ("warn".equals(s)) {
				_level = 2;
			} else if ("error".equals(s)) {
				_level = 3;
			}
		}
		
		public UndoableEdit change(BaseObject obj, PropertyHolder owner, boolean bUndoProcess) {
			// Messages are not posted again while undo is replaying.
			if (bUndoProcess) {
				return null;
			}
			Application.getInstance().postMessage(new ObjectRelatedMessage2(_msg, obj, _level));
			return null;
		}
	}	
}
