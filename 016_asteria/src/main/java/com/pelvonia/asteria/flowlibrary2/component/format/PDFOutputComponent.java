/*
 * Builds a PCF document from the configured PDF mapping, the component's properties and the input
 * stream, then puts it on the output connector either as XML bytes or as rendered PDF bytes.
 * execute stores the execution context and then calls createPCF. createPCF fills cell and image
 * values, checks the password settings and lays out records. It uses the main page alone when
 * every row fits; otherwise it emits a top page, as many body pages as needed and an optional
 * bottom page. The inner PDFRecord class is the cursor over input rows that writeRecord pours into
 * each page's record areas, carrying a row that did not fit over to the next page.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.pdf.PDFRenderer;
import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PDFOutputComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "PDF";
    public String getComponentName() {
        return COMPONENT_NAME;
    }
    
    public static final String M_RECORD_OVERFLOW    = "201";	// record "{0}" is overflowed
    public static final String M_NO_RECORD_AREA     = "202";	// There is no record area in any page 
    public static final String M_PASSWORD_MUST_BE_SET = "203";  // owner password must be set
    public static final String M_PASSWORD_MUST_BE_DIFFERENCE = "204";	// user password and owner password must differ
        
    public static final String M_FIELD_OVERFLOW = "301";	// field is overflowed, field values are: "{0}"
    
    /**
     * Output type values: XML makes execute emit the PCF document itself, while PDF (the default)
     * renders it.
     */
    private static final String S_OUTPUT_TYPE_PDF = "PDF";
    private static final String S_OUTPUT_TYPE_XML = "XML";
    
    
    private SimpleCategoryProperty _cellProperty = 
        new SimpleCategoryProperty("Cell");
    private SimpleCategoryProperty _imageProperty =
        new SimpleCategoryProperty("Image");
    private PDFMappingProperty _mappingProperty =
        new PDFMappingProperty("PCF");
    private StringProperty _templateProperty =
        new StringProperty("Template");
    private EnumProperty _outputType =
        new EnumProperty("OutputType", true, false, S_OUTPUT_TYPE_PDF);
    
    /**
     * Supplies both the properties registered in the constructor and the password and strength
     * values that createPCF checks.
     */
    private PDFSecurityProperties _securityProperties = 
        new PDFSecurityProperties();
    
    /**
     * Set at the start of execute and read by writeRecord to report field overflow warnings, so
     * createPCF must only run after execute has stored it.
     */
    private ExecuteContext _executeContext;
    
    public PDFOutputComponent() {
        getInputConnector().setAcceptType(368);
        getOutputConnector().setAcceptType(1);
        
        _outputType.addEnumeration(S_OUTPUT_TYPE_PDF);
        _outputType.addEnumeration(S_OUTPUT_TYPE_XML);
        registProperty(_outputType);
        registProperty(_cellProperty);
        registProperty(_imageProperty);
        registProperty(_mappingProperty);
        registProperty(_templateProperty);
        
        SimpleCategoryProperty inputProp = new SimpleCategoryProperty("Field(Input)");
        registProperty(inputProp);
        
        // security properties
        List props = _securityProperties.getPropertyList();
        // Each security property is registered separately, after the other properties.
        for(int i = 0; i < props.size(); i++) {
            registProperty((Property)props.get(i));
        }
    }

    /**
     * Cursor over input rows for every record mapped in the PDF mapping, addressed by record index
     * n. It also holds at most one pending row per record that did not fit on the last page
     * written.
     */
    private class PDFRecord {
        /**
         * Set only when the mapping has exactly one record; it then serves every index n with a
         * single shared position.
         */
        private Record _rec;
        /**
         * One list of row elements per record index, used when the mapping has several records.
         */
        private ArrayList[] _list;
        /**
         * Current row position in each list of _list.
         */
        private int[] _indices;
        /**
         * Per record, the Value[] row that overflowed the previous page, or null when nothing is
         * pending.
         */
        private Object[] _ungetBuf;
        /**
         * True once the single Record has no current row, so later pages write nothing for it.
         */
        private boolean _recEnded;
        
        PDFRecord(PDFMapping mapping) throws StreamException {
            int recordCount = mapping.getRecordCount();
            // With a null input stream both _rec and _list stay null, which makes first return
            // false and writeRecord return null.
            if (recordCount == 1) {
                StreamDataObject inputStream = getInputConnector().getStream();
                if (inputStream == null)
                    return;
                _rec = inputStream.getRecord();
                _ungetBuf = new Object[1];
                _ungetBuf[0] = null;
            } else if (recordCount > 0) {
                // Several records require an XML stream; any other stream type fails this cast.
                StreamDataXML inputStream = (StreamDataXML)getInputConnector().getStream();
                if (inputStream == null)
                    return;
                Document docSrc = inputStream.getDocument();
                Element root = docSrc.getDocumentElement();
                
                _list = new ArrayList[recordCount];
                _indices = new int[recordCount];
                
                for(int i = 0; i < recordCount; i++) {
                    _list[i] = new ArrayList();
                    _indices[i] = 0;
                }
                
                // Only direct element children of the root are rows, matched to a record by local
                // name; elements matching no record name are ignored.
                for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    for(int i = 0; i < recordCount; i++) {
                        String recordName = mapping.getRecordName(i);
                        if (child.getLocalName().equals(recordName)) {
                            _list[i].add(child);
                            // an element belongs to one record only
                            break;
                        }
                    }
                }
                
                _ungetBuf = new Object[recordCount];
                Arrays.fill(_ungetBuf, null);
            }
        }
        
        /**
         * Rewinds every record to its first row and drops pending rows; returns whether any record
         * has a row at all.
         */
        boolean first() throws StreamException {
            if (_ungetBuf != null) {
                Arrays.fill(_ungetBuf, null);
            }
            
            // _recEnded is set here so hasRow knows whether the single Record has a current row.
            if (_rec != null) {
                _recEnded = !_rec.first();
                return !_recEnded;
            } else if (_list == null) {
                return false;
            } else {
                boolean hasRecord = false;
                for(int i = 0; i < _list.length; i++) {
                    if (_list[i].size() > 0)
                        hasRecord = true;
                    _indices[i] = 0;
                }
                return hasRecord; // any record exists
            }
        }

        /**
         * Used by the final overflow check; in single-record mode this advances the Record, so a
         * true result means a row was still left.
         */
        boolean hasNext(int n) throws StreamException {
            if (_ungetBuf != null && _ungetBuf[n] != null) {
                return true;
            } else if (_rec != null) {
                return _rec.next();
            } else if (_list == null || n < 0 || n >= _list.length) {
                return false;
            } else {
                return _indices[n] < _list[n].size();
            }
        }
        
        /**
         * Moves record n to its next row. Example: with 3 rows and index 2, the index becomes 3
         * and the result is false.
         */
        boolean next(int n) throws StreamException {
            if (_ungetBuf[n] != null) {
                return true;
            } else if (_rec != null) {
                return _rec.next();
            } else if (n < 0 || n >= _list.length) {
                return false;
            } else {
                _indices[n]++;
                return _indices[n] < _list[n].size();
            }
        }
        
        /**
         * Reads a field from the current row of record n: the text of the first child element
         * whose local name equals name, or null if no such child or no current row exists.
         */
        Value getValue(int n, String name) throws StreamException {
            if (_rec != null) {
                return _rec.getValue(name);
            } else if (_list == null || n < 0 || n >= _list.length) {
                return null;
            } else {
                if (_indices[n] >= _list[n].size())
                    return null;
                Element nodeRec = (Element)_list[n].get(_indices[n]);
                // search field node in record node
                for(Node child = nodeRec.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    if (name.equals(child.getLocalName())) {
                        return new Value(PDFMapping.getNodeText(child));
                    }
                }
                return null;
            }
        }
        
        /**
         * Whether record n still has a current row to write; unlike hasNext it does not move the
         * cursor.
         */
        private boolean hasRow(int n) {
            if (_rec != null)
                return !_recEnded;
            return _indices[n] < _list[n].size();
        }
        
        /**
         * Fills every record area of page from the current rows. It returns the name of the first
         * record whose rows did not all fit, or null when everything fit or there is no input.
         */
        String writeRecord(PDFMapping mapping, PDFPageMapping page,
                PDFPageMapping copiedPage) throws StreamException {
            if (_rec == null && _list == null)
                return null;

            String overflowed = null;
            for(int i = 0; i < mapping.getRecordCount(); i++) {
                String recordName = mapping.getRecordName(i);
                PDFRecordMapping rm = page.getRecordMapping(recordName);
                // Records that copiedPage also maps were already filled by copyRecValues, so
                // clearing and rewriting them would lose the copied rows.
                if (rm == null || (copiedPage != null && copiedPage.getRecordMapping(recordName) != null))
                    continue;
                
                // Cleared before writing so rows from an earlier write of this mapping are not
                // kept.
                rm.clearRowValues();
                if (_ungetBuf[i] == null && !hasRow(i))
                    continue;
                
                int row = 0;
                do {
                    // A row left over from the previous page is written first, before any new row
                    // is read.
                    Value[] values = (Value[])_ungetBuf[i];
                    if (values != null) {
                        _ungetBuf[i] = null;
                    } else {
                        // Values are read in the order of the record mapping's fields; a missing
                        // field yields a null entry.
                        values = new Value[rm.getFieldCount()];
                        for(int j = 0; j < rm.getFieldCount(); j++) {
                            values[j] = getValue(i, rm.getFieldMapping(j).getName());
                        }
                    }

                    // setRowValues gives the next free row index, or a negative number when this
                    // row does not fit starting at row.
                    int nextRow = rm.setRowValues(row, values);
                    if (nextRow < 0) {
                        // If even the first row does not fit, no later page would fit it either,
                        // so it is forced in instead of being carried over.
                        if (row == 0) {
                            // a single row does not fit: force it in and warn
                            rm.setRowValues(row, values, true);
                            _executeContext.warn(getMessage(M_FIELD_OVERFLOW, toCSV(values)));
                            // Setting row to the row count means the next row cannot fit on this
                            // page and will be carried over.
                            nextRow = rm.getRowCount();
                        } else {
                            // Kept as pending so the next page written with this record starts
                            // with this same row.
                            _ungetBuf[i] = values;
                            if (overflowed == null) {
                                overflowed = recordName;
                            }
                            break;
                        }
                    }
                    row = nextRow;
                } while (next(i));
                // In single-record mode the loop ends only when the Record is exhausted or a row
                // is pending; with nothing pending, no rows are left.
                if (_rec != null && _ungetBuf[i] == null)
                    _recEnded = true;
            }
            return overflowed;
        }
    }
    
    /**
     * Quotes each value and separates them with a comma and space; a null value becomes empty
     * quotes. Example: {"A", null} gives "A", "".
     */
    private static String toCSV(Value[] values) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < values.length; i++) {
            sb.append('\"');
            if (values[i] != null)
                sb.append(values[i].strValue());
            sb.append('\"');
            if (i + 1 < values.length)
                sb.append(", ");
        }
        return sb.toString();
    }
    
    /**
     * Produces the PCF document; bOutPCF marks that the document itself will be the output.
     */
    private Document createPCF(boolean bOutPCF) throws StreamException, FlowException{
        PDFMapping mapping = _mappingProperty.getMapping();
        
        for(int i = 0; i < mapping.getPageCount(); i++) {
            PDFPageMapping page = mapping.getPage(i);
            for(int j = 0; j < page.getCellCount(); j++) {
                PDFCellMapping cm = page.getCellMapping(j);
                // The cell value is passed on even when the property gives null.
                Value v = _cellProperty.getValue(cm.getName());
                cm.setValue(v);
            }
            for(int j = 0; j < page.getImageCount(); j++) {
                PDFImageMapping im = page.getImageMapping(j);
                Value v = _imageProperty.getValue(im.getName());
                // keep the mapped image when no value is given
                if(v != null){
                	im.setValue(v);
                }
            }
        }
        
        // set security
        boolean isSetUserPassword = false;
        String userPassword = _securityProperties.getUserPassword();
        if (userPassword != null && userPassword.length() > 0) {
            isSetUserPassword = true;
        }
        
        boolean isSetOwnerPassword = false;
        String ownerPassword = _securityProperties.getOwnerPassword();
        if (ownerPassword != null && ownerPassword.length() > 0) {
            isSetOwnerPassword = true;
        }
            
        String securityStrength = _securityProperties.getSecurityStrength();
        // Any strength other than "2" needs an owner password, and a user password, if set, must
        // differ from it. Example: user "x" with owner "x" fails with
        // M_PASSWORD_MUST_BE_DIFFERENCE.
        if (!securityStrength.equals("2")) {
            if (!isSetOwnerPassword) {
        		throw new ComponentExceptionByMessageCode(this, M_PASSWORD_MUST_BE_SET); 
            } else if (isSetUserPassword && isSetOwnerPassword){
              if(userPassword.equals(ownerPassword)){
              	  throw new ComponentExceptionByMessageCode(this, M_PASSWORD_MUST_BE_DIFFERENCE);  
              }
            }
        }            
            
            
        mapping.setSecuritySetting(_securityProperties);
        
        Document docPCF = mapping.createBlankDocument();
        Element elemRoot = docPCF.getDocumentElement();
        
        // Without records no paging is needed, and the main page is emitted as is.
        if (mapping.getRecordCount() <= 0) {
            // if no record mapping, only one page mapping exists.
            PDFPageMapping page = mapping.getPage();
            Element elemPage = page.createPageElement(docPCF);
            elemRoot.appendChild(elemPage);
        } else {
            PDFRecord rec = new PDFRecord(mapping);
            PDFPageMapping page = mapping.getPage();
            String overflowed = null;
            // An empty string means there is no record area rather than a named overflow, and
            // selects M_NO_RECORD_AREA in the errors below.
            if (page.getRecordCount() == 0) {
                // the single page has no record area
                overflowed = "";
            } else if (rec.first()) {
                overflowed = rec.writeRecord(mapping, page, null);                
            }
                        
            if (overflowed != null) {
                // process top-page
                PDFPageMapping topPage = mapping.getTopPage();
                if (topPage == null) { // case of no top-page
                    throw new ComponentExceptionByMessageCode(this, 
                            (overflowed.length() == 0 ? M_NO_RECORD_AREA : M_RECORD_OVERFLOW), 
                            overflowed);
                }
                // The attempt on the main page consumed rows, so every record restarts from its
                // first row for the top page.
                rec.first();
                // A top page without record areas leaves overflowed as it is, so the body pages
                // receive all rows.
                if (topPage.getRecordCount() > 0)
                    overflowed = rec.writeRecord(mapping, topPage, null);
                
                Element elemPage = topPage.createPageElement(docPCF);
                elemRoot.appendChild(elemPage);
                
                // process body pages
                PDFPageMapping bodPage = null;
                PDFPageMapping bottomPage = mapping.getBottomPage();
                // Each pass writes one body page and carries any row that did not fit on to the
                // next pass.
                while (overflowed != null) {
                    bodPage = mapping.getBodyPage();
                    // A body page that takes no records could never consume the pending rows, so
                    // paging would not end.
                    if (bodPage == null || bodPage.getRecordCount() == 0) {
                        // there is no more record area. must be overflowed;
                        throw new ComponentExceptionByMessageCode(this, 
                                (overflowed.length() == 0 ? M_NO_RECORD_AREA: M_RECORD_OVERFLOW), 
                                overflowed);
                    }
                    overflowed = rec.writeRecord(mapping, bodPage, null);

                    // When the last body page's rows all fit on the bottom page, that body page is
                    // dropped and its rows appear on the bottom page. Otherwise any partial copy
                    // is cleared and the body page is emitted.
                    if (overflowed != null || !copyRecValues(bottomPage, bodPage)) {
                        if (bottomPage != null) {
                            for(int k = 0; k < bottomPage.getRecordCount(); k++)
                                bottomPage.getRecordMapping(k).clearRowValues();
                        }
                        elemPage = bodPage.createPageElement(docPCF);
                        elemRoot.appendChild(elemPage);
                    } else {
                        break; // remaining rows were moved to the bottom page
                    }
                }
                
                // process bottom page
                if (bottomPage != null) {
                    // Records copied from bodPage are skipped; the remaining records get whatever
                    // rows are still left.
                    rec.writeRecord(mapping, bottomPage, bodPage);
                    elemPage = bottomPage.createPageElement(docPCF);
                    elemRoot.appendChild(elemPage);
                }
                
                // check overflow
                for(int i = 0; i < mapping.getRecordCount(); i++) {
                    if (rec.hasNext(i)) {
                        String recName = mapping.getRecordName(i);
                        throw new ComponentExceptionByMessageCode(this, M_RECORD_OVERFLOW, recName);
                    }
                }
            } else {
                // Everything fit on the main page.
                Element elemPage = page.createPageElement(docPCF);
                elemRoot.appendChild(elemPage);
            }
        }
        
        // These adjustments are applied only when the XML is emitted directly.
        if (bOutPCF) {
            PDFMapping.resetTime(docPCF);
            PDFMapping.renumberPage(docPCF);
        }
        
        return docPCF;
    }
    
    /**
     * Tries to move every row of srcPage's record areas into the same-named areas of dstPage. It
     * returns false if there is no dstPage, a copy does not fit, or a source area with rows has no
     * counterpart.
     */
    private boolean copyRecValues(PDFPageMapping dstPage, PDFPageMapping srcPage) {
        if (dstPage == null)
            return false;
        for(int i = 0; i < srcPage.getRecordCount(); i++) {
            PDFRecordMapping rmSrc = srcPage.getRecordMapping(i);
            int j = 0;
            for(; j < dstPage.getRecordCount(); j++) {
                PDFRecordMapping rmDst = dstPage.getRecordMapping(j);
                if (!rmSrc.getName().equals(rmDst.getName()))
                    continue;
                if (!rmSrc.copyRowValues(rmDst))
                    return false;
                break;
            }
            // The loop ran to the end without a name match, so these source rows have nowhere to
            // go.
            if (j >= dstPage.getRecordCount() && rmSrc.hasRowValue())
                return false;
        }
        return true;
    }
    
    protected ComponentCompiler getCompiler() {
        return new PDFMappingCompiler(this, false);
    }
    
    /**
     * The context is stored first because createPCF's row writing reports warnings through it.
     */
    public boolean execute(ExecuteContext ec) throws FlowException {
        _executeContext = ec;
        
        boolean bOutPCF = _outputType.strValue().equals(S_OUTPUT_TYPE_XML);
        Document docPCF = createPCF(bOutPCF);
        
        byte[] outputBytes = null;
        try {
            if (bOutPCF) {
                // Serializes the PCF document as UTF-8 XML.
                outputBytes = XmlUtility.writeXmlToBytes(docPCF.getDocumentElement(), "utf-8", false, true, 80);
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Renders the PDF into memory, with renderer messages logged through the execution
                // context.
                PDFRenderer.render(docPCF, os, new PDFRendererLogger(ec));
                outputBytes = os.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new FlowException(e);
        }
        
        // The output stream is built from the connector's own factory and replaces the connector's
        // stream.
        StreamFactory factory = getOutputConnector().getStreamFactory();
        StreamDataObject outputStream = factory.create(outputBytes);
        getOutputConnector().setStream(outputStream);
            
        return true;
    }
    
}
