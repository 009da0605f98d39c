/*
 * Parses one page ("component") element of a PDF mapping definition and rebuilds an output
 * component element from it. The constructor checks each attribute against fixed value sets or
 * float parsing, then copies the accepted ones into a detached template element. It gathers
 * header/footer text into a second template and builds text, line, image, cell and record mappings
 * from the child elements, in document order. createPageElement later copies both templates into a
 * target document and asks each child mapping to append its own elements. clone gives the copy its
 * own lists of cloned children, and lines are re-bound to the cloned records.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class PDFPageMapping implements Cloneable {
	private static final String _A_PAGE_AREA = "area";
	
	/**
	 * 페이지 이름을 나타내는 속성명
	 */
	private static final String _A_PAGE_NAME = "name";
	
	private static final String _A_PAGE_SIZE = "size";
	private static final String _S_PAGE_SIZE_A4 = "xlPaperA4";
	private static final String _S_PAGE_SIZE_A3 = "xlPaperA3";
	private static final String _S_PAGE_SIZE_A5 = "xlPaperA5";
	private static final String _S_PAGE_SIZE_B4 = "xlPaperB4";
	private static final String _S_PAGE_SIZE_B5 = "xlPaperB5";
	private static final String _S_PAGE_SIZE_B6 = "xlPaperB6";
	private static final String _S_PAGE_SIZE_LETTER = "xlPaperLetter";
	private static final String _S_PAGE_SIZE_LEGAL = "xlPaperLegal";
	private static final String _S_PAGE_SIZE_NOTE = "xlPaperNote";
	
	private static final String _A_PAGE_LAYOUT = "layout";
	private static final String _S_PAGE_LAYOUT_H = "horizontal";
	private static final String _S_PAGE_LAYOUT_V = "vertical";
	
	private static final String _A_PAGE_WIDTH = "xscale";
	private static final String _A_PAGE_HEIGHT = "yscale";
	private static final String _A_PAGE_TOP_MARGIN = "upperspace";
	private static final String _A_PAGE_BOTTOM_MARGIN = "underspace";
	private static final String _A_PAGE_LEFT_MARGIN = "leftspace";
	private static final String _A_PAGE_RIGHT_MARGIN = "rightspace";
	private static final String _A_PAGE_HEADER_MARGIN = "hmargin";
	private static final String _A_PAGE_FOOTER_MARGIN = "fmargin";
	private static final String _A_PAGE_CENTER_VERTICALLY = "vcenter";
	private static final String _A_PAGE_CENTER_HORIZONTALLY = "hcenter";
	private static final String _A_PAGE_ZOOM_TO_FIT = "zoomToFit";
	private static final String _A_PAGE_FONT = "font";
	private static final String _A_PAGE_FONTSIZE = "fontsize";
	private static final String _A_PAGE_X_OFFSET = "xoffset";
	private static final String _A_PAGE_Y_OFFSET = "yoffset";
	private static final String _A_PAGE_INFORMATION = "information";	
	
	private static final String [] REQUIRED_PAGE_ATTRIBUTES = {
		_A_PAGE_NAME, _A_PAGE_SIZE, _A_PAGE_LAYOUT,
		_A_PAGE_WIDTH, _A_PAGE_HEIGHT, _A_PAGE_TOP_MARGIN, _A_PAGE_BOTTOM_MARGIN,
		_A_PAGE_LEFT_MARGIN, _A_PAGE_RIGHT_MARGIN,
	};
	
	private static final String _E_HEADER_FOOTER = "information";
	private static final String _E_HF_TEXT = "text";

	private static final String _A_HF_TYPE = "type";
	private static final String _S_HEADER_LEFT = "hleft";
	private static final String _S_HEADER_CENTER = "hcenter";
	private static final String _S_HEADER_RIGHT = "hright";
	private static final String _S_FOOTER_LEFT = "fleft";
	private static final String _S_FOOTER_CENTER = "fcenter";
	private static final String _S_FOOTER_RIGHT = "fright";
	
	private static final String _A_HF_X = "x";
	private static final String _A_HF_Y = "y";
	
	private static final String [] REQUIRED_HF_ATTRIBUTES = {
		_A_HF_TYPE
	};
	
	private static final String _E_IMAGES = "images";
	
	private static final String _E_BODY = "body";
	
	// FIELD ///////////////////////////////////////////////////////////////////
	
	private Element _elemCompo;
	
	/**
	 * Template holding the validated header/footer text elements; createPageElement copies it
	 * under each output component.
	 */
	private Element _elemInfo;
	/**
	 * DefaultsFont
	 */
	private String _fontName;
	/**
	 * DefaultsFont
	 */
	private float _fontSize;
	/**
	 * Each list is created lazily by its add method and stays null when no such child was parsed.
	 * The count beside it always equals the list size, so loops can use the count even while the
	 * list is null.
	 */
	private ArrayList _arrText;
	private int _textCount;
	
	private ArrayList _arrLine;
	private int _lineCount;
	
	private ArrayList _arrImage;
	private int _imageCount;
	
	private ArrayList _arrCell;
	private int _cellCount;
	
	private ArrayList _arrRecord;
	private int _recordCount;
	
	/**
	 * DefaultsFont
	 */
	String getDefaultFontName() { return _fontName; }
	/**
	 * DefaultsFont
	 */
	float getDefaultFontSize() { return _fontSize; }
	
	/**
	 * Horizontal or sloped rule read from a body "line" element; it keeps its validated attributes
	 * as a template element.
	 */
	class Line implements Cloneable {
		protected static final String _A_LINE_XS = "xstart";
		protected static final String _A_LINE_YS = "ystart";
		protected static final String _A_LINE_XE = "xend";
		protected static final String _A_LINE_YE = "yend";
		
		protected static final String _A_LINE_COLOR = "color";
		
		protected static final String _A_LINE_SIZE = "pensize";
		protected static final String _S_LINE_HAIR = "xlHairline";
		protected static final String _S_LINE_THIN = "xlThin";
		protected static final String _S_LINE_MEDIUM = "xlMedium";
		protected static final String _S_LINE_THICK = "xlThick";
		
		protected static final String _A_LINE_STYLE = "penstyle";
		protected static final String _S_STYLE_CONT = "xlContinuous";
		protected static final String _S_STYLE_DASH = "xlDash";
		protected static final String _S_STYLE_DASH_DOT = "xlDashDot";
		protected static final String _S_STYLE_DASH_DOT_DOT = "xlDashDotDot";
		protected static final String _S_STYLE_DOT = "xlDot";
		protected static final String _S_STYLE_DOUBLE = "xlDouble";
		protected static final String _S_STYLE_SLANT_DASH_DOT = "xlSlantDashDot";
		
		// FIELD /////////////////////////////////////////////////////////////////
		
		private Element _elemLine;
		
		//좌표관련 필드
		private float _xs;
		/**
		 * Coordinates stay 0 when the attribute is absent, so a line with neither ystart nor yend
		 * counts as horizontal at y 0.
		 */
		private float _ys;
		private float _xe;
		private float _ye;
		
		//Record에 놓여질 좌표에 대해서만 관여하는 필드
		private PDFRecordMapping _ownerRecord;
		
		/**
		 * Each attribute must be known and valid, or the constructor throws with code 7; a valid
		 * one is copied onto _elemLine as given.
		 */
		Line(PDFMapping m, PDFPageMapping pm, Element elem) throws PDFMappingException{
			Document d = m.getDocument();
			_elemLine = d.createElementNS(null, "line");
			
			NamedNodeMap attrs = elem.getAttributes();
			for (int i = 0; i < attrs.getLength(); ++i) {
				Attr attr = (Attr) attrs.item(i);
				String attrName = attr.getName(), attrValue = attr.getValue();
				
				if (attrName.equals(_A_LINE_XS) || attrName.equals(_A_LINE_YS) || attrName.equals(_A_LINE_XE) || attrName.equals(_A_LINE_YE)) {
					try {
						float value = Float.parseFloat(attrValue);
						if(attrName.equals(_A_LINE_XS))
							_xs = value;
						else if (attrName.equals(_A_LINE_YS))
							_ys = value;
						else if (attrName.equals(_A_LINE_XE))
							_xe = value;
						else
							_ye = value;
					} catch (NumberFormatException e) {
						// A coordinate must parse as a float, e.g. "12.5"; "12px" is rejected.
						throw new PDFMappingException(7, attrName, attrValue);
					}
				}else if(attrName.equals(_A_LINE_SIZE)){
					if(!attrValue.equals(_S_LINE_HAIR) &&
					   !attrValue.equals(_S_LINE_THIN) &&
					   !attrValue.equals(_S_LINE_MEDIUM) &&
					   !attrValue.equals(_S_LINE_THICK)){
						throw new PDFMappingException(7, attrName, attrValue);
					}
				}else if(attrName.equals(_A_LINE_STYLE)){
					if(!attrValue.equals(_S_STYLE_CONT) && 
					   !attrValue.equals(_S_STYLE_DASH) && 
					   !attrValue.equals(_S_STYLE_DASH_DOT) && 
					   !attrValue.equals(_S_STYLE_DASH_DOT_DOT) && 
					   !attrValue.equals(_S_STYLE_DOT) && 
					   !attrValue.equals(_S_STYLE_DOUBLE) && 
					   !attrValue.equals(_S_STYLE_SLANT_DASH_DOT)){
						throw new PDFMappingException(7, attrName, attrValue);
					}
				}else if(attrName.equals(_A_LINE_COLOR)){
					//COLOR값은 #000000과 비슷한 형태.
					if(attrValue.length() > 1 && attrValue.charAt(0) == '#'){
						try{
							Integer.parseInt(attrValue.substring(1), 16);
						}catch(NumberFormatException ne){
							throw new PDFMappingException(7, attrName, attrValue);
						}
					}else{
						throw new PDFMappingException(7, attrName, attrValue);
					}
				}else{
					// Any attribute outside the coordinate, pen and color set makes the whole
					// definition fail.
					throw new PDFMappingException(7, attrName, attrValue);
				}
				
				_elemLine.setAttribute(attrName, attrValue);
			}
			
			// Binding happens at construction, so it only sees records already added to the page;
			// records parsed from a later "records" element are not considered.
			setOwnerRecord(PDFPageMapping.this);
		}
		
		/**
		 * super.clone is shallow, so the copy shares _elemLine, which is only read when appending.
		 * A bound line is re-bound against the page copy so it points at that page's cloned
		 * records; an unbound one stays unbound.
		 */
		public Object clone(PDFPageMapping pm){
			try{
				Line l = (Line)super.clone();
				
				if(l._ownerRecord != null){//적용되어야 하는 레코드가 있는 경우일때만.
					l.setOwnerRecord(pm);
				}
				
				return l;
			}catch(CloneNotSupportedException e){
				throw new IllegalStateException();
			}
		}

		/**
		 * Only lines with _ys equal to _ye are bound. Every wrapping record is tested with strict
		 * bounds, and the last match wins: for a record at y 100 with height 50, y 120 binds,
		 * while y 100 or y 150 does not.
		 */
		void setOwnerRecord(PDFPageMapping pm){
			if(_ys == _ye){
				for(int recIndex = 0, recSize = pm.getRecordCount(); recIndex < recSize; ++recIndex){
					PDFRecordMapping rm = pm.getRecordMapping(recIndex);
					if(rm.wrap()){
						//수평선의 y가 wrap 레코드 영역 안에 있으면 그 레코드에 속한다 (마지막으로 일치한 레코드).
						if(_ys > rm.getY() && _ys < rm.getY() + rm.getHeight()){
							_ownerRecord = rm;
						}
					}
				}
			}
		}

		/**
		 * Appends a fresh copy of the template unless the owning record reports the line's y as
		 * skipped; it returns null when nothing is appended.
		 */
		Element appendLineElement(Element parent) {
			if(_ownerRecord == null || !_ownerRecord.isSkipped(_ys)){
				Document d = parent.getOwnerDocument();
				Element el = d.createElementNS(null, "line");
				PDFMapping.copyElement(el, _elemLine, false);
				parent.appendChild(el);
				return el;
			}else{
				return null;
			}
		}
	}

	/**
	 * Throws PDFMappingException with code 4 for an unknown or invalid page attribute and code 5
	 * for an invalid header/footer type or position.
	 */
	PDFPageMapping(PDFMapping mapping, Element elemCompo)
			throws PDFMappingException {
		
		Document d = mapping.getDocument();
		
		_elemCompo = d.createElementNS(null, "component");
		_elemInfo = d.createElementNS(null, "information");

		// Attributes that reach the end of the loop body are copied onto _elemCompo; the branches
		// ending in continue are validated or ignored but never copied.
		NamedNodeMap attrs = elemCompo.getAttributes();
		for (int i = 0; i < attrs.getLength(); ++i) {
			Attr attr = (Attr) attrs.item(i);
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			
			if (attrName.equals(_A_PAGE_AREA)) {
				// "area" is accepted but never stored.
				continue;
			} else if (attrName.equals(_A_PAGE_NAME)) {
			} else if (attrName.equals(_A_PAGE_FONT)) {
				//Defaults/Font 정보를 _fontName/_fontSize에 저장
				_fontName = attrValue;
			} else if (attrName.equals(_A_PAGE_CENTER_HORIZONTALLY) || attrName.equals(_A_PAGE_CENTER_VERTICALLY) || attrName.equals(_A_PAGE_ZOOM_TO_FIT)) {
				//component 수준에서는 처리하지 않는다.
				continue;
			} else if (attrName.equals(_A_PAGE_SIZE)) {
				// Size must be one of nine fixed paper names; anything else, including differing
				// case, is rejected.
				if (!attrValue.equals(_S_PAGE_SIZE_A4)
						&& !attrValue.equals(_S_PAGE_SIZE_A3)
						&& !attrValue.equals(_S_PAGE_SIZE_A5)
						&& !attrValue.equals(_S_PAGE_SIZE_B4)
						&& !attrValue.equals(_S_PAGE_SIZE_B5)
						&& !attrValue.equals(_S_PAGE_SIZE_B6)
						&& !attrValue.equals(_S_PAGE_SIZE_LETTER)
						&& !attrValue.equals(_S_PAGE_SIZE_LEGAL)
						&& !attrValue.equals(_S_PAGE_SIZE_NOTE))
					throw new PDFMappingException(
							4, attrName, attrValue);
			} else if (attrName.equals(_A_PAGE_LAYOUT)) {
				if (!attrValue.equals(_S_PAGE_LAYOUT_H)
						&& !attrValue.equals(_S_PAGE_LAYOUT_V))
					throw new PDFMappingException(
							4, attrName, attrValue);
			} else if (attrName.equals(_A_PAGE_WIDTH)
					|| attrName.equals(_A_PAGE_HEIGHT)
					|| attrName.equals(_A_PAGE_TOP_MARGIN)
					|| attrName.equals(_A_PAGE_BOTTOM_MARGIN)
					|| attrName.equals(_A_PAGE_LEFT_MARGIN)
					|| attrName.equals(_A_PAGE_RIGHT_MARGIN)
					|| attrName.equals(_A_PAGE_HEADER_MARGIN)
					|| attrName.equals(_A_PAGE_FOOTER_MARGIN)
					|| attrName.equals(_A_PAGE_FONTSIZE)) {
				// Every numeric attribute must parse as a float, but only fontsize is kept as a
				// field; if fontsize or font is absent, the default stays 0 or null.
				try {
					float value = Float.parseFloat(attrValue);
					//Defaults/Font 정보를 _fontName/_fontSize에 저장
					if(attrName.equals(_A_PAGE_FONTSIZE))
						_fontSize = value;
				} catch (NumberFormatException e) {
					throw new PDFMappingException(
							4, attrName,
							attrValue);
				}
			} else if (attrName.equals(_A_PAGE_X_OFFSET) || attrName.equals(_A_PAGE_Y_OFFSET) || attrName.equals(_A_PAGE_INFORMATION)) {
				//페이지/컴포넌트 블럭에서는 무시한다.
				continue;
			} else {
				// Any attribute not listed above fails the whole page.
				throw new PDFMappingException(
						4, attrName,
						attrValue);
			}
			_elemCompo.setAttribute(attrName, attrValue);
		}

		// Child elements are handled in document order, and unknown element names are ignored
		// without error.
		for (Node nd = elemCompo.getFirstChild(); nd != null; nd = nd
				.getNextSibling()) {
			if (nd.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Only "text" children of "information" are used; each becomes a new text element in
			// _elemInfo, carrying its node text and its checked attributes.
			if (nd.getLocalName().equals(_E_HEADER_FOOTER)) {
				for (Node ndText = nd.getFirstChild(); ndText != null; ndText = ndText
						.getNextSibling()) {
					if (ndText.getNodeType() == Node.ELEMENT_NODE
							&& ndText.getLocalName().equals(_E_HF_TEXT)) {
						Element _elemText = d.createElementNS(null, "text");
						_elemInfo.appendChild(_elemText);
						String text = PDFMapping.getNodeText(ndText);
						// When the source has no text, the element is added empty rather than
						// skipped.
						if (text != null)
							_elemText.appendChild(d.createTextNode(text));

						attrs = ((Element) ndText).getAttributes();
						for (int i = 0; i < attrs.getLength(); ++i) {
							Attr attr = (Attr) attrs.item(i);
							String attrName = attr.getName();
							String attrValue = attr.getValue();
							if (attrName.equals(_A_HF_X)
									|| attrName.equals(_A_HF_Y)) {
								try {
									Float.parseFloat(attrValue);
								} catch (NumberFormatException e) {
									throw new PDFMappingException(
											5,
											attrName, attrValue);
								}
							} else if (attrName.equals(_A_HF_TYPE)) {
								// Type must be one of the six header/footer slots, for example
								// "hleft" or "fright".
								if (!attrValue.equals(_S_HEADER_LEFT)
										&& !attrValue.equals(_S_HEADER_CENTER)
										&& !attrValue.equals(_S_HEADER_RIGHT)
										&& !attrValue.equals(_S_FOOTER_LEFT)
										&& !attrValue.equals(_S_FOOTER_CENTER)
										&& !attrValue.equals(_S_FOOTER_RIGHT))
									throw new PDFMappingException(
											5,
											attrName, attrValue);
							} else {
								// An unknown attribute here uses code 4, not 5 like the type and
								// position checks.
								throw new PDFMappingException(
										4,
										attrName, attrValue);
							}
							_elemText.setAttribute(attrName, attrValue);
						}
					}
				}
			} else if (nd.getLocalName().equals(_E_BODY)) {
				// Within body, "text" and "line" elements become mappings and any other element is
				// skipped. A line binds only to records parsed before this body.
				for (Node ndText = nd.getFirstChild(); ndText != null; ndText = ndText
						.getNextSibling()) {
					if (ndText.getNodeType() != Node.ELEMENT_NODE)
						continue;

					if (ndText.getLocalName().equals("text")) {
						addTextMapping(new PDFTextMapping(mapping, this,
								(Element) ndText));
					} else if (ndText.getLocalName().equals("line")) {
						addLineMapping(new Line(mapping, this, (Element) ndText));
					}
				}
			} else if (nd.getLocalName().equals(_E_IMAGES)) {
				// Image mappings are built without the page reference, unlike the text, cell and
				// record mappings.
				for (Node ndImage = nd.getFirstChild(); ndImage != null; ndImage = ndImage
						.getNextSibling()) {
					if (ndImage.getNodeType() == Node.ELEMENT_NODE
							&& ndImage.getLocalName().equals("image"))
						addImageMapping(new PDFImageMapping(mapping,
								(Element) ndImage));
				}
			}
			else if (nd.getLocalName().equals("header")) {
				// Text elements under "header" become cell mappings.
				for (Node ndText = nd.getFirstChild(); ndText != null; ndText = ndText
						.getNextSibling()) {
					if (ndText.getNodeType() != Node.ELEMENT_NODE
							|| !ndText.getLocalName().equals("text"))
						continue;
					addCellMapping(new PDFCellMapping(mapping, this,
							(Element) ndText));
				}
			} else if (nd.getLocalName().equals("records")) {
				// Each "table" under "records" becomes a record mapping, which later lines may
				// bind to.
				for (Node ndTable = nd.getFirstChild(); ndTable != null; ndTable = ndTable
						.getNextSibling()) {
					if (ndTable.getNodeType() != Node.ELEMENT_NODE
							|| !ndTable.getLocalName().equals("table"))
						continue;

					addRecordMapping(new PDFRecordMapping(mapping, this,
							(Element) ndTable));
				}
			}
		}
	}

	//for clone
	@Override
	public Object clone(){
		try{
			// super.clone copies the counts and shares the two template elements, so only the
			// child lists are rebuilt here.
			PDFPageMapping pm = (PDFPageMapping)super.clone();
			
			//clone의 field값중 object Type은 새로 만들어 준다.
			pm._arrText = new ArrayList(_textCount);
			for(int i = 0; i < _textCount; ++i){
				pm._arrText.add(((PDFTextMapping) _arrText.get(i)).clone());
			}
			
			pm._arrImage = new ArrayList(_imageCount);
			for(int i = 0; i < _imageCount; ++i){
				pm._arrImage.add(((PDFImageMapping) _arrImage.get(i)).clone());
			}
			
			pm._arrCell = new ArrayList(_cellCount);
			for(int i = 0; i < _cellCount; ++i){
				pm._arrCell.add(((PDFCellMapping) _arrCell.get(i)).clone());
			}
			
			// Records are cloned before lines so that Line.clone(pm) can bind each line to pm's
			// cloned records instead of the original ones.
			pm._arrRecord = new ArrayList(_recordCount);
			for(int i = 0; i < _recordCount; ++i){
				pm._arrRecord.add(((PDFRecordMapping) _arrRecord.get(i)).clone());
			}
			
			pm._arrLine = new ArrayList(_lineCount);
			for(int i = 0; i < _lineCount; ++i){
				// The clone passes the page copy so the line re-binds against its records.
				pm._arrLine.add(((Line) _arrLine.get(i)).clone(pm));
			}
			
			return pm;
		}catch(CloneNotSupportedException e){
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Body 텍스트 획수를 얻음
	 */
	int getTextCount() {
		return _textCount;
	}

	/**
	 * Body 텍스트 매핑을 엔자이 목록에 추가
	 */
	private void addTextMapping(PDFTextMapping textMapping) {
		// Keeps the count equal to the list size after each insertion; the other add methods
		// follow the same pattern.
		if (_arrText == null)
			_arrText = new ArrayList();
		_arrText.add(textMapping);
		_textCount = _arrText.size();
	}

	/**
	 * 엔자이하여 Body 텍스트 매핑을 얻음
	 */
	PDFTextMapping getTextMapping(int i) {
		// Valid only for 0 <= i < getTextCount(); when the count is 0 the list may be null.
		return (PDFTextMapping) _arrText.get(i);
	}
	
	/**
	 * Line 획수를 얻음
	 */
	int getLineCount() {
		return _lineCount;
	}

	/**
	 * Line 매핑을 엔자이 목록에 추가
	 */
	private void addLineMapping(Line lineMapping) {
		if (_arrLine == null)
			_arrLine = new ArrayList();
		_arrLine.add(lineMapping);
		_lineCount = _arrLine.size();
	}

	/**
	 * 엔자이하여 Line 매핑을 얻음
	 */
	Line getLineMapping(int i) {
		// Valid only for 0 <= i < getLineCount().
		return (Line) _arrLine.get(i);
	}	

	/**
	 * 그림 획수 얻기
	 */
	int getImageCount() {
		return _imageCount;
	}

	/**
	 * 그림 매핑을 움직이기 리스트에 추가
	 */
	private void addImageMapping(PDFImageMapping imageMapping) {
		if (_arrImage == null)
			_arrImage = new ArrayList();
		_arrImage.add(imageMapping);
		_imageCount = _arrImage.size();
	}

	/**
	 * 엔자이하여 그림 매핑을 얻음
	 */
	PDFImageMapping getImageMapping(int i) {
		// Valid only for 0 <= i < getImageCount().
		return (PDFImageMapping) _arrImage.get(i);
	}

	/**
	 * 셀텍스트 획수 얻기
	 */
	int getCellCount() {
		return _cellCount;
	}

	/**
	 * 셀텍스지 매핑을 움직이기 리스트에 추가
	 */
	private void addCellMapping(PDFCellMapping cellMapping) {
		if (_arrCell == null)
			_arrCell = new ArrayList();
		_arrCell.add(cellMapping);
		_cellCount = _arrCell.size();
	}

	/**
	 * 엔자이하여 셀텍스트 매핑을 얻음
	 */
	PDFCellMapping getCellMapping(int i) {
		// Valid only for 0 <= i < getCellCount().
		return (PDFCellMapping) _arrCell.get(i);
	}
	
	/**
	 * records/table 획수 얻기
	 */
	int getRecordCount(){
		return _recordCount;
	}
	
	/**
	 * 테이블 매핑을 움직이기 리스트에 추가
	 */
	private void addRecordMapping(PDFRecordMapping recordMapping) {
		if (_arrRecord == null)
			_arrRecord = new ArrayList();
		_arrRecord.add(recordMapping);
		_recordCount = _arrRecord.size();
	}
	
	/**
	 * 엔자이하여 table 매핑을 얻음
	 */
	PDFRecordMapping getRecordMapping(int i) {
		// Valid only for 0 <= i < getRecordCount().
		return (PDFRecordMapping) _arrRecord.get(i);
	}
	
	/**
	 * 이름으로 테이블 매핑을 얻는다.
	 */
	PDFRecordMapping getRecordMapping(String a_name) {
		// Linear scan that returns the first record whose name equals a_name; it returns null when
		// none matches, including when a_name is null.
		PDFRecordMapping _curRecordMapping;
		
		for (int i=0; i<_recordCount; i++){
			_curRecordMapping = (PDFRecordMapping)_arrRecord.get(i);
			if (_curRecordMapping.getName().equals(a_name))
				return _curRecordMapping;
		}
		return null;
	}

	/**
	 * Builds the output in a fixed order: attributes and information first, then images, then body
	 * text, cells, records, and finally lines.
	 */
	Element createPageElement(Document d) {
		Element elemCompo = d.createElementNS(null, "component");
		PDFMapping.copyElement(elemCompo, _elemCompo);

		Element elemInfo = d.createElementNS(null, "information");
		PDFMapping.copyElement(elemInfo, _elemInfo);
		elemCompo.appendChild(elemInfo);

		// Images go into their own container ahead of the body.
		Element elemImages = d.createElementNS(null, _E_IMAGES);
		elemCompo.appendChild(elemImages);

		Element elemBody = d.createElementNS(null, _E_BODY);
		elemCompo.appendChild(elemBody);

		Element elemLine = null;
		for (Node nd = elemBody.getFirstChild(); nd != null; nd = nd
				.getNextSibling()) {
			if (nd.getNodeType() != Node.ELEMENT_NODE
					|| !nd.getLocalName().equals("line"))
				continue;
			elemLine = (Element) nd;
			break;
		}

		// Each image mapping appends its own element into the images container.
		for (int i = 0, c = _imageCount; i < c; ++i) {
			PDFImageMapping im = getImageMapping(i);
			im.appendImageElement(elemImages);
		}
		
		// Text and cell mappings with zero width or height are left out of the output.
		for (int i = 0, c = _textCount; i < c; ++i) {
			PDFTextMapping tm = getTextMapping(i);
			//width 또는 height이 0인 경우는 패스
			if(tm.getWidth() != 0 && tm.getHeight() != 0)
				tm.appendTextElement(elemBody);
		}
		for (int i = 0, c = _cellCount; i < c; ++i) {
			PDFCellMapping cm = getCellMapping(i);
			//width 또는 height이 0인 경우는 패스
			if(cm.getWidth() != 0 && cm.getHeight() != 0)
				cm.appendTextElement(elemBody);
		}
		
		// Records are appended unconditionally; each decides for itself which elements to write.
		for (int i = 0, c = _recordCount; i < c; ++i) {
			PDFRecordMapping rec = getRecordMapping(i);
			
			rec.appendTextElements(elemBody);
		}
		
		// Lines are appended after all text, so in the body they follow the text they overlay; a
		// line whose record skips its y adds nothing.
		for (int i = 0, c = _lineCount; i < c; ++i) {
			Line lm = getLineMapping(i);
			lm.appendLineElement(elemBody);
		}
		
		return elemCompo;
	}
}
