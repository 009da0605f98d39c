/*
 * Adapts the inherited SerializableSerializer to the search package's SearchResult, supplying only
 * its target class.
 */
package com.pelvonia.asteria.repository.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.repository.search.SearchResult;

public class SearchResultSerializer extends SerializableSerializer
{
	/**
	 * Returns SearchResult.class as the type handed back to the base class.
	 */
	protected Class getTargetClass()	{ return SearchResult.class; }
}
