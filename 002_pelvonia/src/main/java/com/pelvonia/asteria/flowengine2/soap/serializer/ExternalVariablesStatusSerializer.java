/*
 * Supplies ExternalVariablesStatus as the target class for the inherited SerializableSerializer
 * logic, adding no other behaviour at all.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;

public class ExternalVariablesStatusSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return ExternalVariablesStatus.class;
	}
}
