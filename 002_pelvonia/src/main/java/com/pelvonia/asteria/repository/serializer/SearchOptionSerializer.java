/*
 * Adapts the inherited SerializableSerializer to the search package's SearchOption, supplying only
 * its target class.
 */
package com.pelvonia.asteria.repository.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.repository.search.SearchOption;

public class SearchOptionSerializer extends SerializableSerializer
{
	/**
	 * Returns SearchOption.class as the type handed back to the base class.
	 */
	protected Class getTargetClass()	{ return SearchOption.class; }
}
