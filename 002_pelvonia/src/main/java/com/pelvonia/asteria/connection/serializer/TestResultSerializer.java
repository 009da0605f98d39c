/*
 * Ties the inherited SerializableSerializer to TestResult by returning it as the target class;
 * everything else is inherited unchanged.
 */
package com.pelvonia.asteria.connection.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.connection.TestResult;

public class TestResultSerializer extends SerializableSerializer {
    @Override
    protected Class getTargetClass() {
        return TestResult.class;
    }
}
