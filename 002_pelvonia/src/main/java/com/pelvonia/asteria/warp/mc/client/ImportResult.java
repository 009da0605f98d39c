/*
 * Pairs an overall success flag with the per-item ImportInfo list. Both are fixed at construction,
 * and getEntries returns the same list that was passed in.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.util.List;

public class ImportResult
{
  private boolean status = false;
  private List<ImportInfo> entries; 
  
  public ImportResult(boolean status, List<ImportInfo> entries)
  {
    this.status = status;
    this.entries = entries;
  }
  
  public boolean isSuccessful()
  {
    return this.status;
  }
  
  public List<ImportInfo> getEntries()
  {
    return this.entries;
  }
}
