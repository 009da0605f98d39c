package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.client.AbstractResponseResult;
import com.pelvonia.asteria.net.http.speaker.client.HttpHeader;
import com.pelvonia.asteria.net.http.speaker.client.ResponseResult;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * REST Command
 */
public abstract class Command
{

    private int method = -1;

    private int format = 10;

    private String pathString;

    private ResponseResult result = null;

    /**
     * Constant OK
     */
    public static final String OK = "OK";

    /**
     * Constant FAILED
     */
    public static final String FAILED = "FAILED";

    /**
     * Constant Id
     */
    public static final String E_ID = "Id";

    /**
     * Constant Name
     */
    public static final String E_NAME = "Name";

    /**
     * Constant Status
     */
    public static final String E_STATUS = "Status";

    /**
     * Constant Message
     */
    public static final String E_MESSAGE = "Message";

    /**
     * Constant Args
     */
    public static final String E_ARGS = "Args";

    /**
     * Constant PipeLine
     */
    public static final String E_PIPELINE = "PipeLine";

    /**
     * Constant Description
     */
    public static final String E_DESCRIPTION = "Description";

    /**
     * Constant Runmode
     */
    public static final String E_RUNMODE = "Runmode";

    /**
     * Constant Createdate
     */
    public static final String E_CREATEDATE = "Createdate";

    /**
     * Constant Updatedate
     */
    public static final String E_UPDATEDATE = "Updatedate";

    /**
     * Constant BeginTime
     */
    public static final String E_BEGINTIME = "BeginTime";

    /**
     * Constant EndTime
     */
    public static final String E_ENDTIME = "EndTime";

    /**
     * Constant SensorTime
     */
    public static final String E_SENSORTIME = "SensorTime";

    /**
     * Constant FilterTime
     */
    public static final String E_FILTERTIME = "FilterTime";

    /**
     * Constant JointTime
     */
    public static final String E_JOINTTIME = "JointTime";

    /**
     * Constant SensorFile
     */
    public static final String E_SENSORFILE = "SensorFile";

    /**
     * Constant FileSize
     */
    public static final String E_FILESIZE = "FileSize";

    /**
     * Constant RequestList
     */
    public static final String E_REQUEST_LIST = "RequestList";

    /**
     * Constant Request
     */
    public static final String E_REQUEST = "Request";

    /**
     * Constant PipelineId
     */
    public static final String E_PIPELINE_ID = "PipelineId";

    /**
     * Constant RequestId
     */
    public static final String E_REQUEST_ID = "RequestId";

    /**
     * Constant Stage
     */
    public static final String E_STAGE = "Stage";

    /**
     * Constant Info
     */
    public static final String E_INFO = "Info";

    /**
     * Constant Log
     */
    public static final String E_LOG = "Log";

    /**
     * Constant RequestLog
     */
    public static final String E_REQUEST_LOG = "RequestLog";

    /**
     * Constant AppLog
     */
    public static final String E_APPLICATION_LOG = "AppLog";

    /**
     * Constant Index
     */
    public static final String E_INDEX = "Index";

    /**
     * Constant Prev
     */
    public static final String E_PREV = "Prev";

    /**
     * Constant Next
     */
    public static final String E_NEXT = "Next";

    /**
     * Constant Count
     */
    public static final String E_COUNT = "Count";

    /**
     * Constant Error
     */
    public static final String E_ERROR = "Error";

    /**
     * Constant Date
     */
    public static final String E_DATE = "Date";

    /**
     * Constant ActionOrder
     */
    public static final String E_ACTION_ORDER = "ActionOrder";

    /**
     * Constant Event
     */
    public static final String E_EVENT = "Event";

    /**
     * Constant Result
     */
    public static final String E_RESULT = "Result";

    /**
     * Constant Header
     */
    public static final String E_HEADER = "Header";

    /**
     * Constant Record
     */
    public static final String E_RECORD = "Record";

    /**
     * Constant Item
     */
    public static final String E_ITEM = "Item";

    /**
     * Constant Entry
     */
    public static final String E_ENTRY = "Entry";

    /**
     * Constant Key
     */
    public static final String E_KEY = "Key";

    /**
     * Constant Type
     */
    public static final String E_TYPE = "Type";

    /**
     * Constant Value
     */
    public static final String E_VALUE = "Value";

    /**
     * Constant type
     */
    public static final String A_TYPE = "type";

    /**
     * Constant pkkey
     */
    public static final String A_PKKEY = "pkkey";

    /**
     * Constant isnull
     */
    public static final String A_ISNULL = "isnull";

    /**
     * Constant ExecuteResponse
     */
    public static final String E_EXEC_RESPONSE = "ExecuteResponse";

    /**
     * Constant Date Format
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd-HHmmssSSS";

    public static final String PARAM_PIPELINE_ID = E_PIPELINE_ID.toLowerCase();

    protected SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Create an REST Command object to send http(s) request to the server
     * 
     * @param method
     *            HTTP request method code
     * @param pt
     *            REST command path
     * @param format
     *            response format type (10: XML, 20: JSON)
     */
    public Command(int method, String pt, int format)
    {
        this.method = method;
        this.pathString = pt;
        this.format = format;
    }

    /**
     * Get method
     * 
     * @return integer representing HTTP method
     */
    public int method()
    {
        return method;
    }

    /**
     * Generate the path of command
     * 
     * @return command REST path without format portion (e.g. ".xml" or ".json")
     */
    public String path()
    {
        return this.pathString;
    }

    /**
     * Generate the path of command with format portion
     * 
     * @param format
     *            format portion appended to the path
     * @return the command path with format part
     */
    public String path(String format)
    {
        return path() + format;
    }

    /**
     * Get the path of command
     * 
     * @return the command path with format part
     */
    public String getCommandPath()
    {
        return path(AbstractResponseResult.getFormatString(format));
    }

    /**
     * Get the response result sent from the server
     * 
     * @return the response result, null if there is none
     */
    public ResponseResult getResponseResult()
    {
        return result;
    }

    /**
     * Set response result.
     * 
     * @param rr
     *            the response result of a HTTP request
     */
    protected void setResponseResult(ResponseResult rr)
    {
        result = rr;
    }

    /**
     * Get parameters for the query URL. <code>null</code> if there is no parameter.
     * 
     * @return query string of the command.
     */
    abstract public String getQueryString();

    /**
     * Get the format of the response result returned from the server
     * 
     * @return response format type, 0 if there is no response result
     */
    public int getResponseFormatType()
    {
        return (result != null) ? result.getFormatType() : 0;
    }

    /**
     * Get response element. It's available only when the format type of the response result is 10 or 30
     * 
     * @return the document element of the response XML.
     */
    public Element getResponseElement()
    {
        int t = getResponseFormatType();
        if ((t == 10) || (t == 30)) {
            Document doc = (Document) result.getResponse();
            if (doc != null) return doc.getDocumentElement();
        }
        return null;
    }

    /**
     * Get response JSON object. It's available only when the format type of the response result is 20 (JSON)
     * 
     * @return the JSON representation of the response JSON object.
     */
    public JSONObject getResponseJSON()
    {
        if (getResponseFormatType() == 20) {
            return (JSONObject) result.getResponse();
        }
        return null;
    }

    /**
     * Encode string (e.g. query parameters, pipeline Id) using utf-8 encoding
     * 
     * @param str
     *            string to be encoded
     * @return encoded string. Original string if encoding failed.
     */
    public String encodeString(String str)
    {
        try {
            return URLEncoder.encode(str, "utf-8");
        }
        catch (UnsupportedEncodingException uee) {
            return str;
        }
    }

    public Element findFirstElement(Element parent, String name)
    {
        Node node = parent.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                if (e.getLocalName().equals(name)) return e;
            }
            node = node.getNextSibling();
        }
        return null;
    }

    /**
     * Format the date to the string. The date format is "yyyy-MM-dd-HHmmssSSS"
     * 
     * @param d
     *            date to be formatted
     * @return formatted date in a string
     */
    public String formatDate(Date d)
    {
        return dateformat.format(d);
    }

    /**
     * Parse the string to create Date object instance.
     * 
     * @param s
     *            date string to convert to a Date object
     * @return date object, the current date if parsing failed
     */
    public Date parseDate(String s)
    {
        try {
            return dateformat.parse(s);
        }
        catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Set date formatting pattern for converting date to a string or a string to a date.
     * 
     * @param pattern
     *            date formatting pattern
     */
    public void applyPattern(String pattern)
    {
        dateformat.applyPattern(pattern);
    }

    public boolean isElement(Node n, String name)
    {
        return (n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals(name);
    }

    public boolean isElementIgnoreCase(Node n, String name)
    {
        return (n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equalsIgnoreCase(name);
    }

    public HttpHeader mergeHeader(HttpHeader head)
    {
        return head;
    }

    public String getText(Node n)
    {
        return getText(n, "");
    }

    public String getText(Node n, String defaultStr)
    {
        if (n == null) return defaultStr;
        Node sub = n.getFirstChild();
        if (sub instanceof CharacterData) return CharacterData.class.cast(sub).getData();
        return defaultStr;
    }
}
