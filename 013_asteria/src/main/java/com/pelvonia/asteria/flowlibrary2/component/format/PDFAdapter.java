/*
 * Exchanges a PDF component's settings through fixed-name files in the toolshed directory with
 * whatever runs between preExecute and postExecute. preExecute writes a copy of the PCF document
 * carrying the security properties, the input field definition, and the Cell and Image categories,
 * recording each file's modification time in _timestamps. postExecute reads back only the files
 * that are newer than recorded, adding each resulting undoable edit to the event, and then deletes
 * all four files. Both calls must run on the same instance, in that order, for the timestamps to
 * match.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFAdapter extends ExcelAdapter {

    private static final String PCF_FILENAME = "pdfbuilder.pcf";
    private static final String FIELD_FILENAME = "pdfbuilder_record.fft";
    private static final String CELL_FILENAME = "pdfbuilder_cell.fft";
    private static final String IMAGE_FILENAME = "pdfbuilder_image.fft";

    /**
     * Parallel arrays: entry i links a security attribute to a component property, e.g. "userpass"
     * to "UserPassword". Both loops index PROP_NAMES by ATTR_NAMES' length, so order and length
     * must stay aligned.
     */
    private static final String[] ATTR_NAMES = {
        "strength", "userpass", "ownerpass", "print", "copy", "contents", "annotations"
    };
    private static final String[] PROP_NAMES = {
        "SecurityLevel", "UserPassword", "OwnerPassword", "AllowPrint", "AllowCopy", "AllowEdit", "AllowAnnotate"
    };

    /**
     * Modification times by file: 0 PCF, 1 field definition, 2 cells, 3 images. postExecute
     * compares against these to detect edits.
     */
    private long[] _timestamps = new long[3];

    public PDFAdapter() {
        _timestamps = new long[4];
    }

    /**
     * Returns root/pdfsetting/security, or null if either element is missing; in that case both
     * directions skip the security attributes.
     */
    private static Element getSecurityElement(Document doc) {
        Element elPdf = DOMUtil.getChildNS(doc.getDocumentElement(), null, "pdfsetting");
        if (elPdf == null) return null;
        return DOMUtil.getChildNS(elPdf, null, "security");
    }

    protected void preExecute(BaseObjectUndoableEvent e) throws Exception {

        Component c = (Component)e.getBaseObject();
        File dir = getToolshedDir();

        XMLDocumentProperty pcfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("PCF"));
        File pcfFile = new File(dir, PCF_FILENAME);
        Document doc = pcfProp.getDocument();
        // With no PCF document, nothing is written and _timestamps[0] keeps its previous value.
        if (doc != null) {
            doc = (Document)doc.cloneNode(true);
            doc.getDocumentElement().setAttribute("version", "2.0");
            Element elSec = getSecurityElement(doc);
            if (elSec != null) {
                for (int i = 0; i < ATTR_NAMES.length; i++) {
                    String value = null;
                    Property prop = c.getProperty(PROP_NAMES[i]);
                    if (prop != null) {
                        value = prop.getValueAsString();
                    }
                    // A missing property or null value is written as an empty attribute, so all
                    // seven attributes are present on the security element.
                    if (value == null) value = "";
                    elSec.setAttribute(ATTR_NAMES[i], value);
                }
            }
            // confdir, like version and the security attributes above, is set on the copy, so it
            // reaches only the file.
            doc.getDocumentElement().setAttribute("confdir", ClientPathManager.getConfPath());

            OutputStreamByFile os = new OutputStreamByFile(pcfFile);
            try {
                XMLWriter writer = new XMLWriter(os);
                writer.setIndent(true);
                writer.write(doc);
                _timestamps[0] = pcfFile.lastModified();
            }
            finally {
                os.close();
            }
        }

        ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
        FieldDefinition fd = con.getStreamDefinition().getFieldDefinition();
        if (fd != null) {
            File fieldFile = new File(dir, FIELD_FILENAME);
            FFTUtil.saveToFile(fd, fieldFile);
            _timestamps[1] = fieldFile.lastModified();
        }

        CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
        if (cellProp != null) {
            File cellFile = new File(dir, CELL_FILENAME);
            FFTUtil.saveToFile(cellProp, cellFile);
            _timestamps[2] = cellFile.lastModified();
        }

        CategoryProperty imageProp = (CategoryProperty)c.getAdditionalProperty("Image");
        if (imageProp != null) {
            File imageFile = new File(dir, IMAGE_FILENAME);
            FFTUtil.saveToFile(imageProp, imageFile);
            _timestamps[3] = imageFile.lastModified();
        }
    }

    protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception {

        Component c = (Component)e.getBaseObject();
        File dir = getToolshedDir();

        XMLDocumentProperty pcfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("PCF"));
        File pcfFile = new File(dir, PCF_FILENAME);
        // The PCF is read back only if it still exists and is newer than when written. The version
        // attribute added in preExecute is removed before the document is stored in the property.
        if (pcfFile.exists() && _timestamps[0] < pcfFile.lastModified()) {
            Document doc = DOMUtil.newInstance().parse(pcfFile);
            doc.getDocumentElement().removeAttribute("version");
            UndoableEdit undo = pcfProp.setValue(doc);
            if (undo != null) e.addUndo(undo);

            Element elSec = getSecurityElement(doc);
            if (elSec != null) {
                for (int i = 0; i < ATTR_NAMES.length; i++) {
                    Property prop = c.getProperty(PROP_NAMES[i]);
                    // DOM returns an empty string for an absent attribute, so such properties are
                    // set to "". Values the property rejects with PropertyException leave it
                    // unchanged.
                    String value = elSec.getAttribute(ATTR_NAMES[i]);
                    if (prop != null) {
                        try {
                            undo = prop.setValueAsString(value);
                            if (undo != null) e.addUndo(undo);
                        }
                        catch (PropertyException pe) {}
                    }
                }
            }
        }

        ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
        StreamDefinition sd = con.getStreamDefinition();

        File fieldFile = new File(dir, FIELD_FILENAME);
        if (sd != null &&
            fieldFile.exists() && _timestamps[1] < fieldFile.lastModified()) {
            Document doc = DOMUtil.newInstance().parse(fieldFile);
            // The field file is applied only when getFFTType gives a nonzero type. The stream type
            // is updated first, and then the field definition is fetched afresh for the
            // assignment.
            int st = FFTUtil.getFFTType(doc);
            if (st != 0) {
                if (sd.getStreamType() != st) {
                    e.addUndo(sd.setStreamType(st));
                }
                FieldDefinition fd = sd.getFieldDefinition(); // 変わりうるので必ず取得しなおす
                UndoableEdit undo = FFTUtil.assignTo(fieldFile, fd);
                if (undo != null) e.addUndo(undo);
            }
        }

        CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
        File cellFile = new File(dir, CELL_FILENAME);
        if (cellProp != null &&
            cellFile.exists() && _timestamps[2] < cellFile.lastModified()) {
            UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
            if (undo != null) e.addUndo(undo);
        }

        CategoryProperty imageProp = (CategoryProperty)c.getAdditionalProperty("Image");
        File imageFile = new File(dir, IMAGE_FILENAME);
        if (imageProp != null &&
            imageFile.exists() && _timestamps[3] < imageFile.lastModified()) {
            UndoableEdit undo = FFTUtil.assignTo(imageFile, imageProp);
            if (undo != null) e.addUndo(undo);
        }

        // All four files are deleted whether or not they were read back, and the delete results
        // are not checked.
        pcfFile.delete();
        fieldFile.delete();
        cellFile.delete();
        imageFile.delete();
    }
}
