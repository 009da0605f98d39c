package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;

/**
 * Engine-side entry point that turns each incoming plugin request into a new JsonPathProcessor.
 */
public class JsonPathReceiver extends Receiver {

    public JsonPathReceiver(TestContext testContext) {
        super(testContext);
    }

    public Processor evaluate(PluginRequest request) throws FlowException {
		// Parameter parsing happens in the processor constructor, so a bad variable value fails
		// here rather than in process.
		return new JsonPathProcessor(request);
    }
    
}
