/*
 * Binds the Serializable-based SOAP serializer to AnalyzeRequest, which LogClient registers under
 * the log namespace.
 */
package com.pelvonia.asteria.log.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;

public class AnalyzeRequestSerializer extends SerializableSerializer
{
    @Override
    protected Class getTargetClass()
    {
        return AnalyzeRequest.class;
    }
}
