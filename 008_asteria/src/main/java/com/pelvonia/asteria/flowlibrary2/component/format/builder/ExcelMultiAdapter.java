/*
 * Exports an Excel-builder component's EMF document, its merged field-definition tables and its
 * Cell and Sheet category properties as files in the toolshed directory, then reads back each file
 * whose modification time has moved forward and applies it to the component with undo records.
 * preExecute stores the files' lastModified values in _timestamps, and postExecute compares
 * against them, so the two must run in that order on the same instance. The mode attribute read in
 * setup decides whether field definitions come from output connector set 0 or from the input
 * connectors.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelMultiAdapter extends ExcelAdapter {

	private static final String EMF_FILENAME   = "excelbuilder.emf";
	private static final String FIELD_FILENAME = "excelbuilder_record.fft";
	private static final String CELL_FILENAME  = "excelbuilder_cell.fft";
	private static final String SHEET_FILENAME = "excelbuilder_sheet.fft";
	private static final String A_MODE = "mode";
	
	/**
	 * True when the element's mode attribute equals "Input", ignoring case; it picks output
	 * connector set 0 instead of the input connector set in both execute methods.
	 */
	private boolean _bInput = false;
	/**
	 * Modification times recorded right after writing: index 0 is the EMF file, 1 the field file,
	 * 2 the cell file and 3 the sheet file. If no EMF document exists, index 0 keeps its earlier
	 * value, which starts at 0.
	 */
	protected long[] _timestamps = new long[4];

	public void setup(Element el) {
		super.setup(el);
		_bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
	}

	/**
	 * Deep-copies each top-level "table" child of src's root onto dst's root and ignores any other
	 * children, so dst ends with one table per connector in connector order.
	 */
	private void mergeFFT(Document dst, Document src){
		for(Node child=src.getDocumentElement().getFirstChild();child != null;child=child.getNextSibling()){
			if(DOMUtil.isQName(child, null, "table")){
				Node newChild = dst.importNode(child, true);
				dst.getDocumentElement().appendChild(newChild);
			}
		}
	}
	
	protected void preExecute(BaseObjectUndoableEvent e) throws Exception {
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();

		// EMF
		{
			XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));

			File emfFile = new File(dir, EMF_FILENAME);
			Document doc = emfProp.getDocument();
			if(doc != null) {
				// The version attribute is added only for export; postExecute removes it before
				// storing the document back.
				doc.getDocumentElement().setAttribute("version", "2.0");
				OutputStreamByFile os = new OutputStreamByFile(emfFile);
				try {
					XMLWriter writer = new XMLWriter(os);
					writer.setIndent(true);
					writer.write(doc);
					_timestamps[0] = emfFile.lastModified();
				} finally {
					os.close();
				}
			}
			// doc is reused to build the field document: the first connector's document becomes
			// the base and each later one is merged into it. With no connectors it stays null.
			doc = null;
			
			/* FFT */
			if(_bInput) {
				ConnectorSet cs = c.getOutputConnectorSet(0);
				Connector[] cons = cs.getConnectors();
				for(int i=0; i<cons.length; i++) {
					ComponentOutputConnector con = (ComponentOutputConnector)cons[i];
					Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
					if(doc == null){
						doc = fftDoc;
					}else{
						mergeFFT(doc, fftDoc);
					}
				}
			} else {
				ConnectorSet cs = c.getInputConnectorSet();
				Connector[] cons = cs.getConnectors();
				for(int i=0; i<cons.length; i++) {
					ComponentInputConnector con = (ComponentInputConnector)cons[i];
					Document fftDoc = FFTUtil.toDocument(con.getStreamDefinition().getFieldDefinition());
					if(doc == null){
						doc = fftDoc;
					}else{
						mergeFFT(doc, fftDoc);
					}
				}
			}

			File fieldFile = new File(dir, FIELD_FILENAME);
			SerializerBase.saveToFile(doc, fieldFile);
			_timestamps[1] = fieldFile.lastModified();
			
			CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
			File cellFile = new File(dir, CELL_FILENAME);
			FFTUtil.saveToFile(cellProp, cellFile);			
			_timestamps[2] = cellFile.lastModified();

			CategoryProperty sheetProp = (CategoryProperty)c.getAdditionalProperty("Sheet");
			File sheetFile = new File(dir, SHEET_FILENAME);
			FFTUtil.saveToFile(sheetProp, sheetFile);
			_timestamps[3] = sheetFile.lastModified();		
			
		}
	}

	protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception {
		Component c = (Component)e.getBaseObject();
		File dir = getToolshedDir();

		// EMF
		XMLDocumentProperty emfProp = (XMLDocumentProperty)PropertyUtil.getNakedProperty(c.getProperty("EMF"));
		File emfFile = new File(dir, "excelbuilder.emf");
		// The comparison is strict, so a file whose time still equals the recorded value (for
		// example 1000 and 1000) counts as unedited.
		if(emfFile.exists() && _timestamps[0] < emfFile.lastModified()) {
			Document doc = DOMUtil.newInstance().parse(emfFile);
			doc.getDocumentElement().removeAttribute("version");
			try {
				UndoableEdit undo = emfProp.setValue(doc);
				if(undo != null) {
					e.addUndo(undo);
				}
			} catch(PropertyChangeVetoException e1) {
				// A veto returns at once, which skips the field, cell and sheet updates, the file
				// deletion and the LoopProcess handling.
				return;
			}
		}

		File fieldFile = new File(dir, FIELD_FILENAME);
		if(fieldFile.exists() && _timestamps[1] < fieldFile.lastModified()) {
			List<Element> recList = new ArrayList<Element>();
			DOMUtil domUtil = DOMUtil.newInstance();
			Document docFFT = domUtil.parse(fieldFile);
			Element elemRoot = docFFT.getDocumentElement();
			
			Element elemTab;
			// Detaches every table from the root so that docFFT can be given to assignTo holding
			// one table at a time.
			while((elemTab = DOMUtil.getChild(elemRoot, "table")) != null){
				elemRoot.removeChild(elemTab);
				recList.add(elemTab);
			}
			
			ConnectorSet cs = _bInput ? c.getOutputConnectorSet(0) : c.getInputConnectorSet();
			Connector[] cons = cs.getConnectors();
			
			int newCount = recList.size();
			// Tables and connectors are paired by position. For example, with 3 tables and 2
			// connectors, only the first two tables are applied.
			for(int i=0;i<newCount && i<cons.length;i++){
				StreamDefinition sd = _bInput ? ((ComponentOutputConnector)cons[i]).getStreamDefinition()
						     				  : ((ComponentInputConnector)cons[i]).getStreamDefinition();
				FieldDefinition fd = sd.getFieldDefinition();					
				elemTab = recList.get(i);
				// Appending the table and removing it afterwards means each assignTo call sees a
				// document that holds exactly this connector's table.
				elemRoot.appendChild(elemTab);
				UndoableEdit undo = FFTUtil.assignTo(docFFT, fd);				
				if(undo != null) {
					e.addUndo(undo);
				}
				elemRoot.removeChild(elemTab);
			}
			// Fired once after all connectors are updated, even when no table was applied.
			c.fireStructureChanged();
		}
		
		CategoryProperty cellProp = (CategoryProperty)c.getAdditionalProperty("Cell");
		File cellFile = new File(dir, CELL_FILENAME);
		if(cellFile.exists() && _timestamps[2] < cellFile.lastModified()) {
			UndoableEdit undo = FFTUtil.assignTo(cellFile, cellProp);
			if(undo != null) {
				e.addUndo(undo);
			}
		}
		
		CategoryProperty sheetProp = (CategoryProperty)c.getAdditionalProperty("Sheet");
		File sheetFile = new File(dir, SHEET_FILENAME);
		if(sheetFile.exists() && _timestamps[3] < sheetFile.lastModified()) {
			UndoableEdit undo = FFTUtil.assignTo(sheetFile, sheetProp);
			if(undo != null) {
				e.addUndo(undo);
			}
		}
		
		// The temporary files are removed whether or not they were read back.
		emfFile.delete();
		fieldFile.delete();
		cellFile.delete();
		sheetFile.delete();

		if(_bInput){
			Property loopProcessProperty = c.getProperty("LoopProcess");
			// LoopProcess stays editable only with at most one output connector. With more
			// connectors it is locked and forced to false, and that change is recorded for undo.
			if(c.getOutputConnectorSet(0).getConnectorCount() <= 1){
				loopProcessProperty.setEditable(true);
			}else{			
				loopProcessProperty.setEditable(false);
				UndoableEdit undo = loopProcessProperty.setValue(Boolean.FALSE);
				if(undo != null) {
					e.addUndo(undo);
				}			
			}
		}
	}
}
