/*
 * Binds the Serializable-based SOAP serializer to SearchResult, which LogClient registers under
 * the log namespace.
 */
package com.pelvonia.asteria.log.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.log.parser.SearchResult;

public class SearchResultSerializer extends SerializableSerializer
{
    @Override
    protected Class getTargetClass()
    {
        return SearchResult.class;
    }
}
