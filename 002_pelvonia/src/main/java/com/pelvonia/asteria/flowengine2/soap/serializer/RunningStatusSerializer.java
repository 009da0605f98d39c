/*
 * Supplies RunningStatus as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;

public class RunningStatusSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return RunningStatus.class;
	}
}
