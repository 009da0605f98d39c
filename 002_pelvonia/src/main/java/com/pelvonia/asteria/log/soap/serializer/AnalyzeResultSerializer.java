/*
 * Binds the Serializable-based SOAP serializer to AnalyzeResult, which LogClient registers under
 * the log namespace.
 */
package com.pelvonia.asteria.log.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;

public class AnalyzeResultSerializer extends SerializableSerializer
{
    @Override
    protected Class getTargetClass()
    {
        return AnalyzeResult.class;
    }
}
