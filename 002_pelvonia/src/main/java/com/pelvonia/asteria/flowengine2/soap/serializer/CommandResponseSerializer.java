/*
 * Supplies CommandResponse as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.command.CommandResponse;

public class CommandResponseSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return CommandResponse.class;
	}
}
