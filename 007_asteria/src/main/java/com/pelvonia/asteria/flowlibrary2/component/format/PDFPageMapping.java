/*
 * Validates a page definition element and splits it into a checked copy of its attributes, a
 * header/footer "information" element, and lists of text, line, image, cell and record mappings
 * built from its child elements. The constructor does all parsing and throws PDFMappingException
 * with code 4, 5 or 7 on an unknown attribute or a bad value. createPageElement later rebuilds a
 * fresh "component" tree in a given document from that stored state. clone deep-copies each list
 * and re-links the copied lines to the copy's own records. The inner Line class validates one
 * line, keeps its start and end y, and omits itself when its owner record reports that y as
 * skipped.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each list below is created lazily on first add, and its count field is kept equal to the list
 * size, so loops bounded by the counts also work while a list is still null.
 */
class PDFPageMapping implements Cloneable {

  /**
   * Attribute names (_A_), element names (_E_) and the only accepted values (_S_) recognised on
   * the page element and its children.
   */
  private static final String _A_PAGE_AREA = "area";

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

  private static final String _A_PAGE_FONT = "font";

  private static final String _A_PAGE_FONTSIZE = "fontsize";

  private static final String _A_PAGE_X_OFFSET = "xoffset";

  private static final String _A_PAGE_Y_OFFSET = "yoffset";

  private static final String _E_HEADER_FOOTER = "information";

  private static final String _E_HF_TEXT = "text";

  private static final String _A_HF_TYPE = "type";

  private static final String _S_HEADER_LEFT = "hleft";

  /**
   * Shares the string "hcenter" with _A_PAGE_CENTER_HORIZONTALLY, but it is only compared against
   * the value of a text element's type attribute, never against page attribute names.
   */
  private static final String _S_HEADER_CENTER = "hcenter";

  private static final String _S_HEADER_RIGHT = "hright";

  private static final String _S_FOOTER_LEFT = "fleft";

  private static final String _S_FOOTER_CENTER = "fcenter";

  private static final String _S_FOOTER_RIGHT = "fright";

  private static final String _A_HF_X = "x";

  private static final String _A_HF_Y = "y";

  private static final String _E_IMAGES = "images";

  private static final String _E_BODY = "body";

  /**
   * Accepted on the page element by the constructor but never copied into the mapped component.
   */
  private static final String _A_PAGE_ZOOM_TO_FIT = "zoomToFit";

  /**
   * Same string as _E_HEADER_FOOTER: an attribute with this name is dropped, while a child element
   * with this name is parsed into _elemInfo.
   */
  private static final String _A_PAGE_INFORMATION = "information";

  /**
   * page element after mapping
   */
  private Element _elemCompo;

  /**
   * information element after mapping
   */
  private Element _elemInfo;

  /**
   * default font name
   *
   * @return _fontName
   */
  private String _fontName;

  /**
   * Null when the page element had no font attribute.
   */
  String getDefaultFontName() {
    return _fontName;
  }

  /**
   * default font size
   *
   * @return _fontSize
   */
  private float _fontSize;

  /**
   * Stays 0 when the page element had no fontsize attribute.
   */
  float getDefaultFontSize() {
    return _fontSize;
  }

  /**
   * list of text mapping
   *
   * @return _arrText
   */
  private ArrayList<PDFTextMapping> _arrText;

  /**
   * count of text mapping
   *
   * @return _textCount
   */
  private int _textCount;

  int getTextCount() {
    return _textCount;
  }

  /**
   * Adds the text mapping.
   *
   * @param textMapping
   *          the text mapping
   */
  private void addTextMapping(PDFTextMapping textMapping) {
    // The list stays null until the first text is added, so getTextMapping must only be called
    // with an index below getTextCount().
    if (_arrText == null) {
      _arrText = new ArrayList<PDFTextMapping>();
    }
    _arrText.add(textMapping);
    // The count is recomputed from the list size rather than incremented, so it cannot drift from
    // the list.
    _textCount = _arrText.size();
  }

  /**
   * get text mapping at the index.
   *
   * @param i
   *          position to get
   * @return the text mapping
   */
  PDFTextMapping getTextMapping(int i) {
    return _arrText.get(i);
  }

  /**
   * list of line mapping
   *
   * @return _arrLine
   */
  private ArrayList<Line> _arrLine;

  /**
   * count of line mapping
   *
   * @return _lineCount
   */
  private int _lineCount;

  int getLineCount() {
    return _lineCount;
  }

  /**
   * Adds the line mapping.
   *
   * @param lineMapping
   *          the line mapping
   */
  private void addLineMapping(Line lineMapping) {
    // Same lazy creation and count rule as addTextMapping.
    if (_arrLine == null) {
      _arrLine = new ArrayList<Line>();
    }
    _arrLine.add(lineMapping);
    _lineCount = _arrLine.size();
  }

  /**
   * get line mapping at the index.
   *
   * @param i
   *          position to get
   * @return the line mapping
   */
  Line getLineMapping(int i) {
    return _arrLine.get(i);
  }

  /**
   * list of image mapping
   *
   * @return _arrImage
   */
  private ArrayList<PDFImageMapping> _arrImage;

  /**
   * count of image mapping
   *
   * @return _imageCount
   */
  private int _imageCount;

  int getImageCount() {
    return _imageCount;
  }

  /**
   * Adds the image mapping.
   *
   * @param imageMapping
   *          the image mapping
   */
  private void addImageMapping(PDFImageMapping imageMapping) {
    // Same lazy creation and count rule as addTextMapping.
    if (_arrImage == null) {
      _arrImage = new ArrayList<PDFImageMapping>();
    }
    _arrImage.add(imageMapping);
    _imageCount = _arrImage.size();
  }

  /**
   * get image mapping at the index.
   *
   * @param i
   *          position to get
   * @return the image mapping
   */
  PDFImageMapping getImageMapping(int i) {
    return _arrImage.get(i);
  }

  /**
   * list of cell mapping
   *
   * @return _arrCell
   */
  private ArrayList<PDFCellMapping> _arrCell;

  /**
   * count of cell mapping
   *
   * @return _cellCount
   */
  private int _cellCount;

  int getCellCount() {
    return _cellCount;
  }

  /**
   * Adds the cell mapping.
   *
   * @param cellMapping
   *          the cell mapping
   */
  private void addCellMapping(PDFCellMapping cellMapping) {
    // Same lazy creation and count rule as addTextMapping.
    if (_arrCell == null) {
      _arrCell = new ArrayList<PDFCellMapping>();
    }
    _arrCell.add(cellMapping);
    _cellCount = _arrCell.size();
  }

  /**
   * get cell mapping at the index.
   *
   * @param i
   *          position to get
   * @return the cell mapping
   */
  PDFCellMapping getCellMapping(int i) {
    return _arrCell.get(i);
  }

  /**
   * list of record mapping
   *
   * @return _arrRecord
   */
  private ArrayList<PDFRecordMapping> _arrRecord;

  /**
   * count of record mapping
   *
   * @return _recordCount
   */
  private int _recordCount;

  int getRecordCount() {
    return _recordCount;
  }

  /**
   * Adds the record mapping.
   *
   * @param recordMapping
   *          the record mapping
   */
  private void addRecordMapping(PDFRecordMapping recordMapping) {
    // Same lazy creation and count rule as addTextMapping.
    if (_arrRecord == null) {
      _arrRecord = new ArrayList<PDFRecordMapping>();
    }
    _arrRecord.add(recordMapping);
    _recordCount = _arrRecord.size();
  }

  /**
   * get record mapping at the index.
   *
   * @param i
   *          position to get
   * @return the record mapping
   */
  PDFRecordMapping getRecordMapping(int i) {
    return _arrRecord.get(i);
  }

  PDFRecordMapping getRecordMapping(String name) {
    // Linear search bounded by _recordCount, so it returns null without touching the list when no
    // record was added; the first record whose name matches wins.
    for (int i = 0; i < _recordCount; i++) {
      PDFRecordMapping rm = _arrRecord.get(i);
      if (rm.getName().equals(name))
        return rm;
    }
    return null;
  }

  /**
   * clone PDFPageMapping
   *
   * @return the cloned object
   */
  @Override
  public Object clone() {
    try {
      // super.clone copies every field shallowly, so _elemCompo and _elemInfo stay shared with the
      // original; only the five lists are replaced below.
      PDFPageMapping pm = (PDFPageMapping) super.clone();

      // When the original list is null and its count is 0, the copy gets an empty list instead of
      // null.
      pm._arrText = new ArrayList<PDFTextMapping>(_textCount);
      for (int i = 0; i < _textCount; i++) {
        pm._arrText.add((PDFTextMapping) _arrText.get(i).clone());
      }
      pm._arrImage = new ArrayList<PDFImageMapping>(_imageCount);
      for (int i = 0; i < _imageCount; i++) {
        pm._arrImage.add((PDFImageMapping) _arrImage.get(i).clone());
      }
      pm._arrCell = new ArrayList<PDFCellMapping>(_cellCount);
      for (int i = 0; i < _cellCount; i++) {
        pm._arrCell.add((PDFCellMapping) _arrCell.get(i).clone());
      }
      pm._arrRecord = new ArrayList<PDFRecordMapping>(_recordCount);
      for (int i = 0; i < _recordCount; i++) {
        pm._arrRecord.add((PDFRecordMapping) _arrRecord.get(i).clone());
      }
      // Lines must be copied last: Line.clone calls setOwnerRecord on pm, which reads pm's
      // records, and before this point pm._arrRecord would still be the original's list from the
      // shallow copy.
      pm._arrLine = new ArrayList<Line>(_lineCount);
      for (int i = 0; i < _lineCount; i++) {
        pm._arrLine.add((Line) _arrLine.get(i).clone(pm));
      }
      return pm;
    }
    catch (CloneNotSupportedException exc) {
      // Not expected to happen, since this class implements Cloneable.
      throw new IllegalStateException();
    }
  }

  PDFPageMapping(PDFMapping mapping, Element elemCompo) throws PDFMappingException {
    Document doc = mapping.getDocument();
    // Both holders are created in the mapping's document but never attached to it; they only carry
    // attributes and children for createPageElement to copy.
    _elemCompo = doc.createElementNS(null, "component");
    _elemInfo = doc.createElementNS(null, _A_PAGE_INFORMATION);
    Attr attr;
    String attrName;
    String attrValue;
    NamedNodeMap attrs = elemCompo.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      attr = (Attr) attrs.item(i);
      attrName = attr.getName();
      attrValue = attr.getValue();
      // The area attribute is accepted but not copied.
      if (attrName.equals(_A_PAGE_AREA)) {
        continue;
      }
      else if (attrName.equals(_A_PAGE_NAME)) {
      }
      else if (attrName.equals(_A_PAGE_FONT)) {
        _fontName = attrValue;
      }
      else if (attrName.equals(_A_PAGE_CENTER_HORIZONTALLY) || attrName.equals(_A_PAGE_CENTER_VERTICALLY) || attrName.equals(_A_PAGE_ZOOM_TO_FIT)) {
        // ignore
        continue;
      }
      else if (attrName.equals(_A_PAGE_SIZE)) {
        // Size must be one of the nine paper names, else the whole page is rejected with code 4.
        if (!attrValue.equals(_S_PAGE_SIZE_A4) && !attrValue.equals(_S_PAGE_SIZE_A3) && !attrValue.equals(_S_PAGE_SIZE_A5) && !attrValue.equals(_S_PAGE_SIZE_B4) && !attrValue.equals(_S_PAGE_SIZE_B5) && !attrValue.equals(_S_PAGE_SIZE_B6) && !attrValue.equals(_S_PAGE_SIZE_LETTER) && !attrValue.equals(_S_PAGE_SIZE_LEGAL)
            && !attrValue.equals(_S_PAGE_SIZE_NOTE)) {
          throw new PDFMappingException(4, attrName, attrValue);
        }
      }
      else if (attrName.equals(_A_PAGE_LAYOUT)) {
        if (!attrValue.equals(_S_PAGE_LAYOUT_H) && !attrValue.equals(_S_PAGE_LAYOUT_V)) {
          throw new PDFMappingException(4, attrName, attrValue);
        }
      }
      else if (attrName.equals(_A_PAGE_WIDTH) || attrName.equals(_A_PAGE_HEIGHT) || attrName.equals(_A_PAGE_TOP_MARGIN) || attrName.equals(_A_PAGE_BOTTOM_MARGIN) || attrName.equals(_A_PAGE_LEFT_MARGIN) || attrName.equals(_A_PAGE_RIGHT_MARGIN)
          || attrName.equals(_A_PAGE_HEADER_MARGIN) || attrName.equals(_A_PAGE_FOOTER_MARGIN) || attrName.equals(_A_PAGE_FONTSIZE)) {
        // Each of these values must parse as a float and is copied as its original string; only
        // fontsize is also kept, e.g. fontsize="10.5" sets _fontSize to 10.5f, while xscale="abc"
        // throws code 4.
        try {
          float d = Float.parseFloat(attrValue);
          if (attrName.equals(_A_PAGE_FONTSIZE)) {
            _fontSize = d;
          }
        }
        catch (NumberFormatException exc) {
          throw new PDFMappingException(4, attrName, attrValue);
        }
      }
      else if (attrName.equals(_A_PAGE_X_OFFSET) || attrName.equals(_A_PAGE_Y_OFFSET) || attrName.equals(_A_PAGE_INFORMATION)) {
        // ignore
        continue;
      }
      else {
        // Any attribute not listed above rejects the page, so a new page attribute must be added
        // to this chain.
        throw new PDFMappingException(4, attrName, attrValue);
      }
      // Reached only by name, font, size, layout and the numeric attributes; every other branch
      // either continues or throws.
      _elemCompo.setAttribute(attrName, attrValue);
    }
    // Walks direct children in document order, skipping non-element nodes; element names that
    // match no branch are ignored.
    Node child = elemCompo.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // Each text child of the information element becomes a new text element in _elemInfo
        // holding its text content and validated attributes; other children are ignored.
        if (child.getLocalName().equals(_E_HEADER_FOOTER)) {
          Node ndText = child.getFirstChild();
          while (ndText != null) {
            if (ndText.getNodeType() == Node.ELEMENT_NODE) {
              if (ndText.getLocalName().equals(_E_HF_TEXT)) {
                // Appended before its attributes are checked; if a check fails, the constructor
                // throws and this page mapping is never returned.
                Element _elemText = doc.createElementNS(null, _E_HF_TEXT);
                _elemInfo.appendChild(_elemText);
                String text = PDFMapping.getNodeText(ndText);
                // A null text leaves the copied text element empty.
                if (text != null) {
                  _elemText.appendChild(doc.createTextNode(text));
                }
                attrs = ((Element) ndText).getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                  attr = (Attr) attrs.item(i);
                  attrName = attr.getName();
                  attrValue = attr.getValue();
                  if (attrName.equals(_A_HF_TYPE)) {
                    // Type must name one of the six header/footer slots, else code 5.
                    if (!attrValue.equals(_S_HEADER_LEFT) && !attrValue.equals(_S_HEADER_CENTER) && !attrValue.equals(_S_HEADER_RIGHT) && !attrValue.equals(_S_FOOTER_LEFT) && !attrValue.equals(_S_FOOTER_CENTER) && !attrValue.equals(_S_FOOTER_RIGHT)) {
                      throw new PDFMappingException(5, attrName, attrValue);
                    }
                  }
                  else if (attrName.equals(_A_HF_X) || attrName.equals(_A_HF_Y)) {
                    // x and y are only checked to be floats (code 5 on failure); an unknown
                    // attribute here gets code 4 instead.
                    try {
                      Float.parseFloat(attrValue);
                    }
                    catch (NumberFormatException exc) {
                      throw new PDFMappingException(5, attrName, attrValue);
                    }
                  }
                  else {
                    throw new PDFMappingException(4, attrName, attrValue);
                  }
                  // Values are copied as their original strings, not as parsed numbers.
                  _elemText.setAttribute(attrName, attrValue);
                }
              }
            }
            ndText = ndText.getNextSibling();
          }
        }
        else if (child.getLocalName().equals(_E_BODY)) {
          // Text children become text mappings and line children become Line objects, in document
          // order. Each Line looks up its owner record while being built, so it can only find
          // records from a records element that appears before this body element.
          Node ndText = child.getFirstChild();
          while (ndText != null) {
            if (ndText.getNodeType() == Node.ELEMENT_NODE) {
              if (ndText.getLocalName().equals("text")) {
                addTextMapping(new PDFTextMapping(mapping, this, (Element) ndText));
              }
              else if (ndText.getLocalName().equals("line")) {
                addLineMapping(new Line(mapping, this, (Element) ndText));
              }
            }
            ndText = ndText.getNextSibling();
          }
        }
        else if (child.getLocalName().equals(_E_IMAGES)) {
          Node ndImage = child.getFirstChild();
          while (ndImage != null) {
            if ((ndImage.getNodeType() == Node.ELEMENT_NODE) && (ndImage.getLocalName().equals("image"))) {
              // Image mappings get only the mapping, not this page.
              addImageMapping(new PDFImageMapping(mapping, (Element) ndImage));
            }
            ndImage = ndImage.getNextSibling();
          }
        }
        else if (child.getLocalName().equals("header")) {
          // Text children of a header element become cell mappings, not text mappings.
          Node ndText = child.getFirstChild();
          while (ndText != null) {
            if ((ndText.getNodeType() == Node.ELEMENT_NODE) && (ndText.getLocalName().equals("text"))) {
              addCellMapping(new PDFCellMapping(mapping, this, (Element) ndText));
            }
            ndText = ndText.getNextSibling();
          }
        }
        else if (child.getLocalName().equals("records")) {
          // Each table child becomes a record mapping; records added here are what later lines and
          // setOwnerRecord can bind to.
          Node ndTable = child.getFirstChild();
          while (ndTable != null) {
            if ((ndTable.getNodeType() == Node.ELEMENT_NODE) && (ndTable.getLocalName().equals("table"))) {
              addRecordMapping(new PDFRecordMapping(mapping, this, (Element) ndTable));
            }
            ndTable = ndTable.getNextSibling();
          }
        }
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Creates the page element.
   *
   * @param doc
   *          the Document
   * @return element after mapping
   */
  Element createPageElement(Document doc) {
    // Builds a new tree in the given document on every call, so the stored state is left unchanged
    // and the method can be called more than once.
    Element elemCompo = doc.createElementNS(null, "component");
    PDFMapping.copyElement(elemCompo, _elemCompo);
    Element elemInfo = doc.createElementNS(null, _A_PAGE_INFORMATION);
    PDFMapping.copyElement(elemInfo, _elemInfo);
    // Child order of the result is fixed: information, then images, then body.
    elemCompo.appendChild(elemInfo);
    Element elemImages = doc.createElementNS(null, _E_IMAGES);
    elemCompo.appendChild(elemImages);
    Element elemBody = doc.createElementNS(null, _E_BODY);
    elemCompo.appendChild(elemBody);
    // Body content is appended in groups, so every text, cell and record element comes before any
    // line element.
    for (int i = 0; i < _imageCount; i++) {
      PDFImageMapping im = getImageMapping(i);
      im.appendImageElement(elemImages);
    }
    for (int i = 0; i < _textCount; i++) {
      PDFTextMapping tm = getTextMapping(i);
      // A text whose width or height is 0 is left out.
      if (tm.getWidth() != 0F && tm.getHeight() != 0F) {
        tm.appendTextElement(elemBody);
      }
    }
    for (int i = 0; i < _cellCount; i++) {
      PDFCellMapping cm = getCellMapping(i);
      // Cells follow the same zero width or height rule as texts.
      if (cm.getWidth() != 0F && cm.getHeight() != 0F) {
        cm.appendTextElement(elemBody);
      }
    }
    for (int i = 0; i < _recordCount; i++) {
      PDFRecordMapping rec = getRecordMapping(i);
      // Each record appends its own elements.
      rec.appendTextElements(elemBody);
    }
    for (int i = 0; i < _lineCount; i++) {
      Line lm = getLineMapping(i);
      // A line may append nothing when its owner record skips it.
      lm.appendLineElement(elemBody);
    }
    return elemCompo;
  }

  /**
   * Inner (non-static) class, so each Line belongs to the page mapping that built it; the
   * constructor also uses that page to find its owner record.
   */
  class Line implements Cloneable {

    /** The Constant _A_LINE_XS. */
    protected static final String _A_LINE_XS = "xstart";

    /** The Constant _A_LINE_YS. */
    protected static final String _A_LINE_YS = "ystart";

    /** The Constant _A_LINE_XE. */
    protected static final String _A_LINE_XE = "xend";

    /** The Constant _A_LINE_YE. */
    protected static final String _A_LINE_YE = "yend";

    /** The Constant _A_LINE_COLOR. */
    protected static final String _A_LINE_COLOR = "color";

    /** The Constant _A_LINE_SIZE. */
    protected static final String _A_LINE_SIZE = "pensize";

    /** The Constant _S_LINE_HAIR. */
    protected static final String _S_LINE_HAIR = "xlHairline";

    /** The Constant _S_LINE_THIN. */
    protected static final String _S_LINE_THIN = "xlThin";

    /** The Constant _S_LINE_MEDIUM. */
    protected static final String _S_LINE_MEDIUM = "xlMedium";

    /** The Constant _S_LINE_THICK. */
    protected static final String _S_LINE_THICK = "xlThick";

    /** The Constant _A_LINE_STYLE. */
    protected static final String _A_LINE_STYLE = "penstyle";

    /** The Constant _S_STYLE_CONT. */
    protected static final String _S_STYLE_CONT = "xlContinuous";

    /** The Constant _S_STYLE_DASH. */
    protected static final String _S_STYLE_DASH = "xlDash";

    /** The Constant _S_STYLE_DASH_DOT. */
    protected static final String _S_STYLE_DASH_DOT = "xlDashDot";

    /** The Constant _S_STYLE_DASH_DOT_DOT. */
    protected static final String _S_STYLE_DASH_DOT_DOT = "xlDashDotDot";

    /** The Constant _S_STYLE_DOT. */
    protected static final String _S_STYLE_DOT = "xlDot";

    /** The Constant _S_STYLE_DOUBLE. */
    protected static final String _S_STYLE_DOUBLE = "xlDouble";

    /** The Constant _S_STYLE_SLANT_DASH_DOT. */
    protected static final String _S_STYLE_SLANT_DASH_DOT = "xlSlantDashDot";

    /** The _elem line. */
    private Element _elemLine;

    /**
     * start position y
     *
     * @return _ys
     */
    private float _ys;

    /**
     * end position y
     *
     * @return _ye
     */
    private float _ye;

    /**
     * owner record mapping
     *
     * @return _ownerRecord
     */
    private PDFRecordMapping _ownerRecord;

    /**
     * clone Line object
     *
     * @param page
     *          PDFPageMapping
     * @return the cloned object
     */
    public Object clone(PDFPageMapping page) {
      // The shallow copy shares _elemLine with the original line.
      try {
        Line l = (Line) super.clone();
        // Only lines that had an owner are re-bound; if no record of page matches, the copied
        // reference to the previous owner stays.
        if (l._ownerRecord != null)
          l.setOwnerRecord(page);
        return l;
      }
      catch (CloneNotSupportedException exc) {
        throw new IllegalStateException();
      }
    }

    /**
     * set owner record mapping if line is in record mapping.
     *
     * @param page
     *          PDFPageMapping
     */
    void setOwnerRecord(PDFPageMapping page) {
      // Only horizontal lines (equal start and end y) can have an owner; for any other line the
      // field is left as it is.
      if (_ys == _ye) {
        for (int i = 0; i < page.getRecordCount(); i++) {
          PDFRecordMapping rm = page.getRecordMapping(i);
          // Only records whose wrap() is true are considered, and the y must lie strictly inside:
          // for a record at y 100 with height 20, ys 110 matches but 100 and 120 do not.
          if (rm.wrap()) {
            if (_ys > rm.getY() && _ys < rm.getY() + rm.getHeight()) {
              // The loop does not stop here, so when several records contain the y, the last one
              // wins.
              _ownerRecord = rm;
            }
          }
        }
      }
    }

    /**
     * append Line element to parent Element
     *
     * @param parent
     *          parent Element
     * @return Element line
     */
    Element appendLineElement(Element parent) {
      // Returns null and appends nothing when the owner record skips this y; a line without an
      // owner is always appended.
      if (_ownerRecord != null && _ownerRecord.isSkipped(_ys))
        return null;
      Element elemLine = parent.getOwnerDocument().createElementNS(null, "line");
      PDFMapping.copyElement(elemLine, _elemLine, false);
      parent.appendChild(elemLine);
      return elemLine;
    }

    /**
     * Constructor of Line
     *
     * @param mapping
     *          PDFMapping
     * @param page
     *          PDFPageMapping
     * @param elem
     *          line Element
     */
    Line(PDFMapping mapping, PDFPageMapping page, Element elem) throws PDFMappingException {
      Document doc = mapping.getDocument();
      _elemLine = doc.createElementNS(null, "line");
      Attr attr;
      String attrName;
      String attrValue;
      NamedNodeMap attrs = elem.getAttributes();
      // Every attribute is validated with error code 7; any name outside the known set rejects the
      // line.
      for (int i = 0; i < attrs.getLength(); i++) {
        attr = (Attr) attrs.item(i);
        attrName = attr.getName();
        attrValue = attr.getValue();
        if (attrName.equals(_A_LINE_XS) || attrName.equals(_A_LINE_YS) || attrName.equals(_A_LINE_XE) || attrName.equals(_A_LINE_YE)) {
          try {
            // All four coordinates must parse as floats, but only ystart and yend are kept; xstart
            // and xend are only validated, e.g. ystart="50" sets _ys to 50.
            float d = Float.parseFloat(attrValue);
            if (attrName.equals(_A_LINE_YS))
              _ys = d;
            else if (attrName.equals(_A_LINE_XE) || attrName.equals(_A_LINE_XS))
              ;
            else
              _ye = d;
          }
          catch (NumberFormatException exc) {
            throw new PDFMappingException(7, attrName, attrValue);
          }
        }
        else if (attrName.equals(_A_LINE_SIZE)) {
          // Pen size must be one of the four named widths.
          if (!attrValue.equals(_S_LINE_HAIR) && !attrValue.equals(_S_LINE_THIN) && !attrValue.equals(_S_LINE_MEDIUM) && !attrValue.equals(_S_LINE_THICK)) {
            throw new PDFMappingException(7, attrName, attrValue);
          }
        }
        else if (attrName.equals(_A_LINE_STYLE)) {
          // Pen style must be one of the seven named styles.
          if (!attrValue.equals(_S_STYLE_CONT) && !attrValue.equals(_S_STYLE_DASH) && !attrValue.equals(_S_STYLE_DASH_DOT) && !attrValue.equals(_S_STYLE_DASH_DOT_DOT) && !attrValue.equals(_S_STYLE_DOT) && !attrValue.equals(_S_STYLE_DOUBLE)
              && !attrValue.equals(_S_STYLE_SLANT_DASH_DOT)) {
            throw new PDFMappingException(7, attrName, attrValue);
          }
        }
        else if (attrName.equals(_A_LINE_COLOR)) {
          // Color must be '#' followed by hex digits that fit an int: "#FF0000" passes, while "#",
          // "red" and "#FFFFFFFF" (too large for parseInt) are rejected.
          if (attrValue.length() <= 1 || !(attrValue.charAt(0) == '#'))
            throw new PDFMappingException(7, attrName, attrValue);
          try {
            Integer.parseInt(attrValue.substring(1), 16);
          }
          catch (NumberFormatException e) {
            throw new PDFMappingException(7, attrName, attrValue);
          }
        }
        else {
          throw new PDFMappingException(7, attrName, attrValue);
        }
        // Reached only after the value passed its check, and copied as the original string.
        _elemLine.setAttribute(attrName, attrValue);
      }
      NodeList childNodeList = elem.getChildNodes();
      int length = childNodeList.getLength();
      Node node;
      // Child elements named color or penstyle are read after the attributes and so override any
      // attribute of the same name; other children are ignored.
      for (int i = 0; i < length; i++) {
        node = childNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          attrName = node.getNodeName();
          if (attrName.equals(_A_LINE_COLOR)) {
            attrValue = node.getTextContent();
            // A color child gets the same '#' plus hex check as the attribute.
            if (attrValue.length() <= 1 || !(attrValue.charAt(0) == '#'))
              throw new PDFMappingException(7, attrName, attrValue);
            try {
              Integer.parseInt(attrValue.substring(1), 16);
            }
            catch (NumberFormatException e) {
              throw new PDFMappingException(7, attrName, attrValue);
            }
            _elemLine.setAttribute(attrName, attrValue);
          }
          else if (attrName.equals(_A_LINE_STYLE)) {
            attrValue = node.getTextContent();
            // A penstyle child is not checked against the style list; an empty one is skipped and
            // leaves any attribute value in place.
            if (StringUtil.isEmpty(attrValue))
              continue;
            else
              _elemLine.setAttribute(attrName, attrValue);
          }
        }
      }
      // Called after all attributes are read, so _ys and _ye are final; it sees only the records
      // already added to the page.
      setOwnerRecord(PDFPageMapping.this); // record mapping that holds this line
    }
  }
}
