/*
 * Supplies VariableList as the target class for the inherited SerializableSerializer logic, adding
 * nothing else.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.value.VariableList;

public class VariableListSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return VariableList.class;
	}
}
