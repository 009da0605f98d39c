/*
 * Registry of component metadata under the "Component" key, with one shared instance installed
 * through setInstance. Components are created by looking up metadata by name, and the static
 * helpers classify a component by its object name and type. getInstance returns null until
 * setInstance has been called.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentManager extends BaseObjectManager {

	public static final String NAME_START						= "Start";
	public static final String NAME_SUBFLOW						= "SubFlow2";
	public static final String NAME_EXTERNAL_VARIABLES			= "ExternalVariables";
	public static final String NAME_END							= "End";
	public static final String NAME_END_RESPONSE				= "EndResponse";
	public static final String NAME_NEXT_FLOW					= "NextFlow";
	public static final String NAME_HTTP_END					= "HttpEnd";
	public static final String NAME_ABORT						= "Abort";
	public static final String NAME_BREAK						= "Break";
	public static final String NAME_EXCEPTION					= "Exception";
	public static final String NAME_EXCEPTION_RETURN			= "ExceptionReturn";
	public static final String NAME_MAPPER						= "Mapper2";
	public static final String NAME_LOOPEND						= "LoopEnd";
	public static final String NAME_PARALLEL					= "ParallelSubFlow";
	
	public static final String PROP_LOOP_START					= "LoopStart";

	private static ComponentManager INSTANCE;

	public static void setInstance(ComponentManager manager) {
		INSTANCE = manager;
	}
	
	public static ComponentManager getInstance() {
		return INSTANCE;
	}
	
	public static boolean isExternalVariablesComponent(Component c) {
		String name = c.getObjectName();
		return name.equals(NAME_EXTERNAL_VARIABLES);
	}
	
	public static boolean isIndependentComponent(Component c) {
		return isExternalVariablesComponent(c);
	}
	
	/**
	 * Type 2 is the value ComponentMetaData.isEnd treats as an end; only these four end names
	 * count as ending with a stream.
	 */
	public static boolean isEndWithStream(Component c) {
		if(c.getType() != 2) {
			return false;
		}
		String name = c.getObjectName();
		return name.equals(NAME_END_RESPONSE) ||
			name.equals(NAME_NEXT_FLOW) ||
			name.equals(NAME_HTTP_END) ||
			name.equals(NAME_EXCEPTION_RETURN);
	}

	public ComponentManager() {
		super("Component");
	}

	/**
	 * Returns null for a name with no registered metadata; newStartComponent turns that case into
	 * an IllegalStateException.
	 */
	public Component newInstance(String name) {
		ComponentMetaData meta = (ComponentMetaData)getMetaData(name);
		return meta == null ? null : (Component)meta.newInstance();
	}

	/**
	 * Startコンポーネント作成
	 */
	public Component newStartComponent() {
		Component c = newInstance(NAME_START);
		if(c == null) {
			throw new IllegalStateException();
		}
		return c;
	}
	
	/**
	 * Keeps metadata whose type is 1, in the iteration order of the metadata map's values; the
	 * result is an empty array when none match.
	 */
	public ComponentMetaData[] getStartComponents() {
		List<ComponentMetaData> list = new ArrayList<ComponentMetaData>();
		Iterator it = getMetaDataMap().values().iterator();
		while(it.hasNext()) {
			ComponentMetaData meta = (ComponentMetaData) it.next();
			if(meta.isStart()) {
				list.add(meta);
			}
		}
		ComponentMetaData[] ret = new ComponentMetaData[list.size()];
		return list.toArray(ret);
	}
	
	public DataFlavor getDataFlavor() {
		return ComponentTransferable.COMPONENT_FLAVOR;
	}
}
