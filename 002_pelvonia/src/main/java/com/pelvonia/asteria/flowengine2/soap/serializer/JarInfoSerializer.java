/*
 * Supplies JarInfo as the target class for the inherited SerializableSerializer logic, adding
 * nothing else.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;

public class JarInfoSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return JarInfo.class;
	}
}
