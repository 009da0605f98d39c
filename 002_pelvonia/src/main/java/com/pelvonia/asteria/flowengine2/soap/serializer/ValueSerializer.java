/*
 * Supplies Value as the target class for the inherited SerializableSerializer logic, nothing more.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.value.Value;

public class ValueSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return Value.class;
	}
}
