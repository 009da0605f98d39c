/*
 * Makes the inherited Serializable-based serializer handle TestResult by returning that class from
 * getTargetClass.
 */
package com.pelvonia.asteria.connection.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.connection.TestResult;

public class TestResultSerializer extends SerializableSerializer {

  protected Class getTargetClass() {
    return TestResult.class;
  }
  
}
