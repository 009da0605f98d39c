/*
 * Supplies FunctionLibInfo as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;

public class FunctionLibInfoSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return FunctionLibInfo.class;
	}
}
