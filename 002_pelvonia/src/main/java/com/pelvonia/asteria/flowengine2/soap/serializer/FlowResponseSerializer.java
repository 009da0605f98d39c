/*
 * Supplies FlowResponse as the target class for the inherited SerializableSerializer logic, adding
 * no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;

public class FlowResponseSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return FlowResponse.class;
	}
}
