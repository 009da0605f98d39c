/*
 * Supplies XGrepResult as the target class for the inherited SerializableSerializer logic, adding
 * nothing else.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.xgrep.XGrepResult;

public class XGrepResultSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return XGrepResult.class;
	}
}
