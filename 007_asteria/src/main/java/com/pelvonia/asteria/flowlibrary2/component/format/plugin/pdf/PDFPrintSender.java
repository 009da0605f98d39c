package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;

import java.io.IOException;

/**
 * PDF print plugin sender class.
 */
public class PDFPrintSender extends Sender {
    public PDFPrintSender(Context context) {
        super(context);
    }

    private PluginRequest createPluginRequest(String method) {
        PluginRequest request = createRequest(method);

        return request;
    }

    /**
     * Get all printer names installed in this computer.
     * @return printer list
     * @throws IOException connection failed
     */
    public String[] getPrinterList() throws IOException {
        // The method name is passed as a string and matches PDFPrintReceiver.getPrinterList.
        PluginRequest req = createPluginRequest("getPrinterList");
        // Fails with IOException if the connection to the receiver fails.
        return send(req).getItems();
    }
}
