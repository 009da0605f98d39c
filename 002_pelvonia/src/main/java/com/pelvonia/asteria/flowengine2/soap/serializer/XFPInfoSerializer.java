/*
 * Supplies XFPInfo as the target class for the inherited SerializableSerializer logic, adding
 * nothing else.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;

public class XFPInfoSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return XFPInfo.class;
	}
}
