/*
 * Answers the plugin's printer-list request on the receiving side, under the same method name that
 * PDFPrintSender requests. getPrinterList ignores its request and returns an anonymous
 * PDFPrintProcessor; the names are looked up only when that processor's process() runs.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;

/**
 * PDF print plugin receiver class.
 */
public class PDFPrintReceiver extends Receiver {
    public PDFPrintReceiver(TestContext testContext) {
        super(testContext);
    }

    /**
     * Run printer list getter process.
     *
     * @param request Request
     * @return Processor
     * @throws FlowException FlowException
     */
    public Processor getPrinterList(PluginRequest request) throws FlowException {
        return new PDFPrintProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                // Resolves to the no-argument getPrinterList inherited from PDFPrintProcessor, not
                // the enclosing receiver method.
                String[] printerList = getPrinterList();

                return new PluginResponse(printerList);
            }

        };
    }
}
