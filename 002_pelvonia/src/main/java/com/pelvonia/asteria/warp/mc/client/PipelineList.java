/*
 * Command that lists pipelines, optionally narrowed to one id or a keyword, and turns the response
 * into PipelineInfo objects. getList chooses the XML or the JSON parser from the response format
 * type. Both parsers map the same element names (Id, Name, Runmode, Description, Createdate,
 * Updatedate and Args) onto the same fields. Args becomes a map from name to default value, or
 * null when it holds no usable item.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONArray;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * keyword
 * id
 */
public class PipelineList extends Command
{
  public static final String PATH = "/list"; 
  
  /**
   * These two are the query filters. When both are set, pipelineId wins over keyword.
   */
  private String keyword = null; 
  private String pipelineId = null; 
  
  public PipelineList()
  {
    this(10);
  }
  
  public PipelineList(int timeout)
  {
    super(1, PATH, timeout);
  }
  
  public void setKeyword(String keyword)
  {
    this.keyword = keyword; 
  }
  
  public String getKeyword()
  {
    return this.keyword;
  }
  
  public void setPipelineId(String id)
  {
    this.pipelineId=id;
  }
  
  public String getPipelineId()
  {
    return this.pipelineId;
  }
  
  @Override
  public String getQueryString()
  {
    // An id takes precedence and is sent without encodeString, while a keyword is encoded. With
    // neither set the query is null. For example, id "p1" with keyword "x" gives "id=p1".
    if(this.pipelineId != null)
      return "id=" + this.pipelineId;
    
    return (this.keyword == null ? null : "keyword=" + encodeString(this.keyword));
  }
  
  public List<PipelineInfo> getList()
  {
    int format = getResponseFormatType();
    
    // Format 10 is read as XML and 20 as JSON. Any other type yields an immutable empty list.
    if(format == 10)
      return xmlToList();
    else if(format == 20)
      return jsonToList();
    
    return Collections.emptyList();
  }
  
  protected List<PipelineInfo> xmlToList()
  {
    List<PipelineInfo> pipelines = new ArrayList<PipelineInfo>();
    
    Element root = getResponseElement();
 
    // Only direct children of the root are examined. Nested PipeLine elements further down are not
    // found.
    NodeList nodes = root.getChildNodes();   
    int count = nodes.getLength();
    Node node; 
    PipelineInfo info; 
   
    Node child;
    NodeList children;
    int childrenCount;
    for(int i=0;i<count;i++)
    {
      node = nodes.item(i);
    
      // Only element children named PipeLine become entries. Whitespace text and other elements
      // between them are skipped.
      if(node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("PipeLine"))
      {
        info = new PipelineInfo();
        
        children = node.getChildNodes();
        childrenCount = children.getLength();
        for(int j=0;j<childrenCount;j++)
        {
          child = children.item(j);
          
          // An exception on one child field is swallowed. That field keeps its default and the
          // rest of the entry still loads.
          try {
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
              // Names match exactly. A Runmode of exactly "run" means running, and any other text
              // means stopped.
              if(child.getLocalName().equals("Id"))
                info.setId(getText(child));
              else if(child.getLocalName().equals("Name"))
                info.setName(getText(child));
              else if(child.getLocalName().equals("Runmode"))
                info.setStatus("run".equals(getText(child)) ? PipelineInfo.RUNMODE_RUNNING : PipelineInfo.RUNMODE_STOP);
              else if(child.getLocalName().equals("Description"))
                info.setDescription(getText(child));
              else if(child.getLocalName().equals("Createdate"))
                info.setCreateDate(parseDate(getText(child)));
              else if(child.getLocalName().equals("Updatedate"))
                info.setUpdateDate(parseDate(getText(child)));
              else if(child.getLocalName().equals("Args"))
              {
                info.setRequestParameter(parseRequestParameter(child));
              }
            }
          }catch(Exception e){}
        }

        // The entry is added even when none of its fields parsed.
        pipelines.add(info);
      }
    }
    
    return pipelines;
  }
  
  /**
   * Reads the Name and Value of each Item child into a map. A later Item with the same name
   * replaces the earlier one. An Item whose name stays null is dropped, and a missing Value
   * becomes the empty string. The method returns null instead of an empty map when no item is
   * kept, so setRequestParameter stores null and appendString prints no parameter block.
   */
  protected Map<String, String> parseRequestParameter(Node argsNode)
  {
    Map<String, String> requestParams = new HashMap<String, String>();
    
    NodeList children = argsNode.getChildNodes();
    Node child;
    NodeList childChildren;
    Node childChild;
    String name, value;
    int childrenCount = children.getLength();;
    int childChildrenCount;
    for(int k=0;k<childrenCount;k++)
    {
      child = children.item(k);
      
      // text nodes have no local name
      if("Item".equals(child.getLocalName()))
      {
        name = null;
        value = "";
        
        childChildren = child.getChildNodes();
        childChildrenCount = childChildren.getLength();
        for(int l=0;l<childChildrenCount;l++)
        {
          childChild = childChildren.item(l);
          
          if("Name".equals(childChild.getLocalName()))
            name = getText(childChild, null);
          else if("Value".equals(childChild.getLocalName()))
            value = getText(childChild);
        }
        
        if(name != null)
          requestParams.put(name, value);
      }
    }
    
    if(requestParams.size() == 0)
      return null;
    
    return requestParams;
  }
  
  protected List<PipelineInfo> jsonToList()
  {
    List<PipelineInfo> pipelines = new ArrayList<PipelineInfo>();
    
    JSONObject body = getResponseJSON();
    
    // Expects the entries under PipelineList.PipeLine, which can be a single object or an array.
    // Either shape yields one PipelineInfo per object, and a missing PipelineList gives an empty
    // list.
    JSONObject result = (JSONObject)body.opt("PipelineList");
    
    if(result != null)
    {
      Object object = result.opt("PipeLine");
      
      if(object instanceof JSONObject)
        pipelines.add(jsonToInfo((JSONObject)object));
      else if(object instanceof JSONArray)
      {
        JSONArray array = (JSONArray)object;
        
        for(int i = 0;i<array.length();i++)
          pipelines.add(jsonToInfo((JSONObject)array.opt(i)));
      }
    }
    
    return pipelines;
  }
  
  protected PipelineInfo jsonToInfo(JSONObject result)
  {
    PipelineInfo info = new PipelineInfo();

    info.setId((String)result.opt("Id"));
    info.setName((String)result.opt("Name"));
    // As in the XML path, only the exact value "run" means running. Any other or absent value
    // gives RUNMODE_STOP.
    info.setStatus("run".equals(result.opt("Runmode")) ? PipelineInfo.RUNMODE_RUNNING : PipelineInfo.RUNMODE_STOP);
    info.setDescription((String)result.opt("Description"));
    info.setCreateDate(parseDate((String)result.opt("Createdate")));
    info.setUpdateDate(parseDate((String)result.opt("Updatedate")));
    
    Object args = result.opt("Args");
    
    // Args is used only when it is an object. Anything else leaves the parameters null.
    if(args instanceof JSONObject)
      info.setRequestParameter(parseRequestParameter((JSONObject)args));
    
    return info;
  }
  
  /**
   * JSON counterpart of the XML parameter parser, where Item can be one object or an array of
   * objects. Here an empty name is also rejected, so {"Name":"","Value":"x"} is skipped. A null
   * Value is stored as the empty string, and a result with no entries is returned as null.
   */
  protected Map<String, String> parseRequestParameter(JSONObject argsObject)
  {
    Map<String, String> requestParams = new HashMap<String, String>();
    
    Object object = argsObject.opt("Item");
    
    if(object instanceof JSONObject)
    {
      JSONObject jobject = (JSONObject)object;
      String name = (String)jobject.opt("Name");
      String value = (String)jobject.opt("Value");
      
      if(name != null && name.length() > 0)
        requestParams.put(name, (value == null ? "" : value));
    }
    else if(object instanceof JSONArray)
    {
      JSONArray array = (JSONArray)object;
      int count = array.length();
      String name;
      String value;
      JSONObject jobject;
      
      for(int i=0;i<count;i++)
      {
        jobject = (JSONObject)array.opt(i);
     
        name = (String)jobject.opt("Name");
        value = (String)jobject.opt("Value");
        
        if(name != null && name.length() > 0)
          requestParams.put(name, (value == null ? "" : value));
      }
    }
    
    if(requestParams.size() == 0)
      return null;
    
    return requestParams;
  }
}
