/*
 * Supplies RunningStatusRequest as the target class for the inherited SerializableSerializer
 * logic, adding no other behaviour at all.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

public class RunningStatusRequestSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return RunningStatusRequest.class;
	}
}
