/*
 * Handles a double-click on a component by opening the WSDL import dialog, filled from the
 * component's properties, SOAP header categories and current service, port and operation. When the
 * user confirms, the chosen WSDL file, service, port, operation, output type, stream definitions
 * and headers are written back. Each change is passed to addUndo so it can be undone. The dialog
 * is disposed on every exit path.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.plugin.EditProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

public class WebServiceAdapter2 extends EditProperty {

	public void onDoubleClick(BaseObjectUndoableEvent e) {
		Flow flow = (Flow)e.getBaseHolder();
		Component c = (Component)e.getBaseObject();
		WSDLImportDialog2 dlg = null;

		Property wsdlKindProp = c.getProperty("WSDLKind");
		Property wsdlFileProp = c.getProperty("WSDLFile");
		Property wsdlUrlProp = c.getProperty("WSDLURL");
		// A missing or empty WSDLKind counts as file; any value other than file, in any letter
		// case, selects the WSDLURL property instead.
		String wsdlKind = wsdlKindProp == null ? "file" : wsdlKindProp.getValueAsString();
		if (wsdlKind == null || wsdlKind.length() == 0) {
			wsdlKind = "file";
		}
		boolean bFile = "file".equalsIgnoreCase(wsdlKind);
		Property targetProp = bFile ? wsdlFileProp : wsdlUrlProp;

		// The selected WSDLFile or WSDLURL property must exist on the component, since its value
		// is read without a null check.
		String path = targetProp.getValueAsString();
		dlg = new WSDLImportDialog2(Application.getInstance().getMainFrame(),
				UI.WSDL_IMPORT, flow.getContext(),
				path, bFile);

		try {

			CategoryProperty requestHeadersProp = (CategoryProperty)c.getAdditionalProperty("RequestHeaders");
			CategoryProperty responseHeadersProp = (CategoryProperty)c.getAdditionalProperty("ResponseHeaders");

			dlg.setSOAPHeaderInfo(requestHeadersProp, responseHeadersProp);
			dlg.setEditable(e.isBaseHolderEditable());

			ComponentInputConnector cic = (ComponentInputConnector)c.getDefaultInputConnector();
			ComponentOutputConnector coc = (ComponentOutputConnector)c.getDefaultOutputConnector();

			StreamDefinition inSd = cic.getStreamDefinition();
			StreamDefinition outSd = coc.getStreamDefinition();

			// OutputType, ServiceName, PortName and OperationName must exist too; the stored
			// service, port and operation are handed to doImport so the dialog opens on them.
			final Property opType = c.getProperty("OutputType");
			dlg.setOutputType(opType.getValueAsString());

			final Property serviceProp = c.getProperty("ServiceName");
			final Property portProp = c.getProperty("PortName");
			final Property opProp = c.getProperty("OperationName");

			dlg.doImport(serviceProp.getValueAsString(), portProp.getValueAsString(), opProp.getValueAsString(), false);

			dlg.setVisible(true);
			if (dlg.isOK()) {

				// The WSDL path property is rewritten only when the dialog reports a replaced file
				// name.
				path = dlg.getReplacedWSDLFileName();
				if (path != null) {
					e.addUndo(targetProp.setValue(path));
				}

				e.addUndo(serviceProp.setValue(dlg.getServiceName()));
				e.addUndo(portProp.setValue(dlg.getPortName()));
				e.addUndo(opProp.setValue(dlg.getOperationName()));

				// For each stream, the accepted stream types are set to the dialog's format before
				// the field definition is imported in that format; both steps are skipped when the
				// dialog gives no field definition.
				FieldDefinition fd = dlg.getInputFieldDefinition();
				if (fd != null) {
					e.addUndo(inSd.setAcceptStreamTypes(dlg.getInputStreamFormat()));
					e.addUndo(inSd.importFieldDefinition(dlg.getInputStreamFormat(), fd));
				}

				e.addUndo(opType.setValue(dlg.getOutputType()));
				fd = dlg.getOutputFieldDefinition();

				if (fd != null) {
					e.addUndo(outSd.setAcceptStreamTypes(dlg.getOutputStreamFormat()));
					e.addUndo(outSd.importFieldDefinition(dlg.getOutputStreamFormat(), fd));
				}

				// Header categories are replaced only when the dialog returns one.
				CategoryProperty request = dlg.getRequestSoapHeader();
				if (request != null)
					e.addUndo(requestHeadersProp.assign(request));

				CategoryProperty response = dlg.getResponseSoapHeader();
				if (response != null)
					e.addUndo(responseHeadersProp.assign(response));
			}

		} catch (PropertyException ex) {
			// Any failure is shown to the user, and changes already applied and registered for
			// undo before it stay in place.
			MessageDialog.showError(ex);
			return;
		} catch (Exception ex) {
			MessageDialog.showError(ex);
			return;
		} finally {
			// dlg is created before the try, so it is never null here.
			dlg.dispose();
		}
	}
}
