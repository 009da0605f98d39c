/*
 * Command that fetches the detail of one request by id, optionally with its request log and
 * application log, and builds a RequestDetailInfo from the reply. getInfo picks the XML or the
 * JSON reader from the response format type. Both readers fill the same fields and turn the
 * RequestLog and AppLog sections into lists of RequestLogInfo and RequestAppLogInfo. The
 * excludeSensorFile flag lets a caller leave the SensorFile value out of the result.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONArray;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestDetail extends Command
{
  public static final String PATH = "/requestdetail";
  
  /**
   * These are the query inputs. The two flags add the request log and the application log to the
   * reply, and both are sent only when set to true.
   */
  private String requestId = null;
  private boolean requestLog = false;
  private boolean appLog = false;
  
  public RequestDetail()
  {
    this(10);
  }
  
  public RequestDetail(int timeout)
  {
    super(1, PATH, timeout);
    // The pattern is set in the constructor, so it is already in place when getInfo later passes
    // BeginTime and EndTime through parseDate.
    applyPattern("yyyy-MM-dd HH:mm:ss");
  }
  
  public void setRequestId(String id)
  {
    this.requestId=id;
  }
  
  public String getRequestId()
  {
    return this.requestId;
  }
  
  public void setRequestLog(boolean flag)
  {
    this.requestLog = flag;
  }
  
  public boolean isRequestLog()
  {
    return this.requestLog;
  }
  
  public void setApplicationLog(boolean flag)
  {
    this.appLog = flag;
  }
  
  public boolean isApplicationLog()
  {
    return this.appLog;
  }
  
  @Override
  public String getQueryString()
  {
    // Without a request id no query is built and null is returned, even when log flags are set.
    if(this.requestId == null)
      return null;
    
    StringBuilder builder = new StringBuilder();
    
    // The id is appended without encodeString. For example, id "r7" with both flags gives
    // "requestid=r7&requestlog=true&applog=true".
    builder.append("requestid=").append(this.requestId);
    
    if(this.requestLog)
      builder.append("&requestlog=true");
    
    if(this.appLog)
      builder.append("&applog=true");
    
    return builder.toString();
  }
  
  public RequestDetailInfo getInfo(boolean excludeSensorFile)
  {
    // Format 10 means XML and 20 means JSON. Any other type returns null instead of an empty info,
    // so callers must check for null.
    int format = getResponseFormatType();
    
    if(format == 10)
      return xmlToInfo(excludeSensorFile);
    else if(format == 20)
      return jsonToInfo(excludeSensorFile);
    
    return null;
  }
  
  protected RequestDetailInfo xmlToInfo(boolean excludeSensorFile)
  {
    Element root = getResponseElement();

    RequestDetailInfo info = new RequestDetailInfo();
    
    Node node;
    
    // The fields are direct children of the root element, matched by element name.
    NodeList nodes = root.getChildNodes();
    int count = nodes.getLength();
    
    for(int i=0;i<count;i++)
    {
      node = nodes.item(i);
      
      // An exception while reading one field is swallowed so that later fields still load. The
      // failing field keeps its default value.
      try{
        // PipelineId is matched without regard to case and every other name exactly. When
        // excludeSensorFile is true, a SensorFile element fails its test, matches none of the
        // later names, and is ignored.
        if(isElement(node, "RequestId"))
          info.setId(getText(node));
        else if(isElementIgnoreCase(node, "PipelineId"))
          info.setPipelineId(getText(node));
        else if(isElement(node, "Name"))
          info.setName(getText(node));
        else if(isElement(node, "Status"))
          info.setStatus(info.intStatus(getText(node)));
        else if(isElement(node, "Stage"))
          info.setStage(getText(node));
        else if(isElement(node, "BeginTime"))
          info.setDate(parseDate(getText(node)));
        else if(isElement(node, "EndTime"))
          info.setEndDate(parseDate(getText(node)));
        else if(isElement(node, "SensorTime"))
          info.setSensorTime(info.parseStageTime(getText(node)));
        else if(isElement(node, "FilterTime"))
          info.setFilterTime(info.parseStageTime(getText(node)));
        else if(isElement(node, "JointTime"))
          info.setJointTime(info.parseStageTime(getText(node)));
        else if(isElement(node, "SensorFile") && !excludeSensorFile)
          info.setSensorFile(getText(node));
        else if(isElement(node, "FileSize"))
          info.setFileSize(getText(node));
        else if(isElement(node, "RequestLog"))
          info.setRequestLogs(parseRequestLog(node));
        else if(isElement(node, "AppLog"))
          info.setAppLogs(parseApplicationLog(node));
      }
      catch(Exception e)
      {
        
      }
    }
    
    return info;
  }
  

  protected RequestDetailInfo jsonToInfo(boolean excludeSensorFile)
  {
    // An info object is returned even when RequestDetail is missing. In that case every field
    // keeps its default.
    RequestDetailInfo info = new RequestDetailInfo();
    
    JSONObject body = getResponseJSON();
    
    JSONObject object = (JSONObject)body.opt("RequestDetail");
    
    if(object != null)
    {
      info.setId((String)object.opt("RequestId"));
      info.setName((String)object.opt("Name"));
      info.setPipelineId((String)object.opt("PipelineId"));
      // Status and the three stage times go through the info's own converters, intStatus and
      // parseStageTime, rather than through this command.
      info.setStatus(info.intStatus((String)object.opt("Status")));
      info.setStage((String)object.opt("Stage"));
      info.setDate(parseDate((String)object.opt("BeginTime")));
      info.setEndDate(parseDate((String)object.opt("EndTime")));
      info.setSensorTime(info.parseStageTime((String)object.opt("SensorTime")));
      info.setFilterTime(info.parseStageTime((String)object.opt("FilterTime")));
      info.setJointTime(info.parseStageTime((String)object.opt("JointTime")));

      if(!excludeSensorFile)
          info.setSensorFile((String)object.opt("SensorFile"));
  
      info.setFileSize((String)object.opt("FileSize"));
      
      Object requestLogObject = object.opt("RequestLog");
      
      // Each log section is read only when it is an object. Otherwise the matching log list is
      // never set on the info.
      if(requestLogObject instanceof JSONObject)
        info.setRequestLogs(parseRequestLog((JSONObject)requestLogObject));
      
      Object applicationLogObject = object.opt("AppLog");
      
      if(applicationLogObject instanceof JSONObject)
        info.setAppLogs(parseApplicationLog((JSONObject)applicationLogObject));
    }
    
    return info; 
  }
  
  /**
   * Collects one RequestLogInfo per Log child, in document order. Unknown children of a Log are
   * ignored, and a Log with no known child still adds an empty entry. This loop has no try of its
   * own, so an exception here reaches the catch in xmlToInfo and leaves the request logs unset.
   */
  private List<RequestLogInfo> parseRequestLog(Node requestLogNode)
  {
    List<RequestLogInfo> requestLogs = new ArrayList<RequestLogInfo>();
    
    Node node;
    NodeList nodes;
    NodeList children;
    Node childNode;
    int count;
    int nodeCount;
    
    RequestLogInfo logEntry;
    
    nodes = requestLogNode.getChildNodes();
    count = nodes.getLength();
    
    for(int j=0;j<count;j++)
    {
      node = nodes.item(j);
      
      if(isElement(node, "Log"))
      {
        children = node.getChildNodes();
        logEntry = new RequestLogInfo();
        nodeCount = children.getLength();
        
        for(int k=0;k<nodeCount;k++)
        {
          childNode = children.item(k);
          
          // Message is stored as the error message, and the Status text is converted by
          // RequestInfo.parseStatus.
          if(isElement(childNode, "Date"))
            logEntry.setDateString(getText(childNode));
          else if(isElement(childNode, "Stage"))
            logEntry.setStage(getText(childNode));
          else if(isElement(childNode, "Event"))
            logEntry.setEvent(getText(childNode));
          else if(isElement(childNode, "Status"))
            logEntry.setStatus(RequestInfo.parseStatus(getText(childNode)));
          else if(isElement(childNode, "ActionOrder"))
            logEntry.setActionOrder(getText(childNode));
          else if(isElement(childNode, "Message"))
            logEntry.setErrorMessage(getText(childNode));
        }
        
        requestLogs.add(logEntry);
      }
    }
    
    return requestLogs;
  }
  
  /**
   * The same walk for AppLog: Index, Date, Type and Message fill the id, the date text, the level
   * and the message of a RequestAppLogInfo. An unknown Type becomes -1 through toStatus, and a Log
   * without a Message keeps the empty string.
   */
  private List<RequestAppLogInfo> parseApplicationLog(Node applicationLogNode)
  {
    List<RequestAppLogInfo> appLogs = new ArrayList<RequestAppLogInfo>();
    
    Node node;
    NodeList nodes;
    NodeList children;
    Node childNode;
    int count;
    int nodeCount;
    
    RequestAppLogInfo logEntry;

    nodes = applicationLogNode.getChildNodes();
    count = nodes.getLength();
    
    for(int j=0;j<count;j++)
    {
      node = nodes.item(j);
      
      if(isElement(node, "Log"))
      {
        children = node.getChildNodes();
        logEntry = new RequestAppLogInfo();
        nodeCount = children.getLength();
        
        for(int k=0;k<nodeCount;k++)
        {
          childNode = children.item(k);
          
          if(isElement(childNode, "Index"))
            logEntry.setId(getText(childNode));
          else if(isElement(childNode, "Date"))
            logEntry.setDate(getText(childNode));
          else if(isElement(childNode, "Type"))
            logEntry.setType(RequestAppLogInfo.toStatus(getText(childNode)));
          else if(isElement(childNode, "Message"))
            logEntry.setMessage(getText(childNode));
        }
        
        appLogs.add(logEntry);
      }
    }
   
    return appLogs;
  }
  
  private List<RequestLogInfo> parseRequestLog(JSONObject requestLogObject)
  {
    List<RequestLogInfo> requestLogs = new ArrayList<RequestLogInfo>();
    
    // Log can be a single object or an array. Both give one entry per object, and any other value
    // yields an empty list.
    Object object = requestLogObject.opt("Log");
    
    if(object instanceof JSONObject)
      requestLogs.add(jsonToRequestLogInfo((JSONObject)object));
    else if(object instanceof JSONArray)
    {
      JSONArray array = (JSONArray)object;
      
      for(int i=0;i<array.length();i++)
        requestLogs.add(jsonToRequestLogInfo((JSONObject)array.opt(i)));
    }
    
    return requestLogs;
  }
  
  /**
   * Copies the six log fields in one pass. As in the XML path, Message becomes the error message
   * and Status goes through RequestInfo.parseStatus.
   */
  private RequestLogInfo jsonToRequestLogInfo(JSONObject requestLogObject)
  {
    RequestLogInfo logEntry = new RequestLogInfo();
    logEntry.setDateString((String)requestLogObject.opt("Date"));
    logEntry.setStage((String)requestLogObject.opt("Stage"));
    logEntry.setEvent((String)requestLogObject.opt("Event"));
    logEntry.setStatus(RequestInfo.parseStatus((String)requestLogObject.opt("Status")));
    logEntry.setActionOrder((String)requestLogObject.opt("ActionOrder"));
    logEntry.setErrorMessage((String)requestLogObject.opt("Message"));
    
    return logEntry;
  }
  
  private List<RequestAppLogInfo> parseApplicationLog(JSONObject applicationLogObject)
  {
    List<RequestAppLogInfo> appLogs = new ArrayList<RequestAppLogInfo>();
    
    // Mirrors parseRequestLog for application log entries: one object or an array, and an empty
    // list for any other value.
    Object object = applicationLogObject.opt("Log");
    
    if(object instanceof JSONObject)
      appLogs.add(jsonToAppLogInfo((JSONObject)object));
    else if(object instanceof JSONArray)
    {
      JSONArray array = (JSONArray)object;
      
      for(int i=0;i<array.length();i++)
        appLogs.add(jsonToAppLogInfo((JSONObject)array.opt(i)));
    }
    
    return appLogs;
  }
  
  private RequestAppLogInfo jsonToAppLogInfo(JSONObject appLogObject)
  {
    RequestAppLogInfo logEntry = new RequestAppLogInfo();
    // Index goes into the inherited id slot, which getIndex later parses as an integer. A
    // non-numeric index therefore fails only when getIndex or appendString is called.
    logEntry.setId((String)appLogObject.opt("Index"));
    logEntry.setDate((String)appLogObject.opt("Date"));
    logEntry.setType(RequestAppLogInfo.toStatus((String)appLogObject.opt("Type")));
    logEntry.setMessage((String)appLogObject.opt("Message"));
    
    return logEntry;
  }
}
