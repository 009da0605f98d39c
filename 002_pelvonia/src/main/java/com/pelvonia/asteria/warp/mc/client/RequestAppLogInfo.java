/*
 * Represents one application log line for a request. It reuses the inherited id, name and status
 * slots to hold the index, the date text and the log level. Static helpers convert between the
 * level codes FATAL to DEBUG and their names. appendString formats an entry as one fixed-width
 * line.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestAppLogInfo extends Info
{
  public static final int FATAL = 0;
  public static final int ERROR = 1;
  public static final int WARN = 2;
  public static final int INFO = 3;
  public static final int DEBUG = 4;
  
  private String message = "";
  
  public RequestAppLogInfo()
  {
    // The default index "0" keeps getIndex parseable. The level -1 matches no constant, so
    // toStatusString maps it to null.
    this("0", "", -1);
  }
  
  /**
   * Index, date and type are kept as id, name and status.
   */
  public RequestAppLogInfo(String index, String date, int type)
  {
    super(index, date, type);
  }

  protected void setDate(String date)
  {
    setName(date);
  }
  
  public String getDate()
  {
    return getName();
  }
  
  public Date getDateTime()
  {
    // The date slot holds only a time of day, so the parsed Date carries just that time. For
    // example, "12:30:05" parses, while "noon" throws ParseException and yields null.
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

    try{
      String date = getName();
      
      return (date == null ? null : dateFormat.parse(date));
    }
    catch(ParseException e)
    {
      return null;
    }
  }
  
  protected void setMessage(String message)
  {
    // A null message is stored as the empty string, so getMessage and appendString never see null.
    this.message = (message == null ? "" : message); 
  }
  
  protected void setType(int type)
  {
    setStatus(type);
  }
  
  public String getMessage()
  {
    return this.message;
  }
  
  public int getIndex()
  {
    // Throws NumberFormatException when the id is not a decimal integer, for example after an
    // Index value that was not numeric.
    return Integer.parseInt(getId()); 
  }
  
  public String getTypeString()
  {
    return getStatusString();
  }
  
  public int getType()
  {
    return getStatus();
  }
  
  @Override
  public String getStatusString(int status)
  {
     return toStatusString(status);
  }
  
  @Override
  protected void appendString(String parentUID, StringBuilder property)
  {
    property.append(String.format("%1$8s ", getIndex()));
    property.append(String.format("%1$-10s", getDate()));
    property.append(String.format("%1$-8s", getTypeString()));
    property.append(getMessage());
  }

  public static String toStatusString(int status)
  {
    // Each known code maps to its upper-case name. Any other code, including -1, gives null.
    if(FATAL == status)
      return "FATAL"; 
    else if(ERROR == status)
      return "ERROR"; 
    else if(WARN == status)
      return "WARN"; 
    else if(INFO == status)
      return "INFO";
    else if(DEBUG == status)
      return "DEBUG";
   
    return null;
  }
  
  public static int toStatus(String status)
  {
    // Names match without regard to case. Anything unrecognised, including null, gives -1.
    if("FATAL".equalsIgnoreCase(status))
      return FATAL; 
    else if("ERROR".equalsIgnoreCase(status))
      return ERROR; 
    else if("WARN".equalsIgnoreCase(status))
      return WARN; 
    else if("INFO".equalsIgnoreCase(status))
      return INFO;
    else if("DEBUG".equalsIgnoreCase(status))
      return DEBUG;
   
    return -1;
  }
}
