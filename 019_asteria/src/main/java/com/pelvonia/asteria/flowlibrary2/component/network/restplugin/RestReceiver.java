/*
 * Answers the three REST plugin calls by wrapping each request in a RestProcessor whose process
 * method does the work later and wraps the returned value in a PluginResponse.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.restplugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.network.RestProcessor;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;

public class RestReceiver extends Receiver {
    public RestReceiver(TestContext testContext) {
        super(testContext);
    }
    
    public Processor executeTest(final PluginRequest request) throws FlowException {
        return new RestProcessor() {
            @Override
            public PluginResponse process() throws FlowException {
                // The test context is fetched when process runs, not when the processor is
                // created.
                return new PluginResponse(doExecuteTest(request, RestReceiver.this.getTestContext()));
            }
        };
    }
    
    public Processor getOpenApiOptions(final PluginRequest request) throws FlowException {
        return new RestProcessor() {
            @Override
            public PluginResponse process() throws FlowException {
                // This two-argument call is a different overload from the one-argument method it
                // sits in, so it does not recurse.
                return new PluginResponse(getOpenApiOptions(request, RestReceiver.this.getTestContext()));
            }
        };
    }
    
    public Processor getOpenApiSchemas(final PluginRequest request) throws FlowException {
        return new RestProcessor() {
            @Override
            public PluginResponse process() throws FlowException {
                // Same pattern as above, with the schemas overload.
                return new PluginResponse(getOpenApiSchemas(request, RestReceiver.this.getTestContext()));
            }
        };
    }
    
}
