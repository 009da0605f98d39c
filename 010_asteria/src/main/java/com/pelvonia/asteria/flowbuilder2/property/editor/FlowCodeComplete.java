/*
 * Builds code-completion candidates for a flow. The constructor collects top-level prefixes
 * ("flow.", one "exvar.<name>." per external variable set, and "system.") into _varStr. It also
 * maps each "$prefix" key to that prefix's member names. setupComponent and addItem can later
 * append prefixes for a component's stream and its upstream neighbour. getCandidates returns the
 * prefixes on "$", or otherwise the members whose key ends the typed text, searching nested macro
 * items recursively.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItem;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItemFactory;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.util.CodeCompleteProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlowCodeComplete
implements CodeCompleteProvider {

	private NameDef[] _varStr;
	/**
	 * Keys are completion prefixes such as "$flow." and values are NameDef arrays. The "record."
	 * key has no "$", so it also matches text ending in "$record.".
	 */
	private Map _map = new HashMap();

	public FlowCodeComplete(Flow flow) {
		List list = new ArrayList();
		list.add("flow.");
		makeStrings("$flow.", flow.getFlowVariables());

		// "$exvar." lists the external variable set names, each with a trailing dot, so a second
		// "." step reaches their members.
		List evs = flow.getExternalVariables();
		if (evs != null) {
			NameDef[] evNames = new NameDef[evs.size()];
			for (int i = 0; i < evs.size(); i++) {
				ExternalVariables ev = (ExternalVariables)evs.get(i);
				String key = "exvar." + ev.getName() + ".";
				list.add(key);
				makeStrings("$" + key, ev.getVariables());
				evNames[i] = new NameDef(ev.getName() + ".");
			}
			_map.put("$exvar.", evNames);
		}

		list.add("system.");
		_map.put("$system.", MacroItemFactory.createSysVarItem().getItems());

		_varStr = new NameDef[list.size()];
		for (int i = 0; i < list.size(); i++) {
			_varStr[i] = new NameDef((String)list.get(i));
		}
	}

	private void makeStrings(String key, FieldDefinition fd) {
		NameDef[] ret = new NameDef[fd.size()];
		for (int i = 0; i < fd.size(); i++) {
			ret[i] = new NameDef(fd.getField(i).getName());
		}
		_map.put(key, ret);
	}

	/**
	 * A dot is appended when missing, so addItem("prev", ...) registers prefix "prev." and key
	 * "$prev.".
	 */
	public void addItem(String name, NameDef[] vars) {
		if (!name.endsWith(".")) {name = name + ".";}
		addVarStr(name);
		_map.put("$" + name, vars);
	}

	/**
	 * Grows the array by one each call. Nothing checks for an existing entry.
	 */
	private void addVarStr(String name) {
		NameDef key = new NameDef(name);
		NameDef[] keys = new NameDef[_varStr.length + 1];
		System.arraycopy(_varStr, 0, keys, 0, _varStr.length);
		keys[keys.length - 1] = key;
		_varStr = keys;
	}

	public String getTriggerKeys() {
		return "$.";
	}

	protected NameDef[] getVariablesKeys() {
		return _varStr;
	}

	/**
	 * On "$" it returns the prefix list. Otherwise it takes the first map entry whose key ends the
	 * text, or else a nested macro match. HashMap order decides which entry is tried first.
	 * Returns null when nothing matches.
	 */
	public NameDef[] getCandidates(String current, char c) {
		if (c == '$') {
			return _varStr;
		}

		Iterator it = _map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			NameDef[] values = (NameDef[])entry.getValue();
			if (current.endsWith(key)) {
				return values;
			}

			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof MacroItem) {
					MacroItem item = (MacroItem)values[i];
					NameDef[] values2 = getChildItems(item, current, key);
					if (values2 != null) {
						return values2;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the key for one nesting level. For example, under "$system.", an item "date" whose
	 * name has no dot matches text ending "$system.date.". It recurses into child macro items with
	 * the longer key.
	 */
	private NameDef[] getChildItems(MacroItem item, String current, String key) {
		if (!item.hasItem()) {
			return null;
		}

		String key2 = key + item.getName();
		NameDef[] values = item.getItems();
		if (!item.isDotContains()) {
			key2 += ".";
		}
		if (current.endsWith(key2)) {
			return values;
		}

		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof MacroItem) {
				MacroItem item2 = (MacroItem)values[i];
				NameDef[] values2 = getChildItems(item2, current, key2);
				if (values2 != null) {
					return values2;
				}
			}
		}
		return null;
	}

	/**
	 * sdPrev chooses where "record." comes from: false uses this component's own output stream,
	 * true uses the upstream output stream. Nothing happens for a null component.
	 */
	public void setupComponent(Component current,
										boolean sdPrev) {
		if (current == null) {
			return;
		}

		if (!sdPrev && current.getDefaultOutputConnector() != null) {
			ComponentOutputConnector con = (ComponentOutputConnector)
				current.getDefaultOutputConnector();
			setupStream(con.getStreamDefinition());
		}

		ComponentOutputConnector ocon = getTargetConnector(current);
		if (ocon != null) {
			Component prev = (Component)ocon.getOwnerObject();
			if (sdPrev) {
				setupStream(ocon.getStreamDefinition());
			}

			MacroItemFactory factory = new MacroItemFactory(false);
			addItem("prev", factory.createComponentItem(
				prev, "prev", new CodeCompletePropertyFilter()).getItems());
			addItem("stream", factory.createStreamVarItem(
				ocon, "stream").getItems());
		}
	}

	private void setupStream(StreamDefinition sd) {
		if (sd == null || sd.getFieldDefinition() == null) {
			return;
		}
		makeStrings("record.", sd.getFieldDefinition());
		// Streams of type 256 still get "record." members in the map but no "record." entry in the
		// "$" list.
		if (sd.getStreamType() != 256) {
			addVarStr("record.");
		}
	}

	/**
	 * Walks upstream through the first link of each default input connector, skipping components
	 * flagged isIgnoreByGetPrevious. For A -> B(ignored) -> C, calling with C returns A's output
	 * connector. Returns null once a component has no linked input.
	 */
	public static ComponentOutputConnector getTargetConnector(
															Component c) {
		while (c != null) {
			Connector icon = c.getDefaultInputConnector();
			if (icon == null || icon.getLinkCount() == 0) {
				return null;
			}
			ComponentOutputConnector ocon = (ComponentOutputConnector)
				icon.getLink(0).getStartConnector();
			c = (Component)ocon.getOwnerObject();
			if (c == null) {
				return null;
			} else if (!c.isIgnoreByGetPrevious()) {
				return ocon;
			}
		}
		return null;
	}
}
