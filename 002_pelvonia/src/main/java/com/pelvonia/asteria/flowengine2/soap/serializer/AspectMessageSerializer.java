/*
 * Supplies AspectMessage as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;

public class AspectMessageSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return AspectMessage.class;
	}
}
