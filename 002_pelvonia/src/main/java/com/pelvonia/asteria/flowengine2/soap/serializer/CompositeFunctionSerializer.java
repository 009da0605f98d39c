/*
 * Supplies CompositeFunction as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;

public class CompositeFunctionSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return CompositeFunction.class;
	}
}
