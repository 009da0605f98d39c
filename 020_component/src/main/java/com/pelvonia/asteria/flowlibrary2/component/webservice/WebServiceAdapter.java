/*
 * Editor-side hooks for the web service component. While a component is loading, the accept types
 * of its default input and output stream definitions are set to the same fixed values that
 * WebServiceComponent's constructor gives its connectors. Once loading is done, they are narrowed
 * to each definition's own stream type. A double click picks the WSDL location from the WSDLKind,
 * WSDLFile and WSDLURL properties, loads it through WSDLLoader and shows WSDLImportDialog. When
 * the dialog is confirmed, its choices are written back to the component's properties and stream
 * definitions, and each change is added to the event as an undo step.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.plugin.EditProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.IOException;

import javax.xml.rpc.ServiceException;

public class WebServiceAdapter extends EditProperty
{
    /**
     * Uses the accept values 264 and 392, the same pair the WebServiceComponent constructor sets
     * on its connectors; loaded replaces them afterwards.
     */
    public void loading(BaseObjectEvent e)
    {
        Component c = (Component)e.getBaseObject();
        
        StreamDefinition inSd = ((ComponentInputConnector)c.getDefaultInputConnector()).getStreamDefinition();
        StreamDefinition outSd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
        
        inSd.setAcceptStreamTypes(264);
        outSd.setAcceptStreamTypes(392);
    }

    
    /**
     * Restricts each connector to exactly the stream type its definition holds, replacing the
     * values set in loading.
     */
    public void loaded(BaseObjectEvent e)
    {
        Component c = (Component)e.getBaseObject();
        
        StreamDefinition inSd = ((ComponentInputConnector)c.getDefaultInputConnector()).getStreamDefinition();
        StreamDefinition outSd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
        
        inSd.setAcceptStreamTypes(inSd.getStreamType());
        outSd.setAcceptStreamTypes(outSd.getStreamType());
    }
    
    
    /**
     * If the selected location property is empty, doDoubleClick runs first and the path is read
     * again, but only in an editable flow. A read-only flow with no path, a path still empty after
     * that, or a missing home node ends the handler with no message. Load errors are shown in a
     * dialog and stop the handler before the import dialog is built.
     */
    public void onDoubleClick(BaseObjectUndoableEvent e)
    {
        Flow flow = (Flow)e.getBaseHolder();
        Component c = (Component)e.getBaseObject();
        Property wsdlKindProp = c.getProperty("WSDLKind");
        Property wsdlFileProp = c.getProperty("WSDLFile");
        Property wsdlUrlProp = c.getProperty("WSDLURL");
        // A missing WSDLKind property, or a null or empty value, counts as "file". Any value other
        // than "file" (case ignored) selects WSDLURL.
        String wsdlKind = (wsdlKindProp == null) ? "file" : wsdlKindProp.getValueAsString();
        if (wsdlKind == null || wsdlKind.length() == 0)
        {
              wsdlKind = "file";
        }
        boolean bFile = "file".equalsIgnoreCase(wsdlKind);
        Property targetProp = bFile ? wsdlFileProp : wsdlUrlProp;
        String path = targetProp.getValueAsString();
        if (path == null || path.length() == 0) {
            if (!e.isBaseHolderEditable()) return;
            doDoubleClick(flow, c);
            path = targetProp.getValueAsString();
        }
        if (path == null || path.length() == 0) return;
        HomeNode hn = ContextUtil.getHomeNode(flow.getContext());
        if (hn == null) return;
        WSDLWrapper wsdl = null;
        try {
            WSDLLoader loader = new WSDLLoader(hn);
            wsdl = loader.load(path);
        }
        catch (ServiceException ex) {
            MessageDialog.showError(ex);
            return;
        }
        catch (IOException ex) {
            MessageDialog.showError(ex);
            return;
        }
        // The dialog receives the path and whether it is a file, so it can offer a replacement
        // file name read back after confirmation.
        WSDLImportDialog dlg = new WSDLImportDialog(
            Application.getInstance().getMainFrame(),
            UI.WSDL_IMPORT, flow.getContext(), path, bFile
        );
        // The finally block disposes of the dialog whether it was cancelled, confirmed or stopped
        // by a property error.
        try {
            dlg.setEditable(e.isBaseHolderEditable());
            StreamDefinition inSd = ((ComponentInputConnector)c.getDefaultInputConnector()).getStreamDefinition();
            StreamDefinition outSd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
            Property serviceProp = c.getProperty("ServiceName");
            Property portProp = c.getProperty("PortName");
            Property opProp = c.getProperty("OperationName");
            dlg.setup(wsdl,
                serviceProp.getValueAsString(), portProp.getValueAsString(),
                opProp.getValueAsString(),inSd.getStreamType(), outSd.getStreamType()
            );
            dlg.setVisible(true);
            if (!dlg.isOK()) return;

            // A non-null replacement name overwrites whichever of WSDLFile or WSDLURL supplied the
            // path.
            path = dlg.getReplacedWSDLFileName();
            if (path != null) {
                e.addUndo(targetProp.setValue(path));
            }
            
            e.addUndo(serviceProp.setValue(dlg.getServiceName()));
            e.addUndo(portProp.setValue(dlg.getPortName()));
            e.addUndo(opProp.setValue(dlg.getOperationName()));
            FieldDefinition fd = dlg.getInputFieldDefinition();
            // Input fields are imported only when the dialog produced a definition. The accept
            // type is set to the chosen format before the fields are imported for that same
            // format.
            if (fd != null) {
                e.addUndo(inSd.setAcceptStreamTypes(dlg.getInputStreamFormat()));
                e.addUndo(inSd.importFieldDefinition(dlg.getInputStreamFormat(), fd));
            }
            Property outputTypeProp = c.getProperty("OutputType");
             
            // Output fields come from the WSDL only when OutputType is ResponseType. For the other
            // output kinds, the output stream definition keeps its current fields.
            if ("ResponseType".equals(outputTypeProp.getValueAsString())) 
            {
                fd = dlg.getOutputFieldDefinition();
                if (fd != null) {
                    e.addUndo(outSd.setAcceptStreamTypes(dlg.getOutputStreamFormat()));
                    e.addUndo(outSd.importFieldDefinition(dlg.getOutputStreamFormat(), fd));
                }
            }
            
            // Both header categories are updated on every confirmation, even when no field
            // definition was produced.
            e.addUndo(dlg.updateRequestHeaders((CategoryProperty)c.getAdditionalProperty("RequestHeaders")));
            e.addUndo(dlg.updateResponseHeaders((CategoryProperty)c.getAdditionalProperty("ResponseHeaders")));
        }
        catch (PropertyException ex) {
            MessageDialog.showError(ex);
            return;
        }
        finally {
            dlg.dispose();
        }
    }
}
