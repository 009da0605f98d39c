/*
 * Runs the AdvancedPDF flow component. At execute time it takes the mapping documents compiled by
 * PDFOutput2Compiler and fills them with the cell and image property values and with records
 * grouped from the input XML stream. It then renders all of the documents into one PDF byte array
 * and places it on the output connector. The documents held by the mapping property are filled in
 * place rather than copied.
 */
package com.pelvonia.asteria.flowlibrary3.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary3.component.document.PDFData;
import com.pelvonia.asteria.flowlibrary3.component.document.PDFMappingDocument;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.imime.Base64Encoder;
import com.pelvonia.imime.ByteBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFOutput2Component extends SimpleComponent {

	public static final String COMPONENT_NAME = "AdvancedPDF"; //$NON-NLS-1$
	
	private static final String S_OUTPUT_TYPE_PDF = "PDF";
	private static final String S_OUTPUT_TYPE_XML = "XML";

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	private static final String ERROR_READ_DATA = "10";
	
	/**
	 * Cell and Image values are copied by key into every mapping document; PCF holds the compiled
	 * mapping documents.
	 */
	private SimpleCategoryProperty _cellProperty = new SimpleCategoryProperty("Cell");
	private SimpleCategoryProperty _imageProperty = new SimpleCategoryProperty("Image");
	private PDFMappingProperty2 _mappingProperty = new PDFMappingProperty2("PCF");
	private EnumProperty _outputType = new EnumProperty("OutputType", true, false, S_OUTPUT_TYPE_PDF);
	
	private ExecuteContext _executeContext;
	
	public PDFOutput2Component(){
		getInputConnector().setAcceptType(256);
		getOutputConnector().setAcceptType(1);
		_outputType.addEnumeration(S_OUTPUT_TYPE_PDF);
		_outputType.addEnumeration(S_OUTPUT_TYPE_XML);
		registProperty(_outputType);
		registProperty(_cellProperty);
		registProperty(_imageProperty);
		registProperty(_mappingProperty);
		registProperty(new SimpleCategoryProperty("Field(Input)"));
	}
	
	/**
	 * Supplies the compiler that fills the PCF property from the definition XML.
	 */
	protected ComponentCompiler getCompiler(){
		return new PDFOutput2Compiler(this, false);
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		_executeContext = context;

		// The documents are used in place: cell values, images and records are added straight to
		// the objects held by the mapping property.
		PDFMappingDocument[] doc = _mappingProperty.getMappingDocument();
		
		Iterator cellIterator = _cellProperty.keySet().iterator();
		while(cellIterator.hasNext()){
			String key = (String)cellIterator.next();
			// Each cell value is converted to text and set under its key on every document.
			String value = _cellProperty.getValue(key).toString();
			for(int i = 0; i < doc.length; i++){
				doc[i].setCellData(key, value);
			}
		}
	
		Iterator imageIterator = _imageProperty.keySet().iterator();
		while(imageIterator.hasNext()){
			String key = (String)imageIterator.next();
			// Images with no bytes are skipped; the others are Base64-encoded and added to every
			// document under their key.
			byte[] imageBytes = _imageProperty.getValue(key).byteValue();
			if(imageBytes == null || imageBytes.length <= 0) continue;
			Base64Encoder encoder = new Base64Encoder();
			ByteBuffer encodedBuffer = encoder.encode(new ByteBuffer(imageBytes));
			String value = encodedBuffer.toString();
			
			for(int i = 0; i < doc.length; i++){
				doc[i].addImageData(key, value);
			}
		}
		

		// The input must be an XML stream. Each element child of the root is one record, and its
		// element children become a name-to-text map in which a repeated child name keeps the last
		// text.
		StreamDataXML xml = (StreamDataXML)getInputConnector().getStream();	
		Document inputDocument = xml.getDocument();
		Element root = inputDocument.getDocumentElement();
		// Consecutive records with the same element name are collected into one list, which is
		// flushed when the name changes; for children a, a, b, a the documents receive a with two
		// maps, then b with one, then a with one.
		String recordName = "";
		ArrayList records2 = new ArrayList();
		NodeList rootNodes = root.getChildNodes();
		for(int i = 0; i < rootNodes.getLength(); i++){
			Node n = rootNodes.item(i);
			if(n.getNodeType() != Node.ELEMENT_NODE) continue;
			String nextRecordName = n.getNodeName();
			if(recordName.equals("")) recordName = nextRecordName;
			
			HashMap recordValues = new HashMap();
			NodeList recordItems = n.getChildNodes();
			for(int j = 0; j < recordItems.getLength(); j++){
				Node recordItem = recordItems.item(j);
				if(recordItem.getNodeType() != Node.ELEMENT_NODE) continue;
				String itemName = recordItem.getNodeName();
				String itemValue = DOMUtil.getChildText((Element)recordItem);
				recordValues.put(itemName, itemValue);
			}
			if(!recordName.equals(nextRecordName)){
				for(int docIndex = 0; docIndex < doc.length; docIndex++){
					doc[docIndex].addRecordData(recordName, records2);
				}
				
				recordName = nextRecordName;
				records2 = null;
				records2 = new ArrayList();
			}
			records2.add(recordValues);
		}
		// Flushes the last group; when the root has no element children, this passes the starting
		// empty name and an empty list.
		for(int docIndex = 0; docIndex < doc.length; docIndex++){
			doc[docIndex].addRecordData(recordName, records2);
		}

		byte[] outputBytes = null;
		try{
			PDFData pdfData = new PDFData();
			// The watermark comes from the first document only, and the pages of all documents are
			// appended in array order into one PDF.
			for(int docIndex = 0; docIndex < doc.length; docIndex++){
				if(docIndex == 0){
					pdfData.setWatermark(doc[docIndex].getWatermark());
				}
				pdfData.addPages(doc[docIndex].getPDFData4().getPaperList());
			}
			outputBytes = pdfData.getPDFData3();
			
		}catch(Exception e){
			e.printStackTrace();
			throw new ComponentException(getMessage(ERROR_READ_DATA));
		}
		
		// The PDF bytes are wrapped by the output connector's stream factory and set as the
		// output.
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataObject outputStream = factory.create(outputBytes);
		
		getOutputConnector().setStream(outputStream);
		return true;
	}

}
