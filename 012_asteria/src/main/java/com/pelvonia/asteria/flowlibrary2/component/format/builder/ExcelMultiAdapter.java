/*
 * Prepares an Excel builder edit by writing the component's EMF, its merged field definitions, and
 * its cell and sheet categories as JSON files in a work directory. It then applies back, as
 * undoable edits, each file that changed in between. preExecute writes the four files and records
 * each file's modification time in _timestamps. postExecute compares against those times, so it
 * must run after preExecute on the same instance. The mode set in setup decides whether field
 * definitions come from the output connectors (Input mode) or the input connectors.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.format.ExcelJsonUtil;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Class ExcelMultiAdapter.
 */
public class ExcelMultiAdapter extends ExcelAdapter {

    /**
     * Work file names shared by preExecute, which writes them, and postExecute, which reads them
     * back and deletes them.
     */
    private static final String EMF_FILENAME = "excelbuilder.emf";
    private static final String FIELD_FILENAME = "excelbuilder_record.fft";
    private static final String CELL_FILENAME = "excelbuilder_cell.fft";
    private static final String SHEET_FILENAME = "excelbuilder_sheet.fft";
    private static final String PROPERTY_GONE_MSG = "msg.no_property"; 

    private static final String A_MODE = "mode";
    private static final String MODE_SIMPLE_OUTPUT = "SimpleOutput";
    private static final String MODE_OUTPUT = "Output";
    private static final String MODE_INPUT = "Input";
    
    /** The input mode. */
    private boolean _bInput = false;
    
    /**
     * Modification times recorded by preExecute: index 0 is the EMF file, 1 the field file, 2 the
     * cell file and 3 the sheet file. postExecute applies a file only when its current time is
     * later than the value stored here.
     */
    protected long[] _timestamps = new long[4];

    @Override
    public void setup(Element el) {
        super.setup(el);
        // The attribute is compared case-insensitively, so "input" also selects Input mode.
        // "Output", "SimpleOutput" or a missing attribute leave _bInput false.
        _bInput = MODE_INPUT.equalsIgnoreCase(el.getAttribute(A_MODE));
    }

    /**
     * FFTのマージ
     * @param dst
     * @param src
     */
    private void mergeFFT(Document dst, Document src) {
        // Only direct children of the source root named "table" are copied, and the source root's
        // own attributes are dropped. Nodes from another Document must be imported before they can
        // be appended, and the deep import brings their whole subtree.
        for (Node child = src.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (DOMUtil.isQName(child, null, "table")) {
                Node newChild = dst.importNode(child, true);
                dst.getDocumentElement().appendChild(newChild);
            }
        }
    }
    
    /**
     * EMFがNullである場合にデフォルトのモード情報を持ったEMF Jsonを返す
     * @param c 
     * @return String default EMF
     */
    private String getDefaultEMFJson(Component c) {
        JSONObject json = new JSONObject();
        JSONObject component = new JSONObject();
        JSONObject mode = new JSONObject();
        String name = c.getObjectName();
        // The exact match must come first because "ExcelSimpleOutput" also contains "Output". For
        // example, "ExcelOutput" gives Output, and a name without "Output" gives Input. The result
        // has the shape {"viewtemplate":{"component":{"mode":...}}}.
        if (name.equals("ExcelSimpleOutput")) {
            mode.put(A_MODE, MODE_SIMPLE_OUTPUT);
        } else if (name.indexOf("Output") != -1) {
            mode.put(A_MODE, MODE_OUTPUT);
        } else {
            mode.put(A_MODE, MODE_INPUT);
        }
        component.put("component", mode);
        json.put("viewtemplate", component);
        return json.toString();
    }

    @Override
    protected void preExecute(BaseObjectUndoableEvent e)
            throws Exception {
        Component c = ((Component)e.getBaseObject());
        File dir = getWorkDir(_workDir);

        // EMFの書き込み
        File emfJSONFile = new File(dir, EMF_FILENAME);
        Path emfPath = emfJSONFile.toPath();
        String json = "";

        XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
        Document doc = emfProp.getDocument();
        if (doc != null) {
            // nullでなければEMFを取得
            json = FFTUtil.convertXMLToJson(doc);
        }
        else {
            // nullであればコンポーネント情報を設定したデフォルトEMFを渡す
            // 最悪nullになった場合もユーザが困らないようにデフォルトのJsonを渡す
            MessageDialog.showWarning(
                    AppUtil.getLocalizedPropertiesValue("excelbuilder.properties", PROPERTY_GONE_MSG)
            );
            // The default is written only after the warning dialog has been shown, so the edit can
            // still go on when the EMF document is null.
            json = getDefaultEMFJson(c);
        }
        
        try (BufferedWriter emfWriter = Files.newBufferedWriter(emfPath)) {
            emfWriter.write(json);
        }
        // The time is taken right after writing, so postExecute can tell whether the file was
        // rewritten afterwards.
        _timestamps[0] = emfJSONFile.lastModified();
        // Clearing doc makes the connector loop below take the first connector's FFT as its base,
        // instead of merging into the EMF document.
        doc = null;

        // スタートレコードの作成
        // for macro-field map
        if (_bInput) {
            // ■1 to many の場合を考慮
            ConnectorSet cs = c.getOutputConnectorSet(0);
            // The first connector's document becomes the base, and the tables of each later
            // connector are appended after it. The merged file therefore lists tables in connector
            // order, which postExecute relies on to send table i back to connector i.
            Connector[] cons = cs.getConnectors();
            for ( int i = 0; i < cons.length; i++) {
                ComponentOutputConnector con = (ComponentOutputConnector)cons[i];
                Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
                if (doc == null) {
                    doc = fftDoc;
                } else {
                    mergeFFT(doc, fftDoc);
                }
            }
        } else {
            ConnectorSet cs = c.getInputConnectorSet();
            Connector[] cons = cs.getConnectors();
            for (int i = 0; i < cons.length; i++) {
                ComponentInputConnector con = (ComponentInputConnector) cons[i];
                Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
                if (doc == null) {
                    doc = fftDoc;
                } else {
                    mergeFFT(doc, fftDoc);
                }
            }
        }
        String json2 = FFTUtil.convertXMLToJson(doc);

        File file = new File(dir, FIELD_FILENAME);
        Path path = file.toPath();
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write(json2);
        }
        _timestamps[1] = file.lastModified();

        // スタート：セルの作成
        CategoryProperty prop = (CategoryProperty)(Object)c.getAdditionalProperty("Cell");

        // The cell category is serialized the same way as the field definitions, and its time is
        // stored at index 2.
        Document doc2 = FFTUtil.toDocument(prop);
        String json3 = FFTUtil.convertXMLToJson(doc2);

        file = new File(dir, CELL_FILENAME);
        path = file.toPath();
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write(json3);
        }
        _timestamps[2] = file.lastModified();
        
        // スタート：シートの作成
        prop = (CategoryProperty)(Object)c.getAdditionalProperty("Sheet");

        // The sheet category follows the same path, and its time is stored at index 3.
        doc2 = FFTUtil.toDocument(prop);
        json3 = FFTUtil.convertXMLToJson(doc2);

        file = new File(dir, SHEET_FILENAME);
        path = file.toPath();
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write(json3);
        }
        _timestamps[3] = file.lastModified();
    }

    @Override
    protected void postExecute(BaseObjectUndoableEvent e, int exitValue)
            throws Exception {
        Component c = ((Component)e.getBaseObject());
        File dir = getWorkDir(_workDir);

        XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
        
        File f = new File(dir, EMF_FILENAME);
        String json = "";
        try (InputStream is = new FileInputStream(f)){
            json = IOUtils.toString(is, "UTF-8");
        }
        
        // The EMF is applied only when the file is newer than at preExecute. The "version"
        // attribute is stripped before the document is assigned to the property.
        if (f.exists() && _timestamps[0] < f.lastModified()) {
            Document doc = convertJsonToXml(json);
            doc.getDocumentElement().removeAttribute("version");
            try {
                // setValue may return null, and only a non-null edit is added. If the change is
                // vetoed, postExecute returns here, so the field, cell and sheet files are not
                // applied and none of the four files is deleted.
                UndoableEdit undo = emfProp.setValue(doc);
                if (undo != null) {
                    e.addUndo(undo);
                }
                // EMF更新時に<images>要素があれば反映させる
                CategoryProperty imageProp = (CategoryProperty)(Object)c.getAdditionalProperty("Image");
                if (imageProp != null) {
                    Node imageNode = ImageEMFUtil.getImagesElement(doc);
                    if (imageNode != null) {
                        UndoableEdit undoImage = ImageEMFUtil.assignTo(imageNode, imageProp);
                        if (undoImage != null) {
                            e.addUndo(undoImage);
                        }
                    }
                }
            }
            catch (PropertyChangeVetoException vetoException) {
                return;
            }
        }

        f = new File(dir, FIELD_FILENAME);
        if (f.exists() && _timestamps[1] < f.lastModified()) {
            json = "";
            try (InputStream is = new FileInputStream(f)) {
                json = IOUtils.toString(is, "UTF-8");
            }
            Document docFFT = convertJsonToXml(json);

            List<Element> recList = new ArrayList<Element>();
            Element elemTab = null;
            Element elemRoot = docFFT.getDocumentElement();
            // Every table is detached from the root first, so the root can then carry exactly one
            // table at a time for FFTUtil.assignTo.
            while ((elemTab = DOMUtil.getChild(elemRoot, "table")) != null) {
                elemRoot.removeChild(elemTab);
                recList.add(elemTab);
            }
            ConnectorSet cs = _bInput ? c.getOutputConnectorSet(0) : c.getInputConnectorSet();
            Connector[] cons = cs.getConnectors();
            // For example, with one table and three connectors only the first connector is
            // updated, and the other two keep their current definitions.
            int newCount = Math.min(recList.size(), cons.length);
            // The i-th table of the edited file goes to the i-th connector. Tables beyond the
            // connector count are not applied.
            for ( int i = 0; i < newCount; i++) {
                // ■1 to many の場合に新しい要素がいずれかのレコードに追加される場合あり
                StreamDefinition sd = _bInput ? ((ComponentOutputConnector)cons[i]).getStreamDefinition()
                                              : ((ComponentInputConnector)cons[i]).getStreamDefinition();
                FieldDefinition fd = sd.getFieldDefinition();
                elemTab = recList.get(i);
                // Table i is attached alone, assigned to connector i's field definition, and then
                // detached again so the next pass sees only its own table.
                elemRoot.appendChild(elemTab);
                UndoableEdit undo;
                undo = FFTUtil.assignTo(docFFT, fd);
                if (undo != null) {
                    e.addUndo(undo);
                }
                elemRoot.removeChild(elemTab);
            }
            // The structure change is fired once, after all connectors have been updated, and only
            // when the field file changed.
            c.fireStructureChanged();
        }

        // スタート時との差分が出るセルのFFTの書き込み
        CategoryProperty prop = (CategoryProperty)(Object)c.getAdditionalProperty("Cell");

        f = new File(dir, CELL_FILENAME);
        // Same newer-than-recorded check as the EMF; the cell JSON is assigned to the Cell
        // category.
        if (f.exists() && _timestamps[2] < f.lastModified()) {
            json = "";
            try (InputStream is = new FileInputStream(f)) {
                json = IOUtils.toString(is, "UTF-8");
            }
            Document doc = convertJsonToXml(json);
            UndoableEdit undo = FFTUtil.assignTo(doc, prop);
            if (undo != null) {
                e.addUndo(undo);
            }
        }
        
        // スタート時との差分が出るシートのFFTの書き込み
        prop = (CategoryProperty)(Object)c.getAdditionalProperty("Sheet");

        f = new File(dir, SHEET_FILENAME);
        // The sheet JSON is applied under the same timestamp rule to the Sheet category.
        if (f.exists() && _timestamps[3] < f.lastModified()) {
            json = "";
            try (InputStream is = new FileInputStream(f)) {
                json = IOUtils.toString(is, "UTF-8");
            }
            Document doc = convertJsonToXml(json);
            UndoableEdit undo = FFTUtil.assignTo(doc, prop);
            if (undo != null) {
                e.addUndo(undo);
            }
        }

        // The files are deleted whether or not they changed, so the next preExecute starts from
        // fresh files. The results of delete are ignored.
        File emfFile = new File(dir, EMF_FILENAME);
        File fieldFile = new File(dir, FIELD_FILENAME);
        File cellFile = new File(dir, CELL_FILENAME);
        File sheetFile = new File(dir, SHEET_FILENAME);
        emfFile.delete();
        fieldFile.delete();
        cellFile.delete();
        sheetFile.delete();
        if (_bInput) {
            // ■出力コネクタが1つ以下の場合はループプロセス出来るようにする
            Property loopProcessProperty = c.getProperty("LoopProcess");
            // LoopProcess stays editable only when there are zero or one output connectors. With
            // two or more it is locked and forced to false, and that change is recorded as an
            // undoable edit.
            if (c.getOutputConnectorSet(0).getConnectorCount() <= 1) {
                loopProcessProperty.setEditable(true);
            } else {
                loopProcessProperty.setEditable(false);
                UndoableEdit undo = loopProcessProperty.setValue(Boolean.FALSE);
                if (undo != null) {
                    e.addUndo(undo);
                }
            }
        }
    }
    
    /**
     * Jsonを受け取りXml変換してDoc返す 変換に失敗した場合はnull
     * 
     * @param json
     * @return Document doc
     */
    private Document convertJsonToXml(String json) {
        // A conversion failure in ExcelJsonUtil is printed and yields null. A JSON syntax error
        // thrown by the JSONObject constructor is not caught and reaches the caller.
        JSONObject jsonObject = new JSONObject(json);
        Document doc = null;

        try {
            doc = ExcelJsonUtil.convertJsonToXml(jsonObject);
        } catch (JsonConvertException e) {
            e.printStackTrace();
        }

        return doc;
    }
}
