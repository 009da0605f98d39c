package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * PDF print plugin processor base class. It holds no resources, so terminate does nothing.
 */
public abstract class PDFPrintProcessor implements Processor {

    /**
     * Names of all print services installed on the machine running the processor, in lookup
     * order. These are the names PDFPrintComponent matches its printer name against.
     *
     * @return printer names, empty when no printer is installed
     */
    protected String[] getPrinterList() {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        String[] names = new String[services.length];
        for (int i = 0; i < services.length; i++) {
            names[i] = services[i].getName();
        }
        return names;
    }

    @Override
    public void terminate() {
    }
}
