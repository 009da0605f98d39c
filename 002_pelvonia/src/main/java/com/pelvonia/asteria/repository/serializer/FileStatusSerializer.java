/*
 * Adapts the inherited SerializableSerializer to FileStatus, supplying only its target class.
 */
package com.pelvonia.asteria.repository.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.repository.FileStatus;

public class FileStatusSerializer extends SerializableSerializer
{
	/**
	 * Returns FileStatus.class as the type handed back to the base class.
	 */
	protected Class getTargetClass()	{ return FileStatus.class; }
}
