/*
 * Bridges an Excel builder component and an external editor through four JSON files in a work
 * directory: the EMF view template, the record field definitions, the Cell property and the Sheet
 * property. preExecute writes each file and stores its modification time in _timestamps, and
 * postExecute reads back only the files whose time has since moved forward, converts them to XML
 * and applies them to the component, collecting undo edits on the event. The mode read in setup
 * decides which side's connectors supply and receive field definitions. In Input mode, postExecute
 * also locks the LoopProcess property once more than one output connector exists.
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
import org.json.JSONObject;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelMultiAdapter extends ExcelAdapter {
	private static final String EMF_FILENAME = "excelbuilder.emf";
	private static final String FIELD_FILENAME = "excelbuilder_record.fft";
	private static final String CELL_FILENAME = "excelbuilder_cell.fft";
	private static final String SHEET_FILENAME = "excelbuilder_sheet.fft";

	private static final String PROPERTY_GONE_MSG = "msg.no_property";

	private static final String A_MODE = "mode";
	private static final String MODE_SIMPLE_OUTPUT = "SimpleOutput";
	private static final String MODE_OUTPUT = "Output";
	private static final String MODE_INPUT = "Input";

	/**
	 * True only when the element's mode attribute equals "Input", ignoring case. Input mode takes
	 * field definitions from output connector set 0; the other modes use the input connectors.
	 */
	private boolean _bInput = false;
	/**
	 * Modification times taken right after writing, indexed 0 EMF, 1 field, 2 cell, 3 sheet.
	 * postExecute applies a file only if its time is strictly later, so a file left untouched
	 * leaves its property unchanged.
	 */
	protected long[] _timestamps = new long[4];

	public ExcelMultiAdapter() {
		super();
	}
	@Override
	public void setup(Element el) {
		super.setup(el);
		_bInput = MODE_INPUT.equalsIgnoreCase(el.getAttribute(A_MODE));
	}
	/**
	 * Imports each top-level table element of src into dst, so the field definitions of several
	 * connectors end up in one document whose tables keep connector order.
	 */
	private void mergeFFT(Document dst, Document src) {
		// src のルートエレメント配下のtable要素を dst に追加
		for (Node child = src.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (DOMUtil.isQName(child, null, "table")) {
				Node newChild = dst.importNode(child, true);
				dst.getDocumentElement().appendChild(newChild);
			}
		}
	}

	/**
	 * Builds {"viewtemplate":{"component":{"mode":...}}} from the object name. "ExcelSimpleOutput"
	 * is tested exactly first because it also contains "Output". For example, "ExcelOutput" gives
	 * Output and a name without "Output" gives Input.
	 */
	private String getDefaultEMFJson(Component c) {
		JSONObject json = new JSONObject();
		JSONObject component = new JSONObject();
		JSONObject mode = new JSONObject();

		String name = c.getObjectName();
		if (name.equals("ExcelSimpleOutput")) {
			mode.put(A_MODE, MODE_SIMPLE_OUTPUT);
		}
		else if (name.indexOf("Output") != -1) {
			mode.put(A_MODE, MODE_OUTPUT);
		}
		else {
			mode.put(A_MODE, MODE_INPUT);
		}
		component.put("component", mode);
		json.put("viewtemplate", component);

		return json.toString();

	}

	@Override
	protected void preExecute(BaseObjectUndoableEvent e) throws Exception {
		Component c = (Component) e.getBaseObject();

		File dir = getWorkDir(_workDir);
		File emfJSONFile = new File(dir, EMF_FILENAME);
		Path emfPath = emfJSONFile.toPath();
		String json = "";
		// Both the EMF document and the default JSON are written to the same file, so the editor
		// always finds an EMF file.
		XMLDocumentProperty emfProp = (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		Document doc = emfProp.getDocument();

		if (doc != null) {
			json = FFTUtil.convertXMLToJson(doc);
		} else {
			// EMFプロパティのドキュメントが無い場合は警告を表示し、
			// オブジェクト名に応じた既定のJsonを生成する
			MessageDialog.showWarning(AppUtil.getLocalizedPropertiesValue("excelbuilder.properties", PROPERTY_GONE_MSG));
			json = getDefaultEMFJson(c);
		}
		try (BufferedWriter writer = Files.newBufferedWriter(emfPath)) {
			writer.write(json);
		}
		// Taken after the writer closes, so the write itself does not count as an edit.
		_timestamps[0] = emfJSONFile.lastModified();

		doc = null;
		// The first connector's document becomes the base and later ones add their tables. With
		// three connectors, the field file holds three tables in connector order.
		if (_bInput) {
			ConnectorSet cs = c.getOutputConnectorSet(0);
			Connector[] cons = cs.getConnectors();
			for (int i = 0; i < cons.length; i++) {
				ComponentOutputConnector con = (ComponentOutputConnector) cons[i];
				Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
				if(doc == null) {
					doc = fftDoc;
				}else {
					mergeFFT(doc, fftDoc );
				}
			}
		} else {
			ConnectorSet cs = c.getInputConnectorSet();
			Connector[] cons = cs.getConnectors();
			for (int i = 0; i < cons.length; i++) {
				ComponentInputConnector con = (ComponentInputConnector) cons[i];
				Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
				if(doc == null) {
					doc = fftDoc;
				}else {
					mergeFFT(doc, fftDoc );
				}
			}
		}

		// FIELD
		String fieldJson = FFTUtil.convertXMLToJson(doc);
		File fieldJsonFile = new File(dir, FIELD_FILENAME);
		Path fieldPath = fieldJsonFile.toPath();
		try (BufferedWriter writer = Files.newBufferedWriter(fieldPath)) {
			writer.write(fieldJson);
		}
		_timestamps[1] = fieldJsonFile.lastModified();
		// CELL
		CategoryProperty cellProp = (CategoryProperty) c.getAdditionalProperty("Cell");
		String cellJson = FFTUtil.convertXMLToJson(FFTUtil.toDocument(cellProp));
		File cellJsonFile = new File(dir, CELL_FILENAME);
		Path cellPath = cellJsonFile.toPath();
		try (BufferedWriter writer = Files.newBufferedWriter(cellPath)) {
			writer.write(cellJson);
		}
		_timestamps[2] = cellJsonFile.lastModified();
		// SHEET
		CategoryProperty sheetProp = (CategoryProperty) c.getAdditionalProperty("Sheet");
		String sheetJson = FFTUtil.convertXMLToJson(FFTUtil.toDocument(sheetProp));
		File sheetJsonFile = new File(dir, SHEET_FILENAME);
		Path sheetPath = sheetJsonFile.toPath();
		try (BufferedWriter writer = Files.newBufferedWriter(sheetPath)) {
			writer.write(sheetJson);
		}
		_timestamps[3] = sheetJsonFile.lastModified();
	}

	@Override
	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception {
		Component c = (Component) e.getBaseObject();
		File dir = getWorkDir(_workDir);
		XMLDocumentProperty emfProp = (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, EMF_FILENAME);
		String json = "";
		try (InputStream is = new FileInputStream(emfFile)) {
			json = IOUtils.toString(is, "UTF-8");
		}
		// The EMF content is applied only when the file is newer than the time recorded in
		// preExecute.
		if (emfFile.exists() && _timestamps[0] < emfFile.lastModified()) {
			Document doc = convertJsonToXml(json);
			// emf,fft 共通のバージョン情報の削除
			doc.getDocumentElement().removeAttribute("version");

			try {

				// A veto here or on the image update returns at once. The field, cell and sheet
				// updates, the file deletion and the LoopProcess adjustment are then skipped for
				// this run.
				UndoableEdit undo = emfProp.setValue(doc);
				if (undo != null)
					e.addUndo(undo);

				CategoryProperty imageProp = (CategoryProperty) c.getAdditionalProperty("Image");
				if (imageProp != null) {
					// The Image property is updated only when the component has one and the EMF
					// holds a component/images element.
					Node imageNode = ImageEMFUtil.getImagesElement(doc);
					if (imageNode != null) {
						UndoableEdit undoImage = ImageEMFUtil.assignTo(imageNode, imageProp);
						if (undoImage != null) {
							e.addUndo(undoImage);
						}
					}
				}
			} catch (PropertyChangeVetoException e1) {
				return;
			}
		}

		// FIELD
		File fieldFile = new File(dir, FIELD_FILENAME);
		if (fieldFile.exists() && _timestamps[1] < fieldFile.lastModified()) {
			json = "";
			try (InputStream is = new FileInputStream(fieldFile)) {
				json = IOUtils.toString(is, "UTF-8");
			}
			Document docFFT = convertJsonToXml(json);
			List<Element> recList = new ArrayList<Element>();
			Element elemRoot = docFFT.getDocumentElement();
			Element elemTab;
			// Every table is detached first, so the root can then be given exactly one table at a
			// time.
			while ((elemTab = DOMUtil.getChild(elemRoot, "table")) != null) {
				elemRoot.removeChild(elemTab);
				recList.add(elemTab);
			}
			ConnectorSet cs = (_bInput) ? c.getOutputConnectorSet(0) : c.getInputConnectorSet();
			Connector[] cons = cs.getConnectors();
			int newCount = recList.size();
			// Tables pair with connectors by position, and only the shorter count is used. For
			// example, 3 tables and 2 connectors update two field definitions, and the third table
			// is ignored.
			for (int i = 0; i < newCount && i < cons.length; i++) {
				StreamDefinition sd = (_bInput) ? ((ComponentOutputConnector) cons[i]).getStreamDefinition()
						: ((ComponentInputConnector) cons[i]).getStreamDefinition();
				FieldDefinition fd = sd.getFieldDefinition();

				elemTab = (Element) recList.get(i);
				// FFTUtil.assignTo receives the whole document, so only this connector's table is
				// attached while it runs and is then removed again.
				elemRoot.appendChild(elemTab);
				UndoableEdit undo = FFTUtil.assignTo(docFFT, fd);
				if(undo != null) {
					e.addUndo(undo);
				}
				elemRoot.removeChild(elemTab);
			}
			// Called only when the field file changed.
			c.fireStructureChanged();
		}
		// CELL
		CategoryProperty cellProp = (CategoryProperty) c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		if (cellFile.exists() && _timestamps[2] < cellFile.lastModified()) {
			json = "";
			try (InputStream is = new FileInputStream(cellFile)) {
				json = IOUtils.toString(is, "UTF-8");
			}
			Document doc = convertJsonToXml(json);
			UndoableEdit undo = FFTUtil.assignTo(doc, cellProp);
			if(undo != null) {
				e.addUndo(undo);
			}
		}
		// SHEET
		CategoryProperty sheetProp = (CategoryProperty) c.getAdditionalProperty("Sheet");
		File sheetFile = new File(dir, SHEET_FILENAME);
		if (sheetFile.exists() && _timestamps[3] < sheetFile.lastModified()) {
			json = "";
			try (InputStream is = new FileInputStream(sheetFile)) {
				json = IOUtils.toString(is, "UTF-8");
			}
			Document doc = convertJsonToXml(json);
			UndoableEdit undo = FFTUtil.assignTo(doc, sheetProp);
			if(undo != null) {
				e.addUndo(undo);
			}
		}
		// The work files are removed after every completed pass, so the next preExecute starts
		// from freshly written files.
		emfFile.delete();
		fieldFile.delete();
		cellFile.delete();
		sheetFile.delete();

		if(_bInput) {
			Property loopProcessProperty = c.getProperty("LoopProcess");
			// With at most one output connector, LoopProcess stays editable. With more, it is
			// locked and forced to false, and that change is recorded as undoable.
			if(c.getOutputConnectorSet(0).getConnectorCount() <= 1) {
				loopProcessProperty.setEditable(true);
			} else {
				loopProcessProperty.setEditable(false);
				UndoableEdit undo = loopProcessProperty.setValue(Boolean.FALSE);
				if(undo != null) {
					e.addUndo(undo);
				}
			}
		}
	}

	/**
	 * Parses the text as a JSON object and converts it through ExcelJsonUtil. A
	 * JsonConvertException is printed and null is returned.
	 */
	private Document convertJsonToXml(String json) {
		JSONObject jsonObject = new JSONObject(json);
		try {
			return ExcelJsonUtil.convertJsonToXml(jsonObject);
		} catch (JsonConvertException e) {
			e.printStackTrace();
		}
		return null;
	}
}
