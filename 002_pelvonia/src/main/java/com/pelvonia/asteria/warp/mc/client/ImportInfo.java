/*
 * Holds one import outcome: the id, name and status inherited from Info, plus message lines added
 * one at a time. getInfo and getMessage turn that state into text, and each entry line ends with a
 * newline.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.util.ArrayList;
import java.util.List;

public class ImportInfo extends Info
{
  public static final int STATUS_OK = 1; 
  public static final int STATUS_FAILED = 0;
  
  private List<String> entries = new ArrayList<String>();

  public ImportInfo(){ }
  
  public ImportInfo(String id, String name, int status)
  {
    super(id, name, status);
  }

  public String getInfo()
  {
    return String.format("%-10s%s", getId(), getStatusString());
  }
  
  public String getMessage()
  {
    StringBuilder builder = new StringBuilder();
    
    for(String entry : entries)
      builder.append(entry).append("\n");
    
    return builder.toString();
  }
  
  @Override
  public String getStatusString(int status)
  {
    // Any status other than STATUS_FAILED, even one outside both constants, is shown as OK.
    return (status == STATUS_FAILED ? "FAILED" : "OK");
  }
  
  public int countEntries()
  {
    return this.entries.size();
  }
  
  public String getEntry(int index)
  {
    return this.entries.get(index);
  }
  
  public int intStatus(String status)
  {
    // The match ignores case. Every other value, including null, maps to STATUS_OK, so "FAILED"
    // gives 0 and "error" gives 1.
    return ("failed".equalsIgnoreCase(status) ? STATUS_FAILED : STATUS_OK);
  }
  
  public void addEntry(String entry)
  {
    this.entries.add(entry);
  }
}
