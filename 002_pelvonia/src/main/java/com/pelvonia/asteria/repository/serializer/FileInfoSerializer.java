/*
 * Adapts the inherited SerializableSerializer to FileInfo, supplying only its target class.
 */
package com.pelvonia.asteria.repository.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.repository.FileInfo;

public class FileInfoSerializer extends SerializableSerializer
{
	/**
	 * Returns FileInfo.class as the type handed back to the base class.
	 */
	protected Class getTargetClass()	{ return FileInfo.class; }
}
