/*
 * Describes one pipeline: the inherited id and name, a status that holds the run mode, a
 * description, creation and update dates, and a map from request parameter names to default
 * values. The setters are protected and are filled in by the list parser in this package. The
 * getters and appendString expose the values.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.util.Date;
import java.util.Map;

public class PipelineInfo extends Info
{
  public static final int RUNMODE_RUNNING = 1;
  public static final int RUNMODE_STOP = 2; 
  
  private String description = null;
  private Date createDate = null;
  private Date updateDate = null;
  private Map<String, String> requestParams = null;
  
  public PipelineInfo(){ }
  
  /**
   * @param status Runmode
   */
  public PipelineInfo(String id, String name, int status)
  {
    super(id, name, status);
  }
  
  protected void setDescription(String description)
  {
    this.description = description;
  }
  
  protected void setCreateDate(Date createDate)
  {
    this.createDate = createDate;
  }
  
  protected void setUpdateDate(Date updateDate)
  {
    this.updateDate = updateDate;
  }
  
  protected void setRequestParameter(Map<String, String> requestParameter)
  {
    this.requestParams = requestParameter;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public Date getCreateDate()
  {
    return this.createDate;
  }
  
  public Date getUpdateDate()
  {
    return this.updateDate;
  }
  
  @Override
  public String getStatusString(int status)
  {
    // Only RUNMODE_RUNNING gives "Running"; RUNMODE_STOP and any other value give "Stop".
    return (status == RUNMODE_RUNNING ? "Running" : "Stop");
  }

  public Map<String, String> getRequestParameter()
  {
    return this.requestParams;
  }
  
  public String getRequestParameterString()
  {
    StringBuilder builder = new StringBuilder();
    
    appendRequestParameterString(builder);
    
    return builder.toString();
  }
  
  /**
   * Always writes the header line, even when there are no parameters. After that it writes one
   * "name Default:value" line per entry, in the map's iteration order.
   */
  private void appendRequestParameterString(StringBuilder buffer)
  {
    buffer.append("RequestParameter:\n");
    
    if (this.requestParams == null || this.requestParams.size() == 0)
      return;

    for(Map.Entry<String, String> entry : this.requestParams.entrySet())
    {
      buffer.append(entry.getKey()).append(" Default:").append(entry.getValue()).append('\n');
    }
  }
  
  @Override
  protected void appendString(StringBuilder property)
  {
    // Writes the inherited fields first, then the description and the dates. A null field appears
    // as the text null.
    super.appendString(property);

    property.append("Description:").append(this.description).append('\n');
    property.append("CreateDate:").append(this.createDate).append('\n');
    property.append("UpdateDate:").append(this.updateDate).append('\n');

    // The parameter block and its header are added only when at least one parameter exists, so
    // pipelines without arguments print no empty header.
    if(this.requestParams != null && this.requestParams.size() != 0)
      property.append(getRequestParameterString());
  }
}
