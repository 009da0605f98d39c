/*
 * Extends the flow request with what a mapper or function-library simulation or debug run needs:
 * the XML definition as raw bytes, input and output CellItem descriptions, a target and a parent
 * file name, a request type, and record and byte limits for reading data. It only holds values.
 * The two derived results are getXML, which parses the stored bytes, and isFunctionLibRequest,
 * which tests the request type.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.Document;

public class MappingRequest extends FlowRequest{
    
    /**
     * Raw XML bytes. getXML parses them into a new Document on every call, so a caller that needs
     * the document more than once should keep the result.
     */
    private byte[] _XMLBinary             = null;  // XML data
    private CellItem inputCellItem        = null;
    
    private CellItem outputCellItem       = null;
    private String targetName             = null;
    private String parentFileName         = null;
    
    /**
     * Defaults to SIMULATE_MAPPER; the setter accepts any int, not only the four constants below.
     */
    private int requestType = SIMULATE_MAPPER; //an extensible type
    
    static public final int SIMULATE_MAPPER = 1;
    static public final int SIMULATE_FUNCTIONLIB = 2;
    static public final int DEBUG_MAPPER = 3;
    static public final int DEBUG_MAPPER_STREAM = 4;
    
    private boolean readLastRecord    = false;  
    
    
    /**
     * The offset, record limit and byte limit all start at -1 and are stored unchanged by their
     * setters, with no range check.
     */
    private int offsetRecordNumber    = -1;   
    private int limitRecordNumber     = -1; 
    private int byteValueLimit        = -1;  // 字节大小的限制
    
    public MappingRequest()
    {
    }
    
    public void setTargetName(String nm)
    {
        targetName = nm;
    }
    
    
    
    public String getTargetName()
    {
        return targetName;
    }
    
    public void setParentFileName(String f)
    {
        parentFileName = f;
    }
    
    public String getParentFileName()
    {
        return parentFileName;
    }
    
    
    public byte[] getXMLBytes() {
        return _XMLBinary;
    }
    public void setXMLBytes(byte[] xml) {
        _XMLBinary = xml;
    }
    public Document getXML() throws IOException, ProcessorException{
        // Parsed afresh on each call from getXMLBytes; parse failures surface as IOException or
        // ProcessorException.
        return DOMUtil.newInstance().parse(new ByteArrayInputStream(getXMLBytes()));
    }
    
    /**
     * 设置输入文件信息
     * @param ci
     */
    public void setInputCellItem(CellItem ci)
    {
        inputCellItem = ci;
    }
    
    
    /**
     * 获取输入文件信息
     */
    public CellItem getInputCellItem()
    {
        return inputCellItem;
    }
    
    /**
     * 设置输出文件信息
     * @param co
     */
    public void setOutputCellItem(CellItem co)
    {
        outputCellItem = co;
    }
    
    /**
     * 获取输出文件信息
     */
    public CellItem getOutputCellItem()
    {
        return outputCellItem;
    }
    
    public boolean isFunctionLibRequest() {
        // True only for SIMULATE_FUNCTIONLIB; SIMULATE_MAPPER and both debug types give false.
        return (requestType == SIMULATE_FUNCTIONLIB);
    }
    
    public void setMappingRequestType(int type)
    {
        requestType = type;
    }
    
    public int getMappingRequestType()
    {
        return requestType;
    }
    
    public void setOffsetRecordNumber(int o)
    {
        offsetRecordNumber = o;
    }
    public int getOffsetRecordNumber()
    {
        return offsetRecordNumber;
    }   
    
    public void setLimitRecordNumber(int l)
    {
        limitRecordNumber = l;
    }
    
    
    public int getLimitRecordNumber()
    {
        return limitRecordNumber;
    }
    
    public void setLimitByteSize(int s)
    {
        byteValueLimit = s;
    }
    
    
    public int getLimitByteSize()
    {
        return byteValueLimit;
    }
    
    public void setReadLastRecord(boolean b)
    {
        readLastRecord = b;
    }
    
    public boolean isReadLastRecord()
    {
        return readLastRecord;
    }
    
    
    
    
    
    static final long serialVersionUID = 4493741363757495041L;
}
