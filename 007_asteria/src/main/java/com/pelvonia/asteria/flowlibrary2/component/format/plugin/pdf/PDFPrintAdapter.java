/*
 * Handles a double-click on a PDF print component by showing a print-settings dialog and writing
 * the user's choices back to the component's properties. The printer names reported by the sender
 * and eight of the component's current property values seed a PDFPrintModel. A view and controller
 * are built around that model, and after the dialog returns, the selections of a model marked as
 * modified are written back, each as an undo step on the event. An empty printer list, or a
 * failure from the sender or a property, ends the edit with an error dialog instead.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;

import org.w3c.dom.Element;

public class PDFPrintAdapter extends BaseObjectAdapter implements MetaData {
    /**
     * Resource key, resolved through the component's metadata, for the message shown when the
     * sender reports no printers.
     */
    private static final String ERROR_NOT_FOUND_PRINTER = "ERROR_NOT_FOUND_PRINTER";

    public PDFPrintAdapter() {
        super();
    }

    /**
     * Nothing is read from the element, because the adapter holds no state to set up.
     */
    public void setup(Element el) {
    }

    /**
     * The adapter adds no instance fields, so the superclass copy is all that is needed.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void onDoubleClick(BaseObjectUndoableEvent event) {
        Component component = (Component) event.getBaseObject();
        BaseObjectMetaData metaData = component.getMetaData();
        PDFPrintContext context = new PDFPrintContext(component);
        // These same eight properties seed the model below and are written back after Save, in the
        // same order.
        Property propPrinterName = component.getProperty("PrinterName");
        Property propMediaSize = component.getProperty("MediaSize");
        Property propCopies = component.getProperty("Copies");
        Property propRange = component.getProperty("PageSelectType");
        Property propPage = component.getProperty("PageNo");
        Property propScaling = component.getProperty("Scaling");
        Property propOrientation = component.getProperty("Orientation");
        Property propColor = component.getProperty("Color");
        try {
            // The context always creates a PDFPrintSender in its constructor, which is why this
            // cast holds.
            PDFPrintSender sender = (PDFPrintSender) context.getSender();
            String[] names = sender.getPrinterList();
            // A null list and an empty list both end the edit here, before any dialog is built.
            if (null == names || names.length == 0) {
                MessageDialog.showError(metaData.getResource(ERROR_NOT_FOUND_PRINTER));
                return;
            }
            // The printer list comes first, and the remaining strings are the current property
            // values, so the dialog opens on the component's existing settings.
            PDFPrintModel model = new PDFPrintModel(names,
                                                    propPrinterName.getValueAsString(),
                                                    propMediaSize.getValueAsString(),
                                                    propCopies.getValueAsString(),
                                                    propRange.getValueAsString(),
                                                    propPage.getValueAsString(),
                                                    propScaling.getValueAsString(),
                                                    propOrientation.getValueAsString(),
                                                    propColor.getValueAsString());
            PDFPrintView view = new PDFPrintView(model, metaData);
            PDFPrintController controller = new PDFPrintController(model, view, metaData);
            // The controller attached its listeners in its constructor, so they are in place
            // before the view's init runs.
            controller.init();
            view.setLocationRelativeTo(view.getParent());
            view.setVisible(true);
            // Save sets the flag after copying the view into the model, and Cancel clears it, so a
            // cancelled dialog leaves every property as it was.
            if (model.isModified()) {
                // Each setValueAsString result goes to addUndo, giving one undo entry per
                // property.
                event.addUndo(propPrinterName.setValueAsString(model.getSelectedPrinterName()));
                event.addUndo(propMediaSize.setValueAsString(model.getSelectedMediaSize()));
                event.addUndo(propCopies.setValueAsString(model.getSelectedCopies()));
                event.addUndo(propRange.setValueAsString(model.getSelectedRange()));
                event.addUndo(propPage.setValueAsString(model.getSelectedPage()));
                event.addUndo(propScaling.setValueAsString(model.getSelectedScaling()));
                event.addUndo(propOrientation.setValueAsString(model.getSelectedOrientation()));
                event.addUndo(propColor.setValueAsString(model.getSelectedColor()));
            }
        } catch (IOException | PropertyException e) {
            // I/O and property errors are both reported the same way, by their message alone.
            MessageDialog.showError(e.getMessage());
        }
    }
}
