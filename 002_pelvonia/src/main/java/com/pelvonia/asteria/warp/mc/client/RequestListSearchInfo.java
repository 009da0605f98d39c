/*
 * Paging result of a request-list query, adding the error flag and date that RequestList parsed
 * from the Info block; the stored id is read back as the pipeline id.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.util.Date;

public class RequestListSearchInfo<E extends RequestInfo> extends SearchInfo<E> {

  private boolean isError = false;
  private Date date;

  public RequestListSearchInfo() {
    super(null, null, -1);
  }

  public String getPipelineId() {
    return getId();
  }

  public boolean isError() {
    return this.isError;
  }

  public Date getDate() {
    return this.date;
  }

  public String getDateString() {
    if (getDate() == null) return "";
    return RequestList.fmt.format(getDate());
  }

  protected void setError(boolean isError) {
    this.isError = isError;
  }

  protected void setDate(Date date) {
    this.date = date;
  }
}
