/*
 * Supplies FlowInfo as the target class for the inherited SerializableSerializer logic, adding
 * nothing else.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;

public class FlowInfoSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return FlowInfo.class;
	}
}
