/*
 * Applies the row chosen in the browse dialog to the component being edited, as undoable property
 * edits. doAction derives an owner name and, for bucket or domain contents rows, an item name,
 * then sets the properties that match the component's service type. For domains it also fetches
 * the item's document and rebuilds connector field definitions from its tags as string fields.
 * When the component name contains "Get", it writes a select expression as well. Afterwards the
 * parent dialog is hidden, including after a reported property or I/O error.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.PropertyException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComponentSetupAction extends StorageAction {

    private Row _rowData;

    public ComponentSetupAction(Row row, int id, Context context, IncreaseTableModel<Row> model) {
        super(context.getString(107), id, context, model);
        _rowData = row;       
    }

    public void actionPerformed(ActionEvent event) {
        doAction(event);
    }

    protected void doAction(ActionEvent event) {
        String ownerName = null;
        String contentsData = null;
        ContentsTableModel cmodel = null;
        // Contents rows get the owner from the model's parent name and owner rows from their first
        // column; services other than 140 and 142 leave contentsData null, so only the owner is
        // set.
        if(getModel() instanceof ContentsTableModel) {
            cmodel = (ContentsTableModel)getModel();
            ownerName = cmodel.getParentName();
            switch(cmodel.getServiceId()) {
            case 140 :
                contentsData = _rowData.first();
                break;
            case 142 :
                contentsData = _rowData.get(0);
                break;
            default : // none   
            }
        }
        else {
            ownerName = _rowData.first();
        }
        Context ctx = getContext();
        String cname = ctx.getComponentName();
        // With no component name, or in read-only mode, nothing changes and the dialog stays open.
        if(cname == null || !ctx.isEditable())
            return;
        try {
            ctx.changeCursor(true);
            if(ctx.getComponentServiceType() == 140) {
                // Each setValue result is passed to addUndoableEdit, so every property change is
                // recorded as its own edit.
                ctx.addUndoableEdit(ctx.getComponentProperty("BucketName").setValue(ownerName));
                if(contentsData != null)
                    ctx.addUndoableEdit(ctx.getComponentProperty("ObjectName").setValue(contentsData));
            }
            else if(ctx.getComponentServiceType() == 141) {
                ctx.addUndoableEdit(ctx.getComponentProperty("QueueName").setValue(ownerName));
            }
            else if(ctx.getComponentServiceType() == 142) {
                ctx.addUndoableEdit(ctx.getComponentProperty("DomainName").setValue(ownerName));
                if(contentsData != null) {
                    // A name containing "Get" updates output connector set 0 and writes a select
                    // expression; any other name updates the input connector set.
                    boolean bInput = cname.indexOf("Get") != -1;
                    ctx.addUndoableEdit(ctx.getComponentProperty("ItemName").setValue(contentsData));
                    Document doc = ctx.getSender().getContentsDocument(getServiceId(), ownerName,  contentsData);
                    // Expects the layout ContentsBuilder creates: the root's second child is the
                    // data element, and that element's first child is the item whose child
                    // elements are its attributes.
                    Element item = (Element)doc.getDocumentElement().getFirstChild().getNextSibling().getFirstChild();
                    ConnectorSet cs = bInput ? ctx.getComponent().getOutputConnectorSet(0) : ctx.getComponent().getInputConnectorSet();
                    if(cs != null)
                        updateTableComponentFieldDefinition(bInput, cs, item);                    
                    if(bInput)
                        ctx.addUndoableEdit(ctx.getComponentProperty("SelectExpression").setValue(createSelectExpression(item, ownerName)));
                }
            }
        }
        catch(PropertyException e) {
            ctx.showErrorMessage(e);
        }
        catch(IOException e) {
            ctx.showErrorMessage(e);
        }
        finally {
            ctx.changeCursor(false);
        }
        ctx.getParentDialog().setVisible(false);
    }

    /**
     * Replaces each connector's field definition with one derived from the item, adding an
     * undoable import only when they differ; connectors without a stream or field definition are
     * skipped.
     */
    private void updateTableComponentFieldDefinition(boolean input, ConnectorSet conset, Element item) {
        Context ctx = getContext();
        for(Connector con : conset.getConnectors()) {
            // When input is true, the connectors are output connectors, matching doAction, where
            // bInput picked the output set.
            StreamDefinition sd = input ? ( (ComponentOutputConnector) con).getStreamDefinition()
                    : ( (ComponentInputConnector) con).getStreamDefinition();
            if (sd == null)
                continue;          
            FieldDefinition fd = sd.getFieldDefinition();
            if (fd == null)
                continue;
            FieldDefinition upfd = convertFieldDefinition(fd, item);
            if (!fd.equals(upfd))
                ctx.addUndoableEdit(fd.importFieldDefinition(upfd)); 
        }
    }

    /**
     * Keeps the accepted types of the current definition but builds one STRING field per child
     * element of item, named by its tag in document order; text and other non-element nodes are
     * skipped.
     */
    private FieldDefinition convertFieldDefinition(FieldDefinition fd, Element item) {
        FieldDefinition newFd = new FieldDefinition(fd.getAcceptTypes());
        for (Node keyValue = item.getFirstChild(); keyValue != null
                ; keyValue = keyValue.getNextSibling()) {
            if(keyValue.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element el = (Element)keyValue;
            String name = el.getTagName();
            newFd.add(newFd.createField(name, FieldType.STRING));           
        }
        return newFd;
    }

    /**
     * For example, children Name and Price with domain items give "select Name, Price from items";
     * with no element children the result is "select * from items".
     */
    private String createSelectExpression(Element item, String domain) {
        StringBuilder expr = new StringBuilder("select ");
        boolean added = false;
        for (Node keyValue = item.getFirstChild(); keyValue != null
                ; keyValue = keyValue.getNextSibling()) {
            if(keyValue.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if(added)
                expr.append(", ");
            expr.append(((Element)keyValue).getTagName());
            added = true;
        }
        if(!added)
            expr.append("*");
        expr.append(" from ").append(domain);
        return expr.toString();
    }
}
