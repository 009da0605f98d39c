/*
 * Presents a list of selected components as one editable object for the property inspector. Object
 * and Exception properties come from MultiplePropertyHolders built over the list. The constructor
 * gathers each component's editable StreamDefinitions by name and, for names that all components
 * share, builds a merged definition holding only the common types, properties and fields. A
 * StreamSynchronizer over the source definitions is registered as property and field listener on
 * that merged definition. The list entries are cast to Component.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamSynchronizer;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditable;
import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ComponentMultiSelection
 */
public class ComponentMultiSelection extends AbstractPropertyEditable
								implements FieldEditable {
	private List _objectList;
	/**
	 * Stays null until at least one common stream definition is built; the stream getters treat
	 * null as having no streams.
	 */
	private Map _streamMap = null;
	private PropertyHolder _objectProperties = null;
	private PropertyHolder _exceptionProperties = null;

	/**
	 * constructor.
	 */
	public ComponentMultiSelection(List list) {
		_objectList = list;
		_objectProperties = new MultiplePropertyHolder(list, "Object");
		_exceptionProperties = new MultiplePropertyHolder(list, "Exception");

		//출력 스트림 정의가 중복된다면 가능한 스트림 정의는 공동으로 Editable 하다.
		HashMap map = new HashMap();
		for (int i = 0; i < list.size(); i++) {
			Component c = (Component)list.get(i);
			String[] names = c.getStreamDefinitionNames();
			for (int j = 0; j < names.length; j++) {
				String name = names[j];
				if (c.isStreamEditable(name)) {
					//non-editable stream은 무시한다.
					StreamDefinition sd = c.getStreamDefinition(name);
					List sdList = (List)map.get(name);
					if (sdList == null) {
						//첫번째 Component에 없는 스트림은 공통이 될 수 없다.
						if (i != 0) continue;
						sdList = new ArrayList();
						map.put(name, sdList);
					}
					sdList.add(sd);
				}
			}
		}

		//각 스트림 정의는 멀티 씨렉션을 처리할 수 있도록 생성한다.
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			List sdList = (List)entry.getValue();

			//모든 Component가 수정 가능한 스트림 정의를 가질 때만 생성한다.
			if (sdList.size() == list.size()) {
				StreamDefinition sd = createStreamDefinition(sdList);
				if (sd != null) {
					if (_streamMap == null) {
						_streamMap = new HashMap();
					}
					_streamMap.put(name, sd);
				}
			}
		}
	}

	/**
	 * implement abstract method(gui prop)
	 */
	public String getName() {
		return "Component MultiSelection";
	}

	/**
	 * 스트림 멀티 씨렉션을 위한 스트림 정의를 생성한다.
	 * 모든 스트림 정의에 공통인 속성만 포함한다.
	 */
	private StreamDefinition createStreamDefinition(List list) {
		// Stream and accept types are AND-ed across all definitions so only shared bits stay, e.g.
		// 6 & 3 = 2. The field definition survives only while every definition has the same
		// field-definition type and an equal FieldDefinition; one mismatch drops it.
		StreamDefinition base = (StreamDefinition)list.get(0);
		int streamType = base.getStreamType();
		int acceptTypes = base.getAcceptStreamTypes();
		FieldDefinition fd = base.getFieldDefinition();
		String fdType = StreamMetaData.getInstance(base.getStreamType()).getFieldDefinitionType();

		List propList = new ArrayList();
		for (int i = 1; i < list.size(); i++) {
			StreamDefinition sd = (StreamDefinition)list.get(i);
			streamType &= sd.getStreamType();
			acceptTypes &= sd.getAcceptStreamTypes();
			if (fd != null && fdType != null
			    && (!fdType.equals(StreamMetaData.getInstance(sd.getStreamType()).getFieldDefinitionType())
			    	|| !fd.equals(sd.getFieldDefinition()))) {
			    fdType = null;
			    fd = null;
			}
		}

		Iterator it = base.getProperties();
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			// StreamType properties are skipped; another property is kept only if every other
			// definition has one with the same name.
			if (prop.getType().equals("StreamType")) continue;

			boolean bAdd = true;
			for (int i = 1; i < list.size(); i++) {
				StreamDefinition sd = (StreamDefinition)list.get(i);
				if (sd.getProperty(prop.getName()) == null) {
					bAdd = false;
					break;
				}
			}

			if (bAdd) {
				Property newProp = (Property)prop.clone();
				// The first definition's value is kept when all values are equal, otherwise it
				// becomes null so no shared value is shown; a null first value stays null.
				Object v = prop.getValue();
				for (int i = 1; i < list.size(); i++) {
					StreamDefinition sd = (StreamDefinition)list.get(i);
					Object v2 = sd.getProperty(prop.getName()).getValue();
					if (v != null && !v.equals(v2)) {
						v = null;
					}
				}
				try {
					// A failed setValue is only printed, and the cloned property is still added.
					newProp.setValue(v, false);
				}
				catch (PropertyException e) {
					e.printStackTrace();
				}
				propList.add(newProp);
			}
		}

		// When nothing is shared the result is null, and the constructor then adds no entry for
		// that name.
		if (acceptTypes == 0
		    && propList.size() == 0
		    && fd == null) return null;

		// The merged definition gets a clone rather than the first definition's own
		// FieldDefinition object.
		if (fd != null) fd = (FieldDefinition)fd.clone();
		StreamDefinition ret = new StreamDefinition(acceptTypes,
		                                      streamType,
		                                      propList,
		                                      fd);
		//속성 및 필드 변경 listener 로 StreamSynchronizer 를 추가한다.
		StreamSynchronizer sync = new StreamSynchronizer(list);
		ret.addPropertyEditableListener(sync);
		ret.addFieldDefinitionListener(sync);
		return ret;
	}

	/**
	 * return true if edit prevented
	 * 하나라도 읽기 전용이라면 Edit할 수 없다.
	 */
	public boolean isReadOnly() {
		// Editing is blocked if this object is read-only or any single selected component is.
		if (super.isReadOnly()) return true;
		int len = _objectList.size();
		for (int i = 0; i < len; i++) {
			Component c = (Component)_objectList.get(i);
			if (c.isReadOnly()) return true;
		}
		return false;
	}

	/**
	 * @see Editable#getCategoryNames()
	 */
	public String[] getCategoryNames() {
		String[] ret = { "Object", "Exception" };
		return ret;
	}

	/**
	 * @see Editable#getPropertyHolder(String)
	 */
	public PropertyHolder getPropertyHolder(String name) {
		if (name.equals("Object")) {
			return _objectProperties;
		}
		if (name.equals("Exception")) {
			return _exceptionProperties;
		}
		return null;
	}

	/**
	 * 카테고리의 표시 이름을 반환한다.
	 */
	public String getDisplayCategoryName(String name) {
		if (name.equals("Exception")) {
			return UI.CATEGORY_EXCEPTION;
		}
		return "";
	}

	/**
	 * @see FieldEditable#getStreamDefinitionNames()
	 */
	public String[] getStreamDefinitionNames() {
		// Returns the shared stream names sorted, or an empty array when none were built.
		if (_streamMap == null) return new String[0];
		ArrayList list = new ArrayList(_streamMap.keySet());
		Collections.sort(list);
		String[] ret = new String[list.size()];
		return (String[])list.toArray(ret);
	}

	/**
	 * @see FieldEditable#getStreamDefinition(String)
	 */
	public StreamDefinition getStreamDefinition(String name) {
		return _streamMap == null ? null : (StreamDefinition)_streamMap.get(name);
	}

	/**
	 * @see FieldEditable#isStreamEditable(String)
	 */
	public boolean isStreamEditable(String name) {
		//already ignored non-editable streams
		return true;
	}
}
