/*
 * Binds the Serializable-based SOAP serializer to SearchRequest, which LogClient registers under
 * the log namespace.
 */
package com.pelvonia.asteria.log.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.log.parser.SearchRequest;

public class SearchRequestSerializer extends SerializableSerializer
{
    @Override
    protected Class getTargetClass()
    {
        return SearchRequest.class;
    }
}
