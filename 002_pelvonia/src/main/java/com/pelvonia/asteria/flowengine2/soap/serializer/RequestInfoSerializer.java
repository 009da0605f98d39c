/*
 * Supplies RequestInfo as the target class for the inherited SerializableSerializer logic, adding
 * no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;

public class RequestInfoSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return RequestInfo.class;
	}
}
