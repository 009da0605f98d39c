/*
 * Supplies StreamDataObject as the target class for the inherited SerializableSerializer logic,
 * adding no other behaviour.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

public class StreamDataSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return StreamDataObject.class;
	}
}
