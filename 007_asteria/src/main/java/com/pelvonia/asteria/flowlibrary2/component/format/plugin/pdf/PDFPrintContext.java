/*
 * Keeps the name of the component being edited and a PDFPrintSender built once and bound to this
 * context. The adapter creates one context per double-click to reach that sender.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;

public class PDFPrintContext implements Context {
    private String _componentName;
    private Sender _sender;

    public PDFPrintContext(Component c) {
        _componentName = c.getObjectName();
        _sender = new PDFPrintSender(this);
    }

    public Sender getSender() {
        return _sender;
    }

    public String getComponentName() {
        return _componentName;
    }
}
