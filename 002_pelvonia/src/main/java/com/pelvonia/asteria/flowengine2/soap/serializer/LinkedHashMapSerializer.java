/*
 * Returns the Map interface, not a concrete map class, as the inherited SerializableSerializer
 * target.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import java.util.Map;

public class LinkedHashMapSerializer extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return Map.class;
	}
}
