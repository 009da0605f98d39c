/*
 * Compiles the PDF mapping property of a component from its definition XML into an array of
 * PDFMappingDocument objects, one for each component child of the viewtemplate element. For each
 * document it builds a Paper from the component attributes and the shared pdfsetting attributes.
 * It then adds body items and image items, header cells, embedded image data and record tables,
 * copying attribute strings as they are without parsing them. The finished array is stored on the
 * PDFMappingProperty2, where the run-time component reads it.
 */
package com.pelvonia.asteria.flowlibrary3.component.format;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary3.component.document.PDFMappingDocument;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Cell;
import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageData;
import com.pelvonia.asteria.flowlibrary3.component.document.object.ImageItem;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Item;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Paper;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Record;
import com.pelvonia.asteria.flowlibrary3.component.document.object.Watermark;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFOutput2Compiler extends ComponentCompiler {
	public static final String P_CELL = "Cell";
	public static final String P_IMAGE = "Image";
	
	public PDFOutput2Compiler(Component c, boolean input){
		super(c);
	}
	
	/**
	 * Namespace URI used for every child element lookup below, so elements in any other namespace
	 * are not found.
	 */
	private String feURI = "http://www.pelvonia.com/asteria/flowengine";
	
	
	/**
	 * Handles only PDFMappingProperty2 properties and returns false for any other type without
	 * reading the element. elemPCF is expected to hold a viewtemplate child in the namespace
	 * above, and each component child is expected to hold a body.
	 */
	protected boolean processOtherProperty(Property prop, Element elemPCF) {
		if(!prop.getType().equals(PDFMappingProperty2.PROPERTY_PDF_MAPPING)) return false;
		
		Element viewTemplateElement = DOMUtil.getChildNS(elemPCF, feURI, "viewtemplate");
		
		// The watermark is optional; when present, one Watermark object is built and that same
		// instance is set on every document.
		Watermark watermark = null;
		Element watermarkElement = DOMUtil.getChildNS(viewTemplateElement, feURI, "watermark");
		if(watermarkElement != null){
			watermark = new Watermark();

			watermark.setData(watermarkElement.getAttribute("data"));
			watermark.setX(watermarkElement.getAttribute("x"));
			watermark.setY(watermarkElement.getAttribute("y"));
			watermark.setW(watermarkElement.getAttribute("w"));
			watermark.setH(watermarkElement.getAttribute("h"));
		}
		
		// Creates one mapping document per component child, kept in document order, so the first
		// component fills element 0 of the array; with no component children the property gets an
		// empty array.
		int componentCount = DOMUtil.getChildCountNS(viewTemplateElement, feURI, "component"); 
		
		PDFMappingDocument[] pdfDocs = new PDFMappingDocument[componentCount];
		for(int docIndex = 0; docIndex < componentCount; docIndex++){
			pdfDocs[docIndex] = new PDFMappingDocument();

			if(watermark != null) pdfDocs[docIndex].setWatermark(watermark);
			
			// Picks the docIndex-th component child, matching the slot being filled.
			Element componentElement = DOMUtil.getChildNS(viewTemplateElement, feURI, "component", docIndex);
			
			// A fresh Paper for each document collects the page size, layout, scale, margins and
			// header/footer flags from the component's attributes.
			Paper paper = new Paper();
			
			paper.setName(componentElement.getAttribute("name"));
			paper.setSize(componentElement.getAttribute("size"));
			paper.setLayout(componentElement.getAttribute("layout"));
			paper.setXScale(componentElement.getAttribute("xscale"));
			paper.setYScale(componentElement.getAttribute("yscale"));
			paper.setUpperSpace(componentElement.getAttribute("upperspace"));
			paper.setUnderSpace(componentElement.getAttribute("underspace"));
			paper.setRightSpace(componentElement.getAttribute("rightspace"));
			paper.setLeftSpace(componentElement.getAttribute("leftspace"));
			paper.setInformation(componentElement.getAttribute("information"));
			paper.setShowHeader(componentElement.getAttribute("showheader"));
			paper.setShowFooter(componentElement.getAttribute("showfooter"));

			// The pdfsetting element is read from the viewtemplate rather than from the component,
			// so every Paper gets the same PDF layout, viewer and security settings; only its
			// first occurrence is used.
			Element pdfSettingElement = DOMUtil.getChildNS(viewTemplateElement, feURI, "pdfsetting", 0);
			paper.setPDFLayout(pdfSettingElement.getAttribute("layout"));
			paper.setPDFMode(pdfSettingElement.getAttribute("mode"));
			paper.setPDFNotFullMode(pdfSettingElement.getAttribute("notfullmode"));
			
			// The other and security children of pdfsetting supply the viewer window and
			// permission settings, and both are expected to be present.
			Element otherElement = DOMUtil.getChildNS(pdfSettingElement, feURI, "other", 0);
			paper.setFitWindow(otherElement.getAttribute("fitwindow"));
			paper.setHideMenuBar(otherElement.getAttribute("hidemenubar"));
			paper.setHideToolbar(otherElement.getAttribute("hidetoolbar"));
			paper.setHideWindowUI(otherElement.getAttribute("hidewindowui"));
			paper.setCenterWindow(otherElement.getAttribute("centerwindow"));
			
			Element securityElement = DOMUtil.getChildNS(pdfSettingElement, feURI, "security", 0);
			paper.setStrength(securityElement.getAttribute("strength"));
			paper.setPrint(securityElement.getAttribute("print"));
			paper.setCopy(securityElement.getAttribute("copy"));
			paper.setContents(securityElement.getAttribute("contents"));
			paper.setAnnotations(securityElement.getAttribute("annotations"));
			paper.setOwnerPassword(securityElement.getAttribute("ownerpass"));
			paper.setUserPassword(securityElement.getAttribute("userpass"));
			
			pdfDocs[docIndex].setPaperData(paper);
		
			
			// The body is read without a null check, so each component needs one; its direct
			// element children are scanned in order, and only item and imageitem are kept, with
			// any other name ignored.
			Element bodyElement = DOMUtil.getChildNS(componentElement, feURI, "body");
			
			NodeList bodyNodes = bodyElement.getChildNodes();
			for(int i = 0; i < bodyNodes.getLength(); i++){
				Node node = bodyNodes.item(i);
				if(node.getNodeType() != Node.ELEMENT_NODE) continue;
				Element ele = (Element)node;
				if(node.getLocalName().equals("item")){
					Item item = new Item();
					
					item.setName(ele.getAttribute("name"));
					item.setBGColor(ele.getAttribute("bgcolor"));
					item.setX(ele.getAttribute("x"));
					item.setY(ele.getAttribute("y"));
					item.setWidth(ele.getAttribute("width"));
					item.setHeight(ele.getAttribute("height"));
					item.setGroup(ele.getAttribute("group"));
					item.setViewPattern(ele.getAttribute("viewpattern"));
					item.setLayerNo(ele.getAttribute("layerno"));
					item.setComponentType(ele.getAttribute("componenttype"));
					
					// Font and format settings come from the text child, and the text child's own
					// text content becomes the item's value.
					Element textElement = DOMUtil.getChildNS(ele, feURI, "text");
					item.setFontName(textElement.getAttribute("fontname"));
					item.setFontStyle(textElement.getAttribute("fontstyle"));
					item.setFontSize(textElement.getAttribute("fontsize"));
					item.setFontColor(textElement.getAttribute("color"));
					item.setDecimalFormat(textElement.getAttribute("format"));
					item.setVPosition(textElement.getAttribute("vposition"));
					item.setHPosition(textElement.getAttribute("hposition"));
					item.setFitFont(textElement.getAttribute("fitfont"));
					String text = DOMUtil.getChildText(textElement);
					item.setTextValue(text);

					// Border settings come from the line child; both the text and line children
					// are expected on every item.
					Element lineElement = DOMUtil.getChildNS(ele, feURI, "line");
					item.setLineStyle(lineElement.getAttribute("style"));
					item.setLineColor(lineElement.getAttribute("color"));
					item.setPenSize(lineElement.getAttribute("pensize"));
					item.setPenStyle(lineElement.getAttribute("penstyle"));
					
					// Items and image items go into the document through addItem and addImageItem.
					pdfDocs[docIndex].addItem(item);
				}else if(node.getLocalName().equals("imageitem")){
					// Image items share the item geometry attributes but have no componenttype;
					// the image file name and its alignment come from the img child.
					ImageItem item = new ImageItem();
					
					item.setName(ele.getAttribute("name"));
					item.setBGColor(ele.getAttribute("bgcolor"));
					item.setX(ele.getAttribute("x"));
					item.setY(ele.getAttribute("y"));
					item.setWidth(ele.getAttribute("width"));
					item.setHeight(ele.getAttribute("height"));
					item.setGroup(ele.getAttribute("group"));
					item.setViewPattern(ele.getAttribute("viewpattern"));
					item.setLayerNo(ele.getAttribute("layerno"));
					
					Element imgElement = DOMUtil.getChildNS(ele, feURI, "img");
					item.setFileName(imgElement.getAttribute("filename"));
					item.setVPosition(imgElement.getAttribute("vposition"));
					item.setHPosition(imgElement.getAttribute("hposition"));
					
					Element lineElement = DOMUtil.getChildNS(ele, feURI, "line");
					item.setLineStyle(lineElement.getAttribute("style"));
					item.setLineColor(lineElement.getAttribute("color"));
					item.setPenSize(lineElement.getAttribute("pensize"));
					item.setPenStyle(lineElement.getAttribute("penstyle"));
					
					pdfDocs[docIndex].addImageItem(item);
				}
			}
			
			// The header, imgs and records sections are optional and are skipped when absent; the
			// header contributes one Cell for each cell child, with the target it maps to.
			Element headerElement = DOMUtil.getChildNS(componentElement, feURI, "header");
			if(headerElement != null){
				NodeList headerNodes = headerElement.getChildNodes();
				for(int i = 0; i < headerNodes.getLength(); i++){
					Node node = headerNodes.item(i);
					if(node.getNodeType() != Node.ELEMENT_NODE) continue;
					Element ele = (Element)node;
					if(ele.getLocalName().equals("cell")){
						Cell cell = new Cell();
						cell.setName(ele.getAttribute("name"));
						cell.setTarget(ele.getAttribute("target"));
						cell.setGroup(ele.getAttribute("group"));
						cell.setViewPattern(ele.getAttribute("viewpattern"));
						
						pdfDocs[docIndex].addCell(cell);
					}
				}
			}

			// Each img child carries a file name attribute and the image content as its text,
			// which is stored as a string without decoding.
			Element imagesElement = DOMUtil.getChildNS(componentElement, feURI, "imgs");
			if(imagesElement != null){
				NodeList imageNodes = imagesElement.getChildNodes();
				for(int i = 0; i < imageNodes.getLength(); i++){
					Node node = imageNodes.item(i);
					if(node.getNodeType() != Node.ELEMENT_NODE) continue;
					Element ele = (Element)node;
					if(ele.getLocalName().equals("img")){
						ImageData imagedata = new ImageData();

						imagedata.setFileName(ele.getAttribute("filename"));
						imagedata.setFileData(DOMUtil.getChildText(ele));

						pdfDocs[docIndex].addImageData(imagedata);
					}
				}
			}
			
			// Each table child becomes one Record: its own attributes give the layout, and its
			// children are sorted by name into the four collections below.
			Element recordsElement = DOMUtil.getChildNS(componentElement, feURI, "records");
			if(recordsElement != null){
				NodeList recordNodes = recordsElement.getChildNodes();
				for(int i = 0; i < recordNodes.getLength(); i++){
					Node node = recordNodes.item(i);
					if(node.getNodeType() != Node.ELEMENT_NODE) continue;
					Element ele = (Element)node;
					if(ele.getLocalName().equals("table")){
						Record record =  new Record();
						
						record.setName(ele.getAttribute("name"));
						record.setHeight(ele.getAttribute("height"));
						record.setRecordHeight(ele.getAttribute("recordheight"));
						record.setRecordWidth(ele.getAttribute("recordwidth"));
						record.setRecordX(ele.getAttribute("recordx"));
						record.setRecordY(ele.getAttribute("recordy"));
						record.setMaxRecord(ele.getAttribute("maxrecord"));
						record.setGroup(ele.getAttribute("group"));
						record.setViewPattern(ele.getAttribute("viewpattern"));
						record.setTableCount(ele.getAttribute("tablecount"));
						
						// recordTargets maps a recorditem name to its target, so a repeated name
						// keeps the last target; tables, headers and footers are lists of small
						// maps, one per tableinfo, tableheader or tablefooter child, in document
						// order.
						HashMap recordTargets = new HashMap();
						ArrayList tables = new ArrayList();
						ArrayList headers = new ArrayList();
						ArrayList footers = new ArrayList();
						NodeList itemNodes = ele.getChildNodes();
						for(int j = 0; j < itemNodes.getLength(); j++){
							Node itemNode = itemNodes.item(j);
							if(itemNode.getNodeType() != Node.ELEMENT_NODE) continue;
							Element itemElement = (Element)itemNode;
							if(itemElement.getLocalName().equals("recorditem")){
								String name = itemElement.getAttribute("name");
								String target = itemElement.getAttribute("target");
								
								if(name != null && target != null){
									recordTargets.put(name, target);
								}
							}else if(itemElement.getLocalName().equals("tableinfo")){
								// The keys are no, movex, movey and maxrecord, and each holds the
								// raw attribute string.
								HashMap tableInfo = new HashMap();
								
								String tableNo= itemElement.getAttribute("no");
								String moveX = itemElement.getAttribute("movex");
								String moveY = itemElement.getAttribute("movey");
								String maxRecord = itemElement.getAttribute("maxrecord");
								
								tableInfo.put("no", tableNo);
								tableInfo.put("movex", moveX);
								tableInfo.put("movey", moveY);
								tableInfo.put("maxrecord", maxRecord);
								
								if(tableNo != null){
									tables.add(tableInfo);
								}
							}else if(itemElement.getLocalName().equals("tableheader")){
								// Header entries, and the footer entries below, use the keys
								// target, movex and movey.
								HashMap tableHeader = new HashMap();
								
								String target = itemElement.getAttribute("target");
								String moveX = itemElement.getAttribute("movex");
								String moveY = itemElement.getAttribute("movey");
								
								tableHeader.put("target", target);
								tableHeader.put("movex", moveX);
								tableHeader.put("movey", moveY);
								
								if(target != null){
									headers.add(tableHeader);
								}
							}else if(itemElement.getLocalName().equals("tablefooter")){
								HashMap tableFooter = new HashMap();
								
								String target = itemElement.getAttribute("target");
								String moveX = itemElement.getAttribute("movex");
								String moveY = itemElement.getAttribute("movey");
								
								tableFooter.put("target", target);
								tableFooter.put("movex", moveX);
								tableFooter.put("movey", moveY);
								
								if(target != null){
									footers.add(tableFooter);
								}
							}
						}
						// Child elements with any other name are ignored, so the record holds only
						// what the four branches above collected.
						record.setRecors(recordTargets);
						record.setTables(tables);
						record.setHeaders(headers);
						record.setFooters(footers);
						
						pdfDocs[docIndex].addRecord(record);
					}
				}
			}
		}
		
		((PDFMappingProperty2)prop).setMappingDocument(pdfDocs);
		
		// Returns true once the property holds the freshly built array, which replaces any earlier
		// one.
		return true;
	}
}
