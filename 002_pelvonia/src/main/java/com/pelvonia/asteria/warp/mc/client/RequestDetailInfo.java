/*
 * Holds the detail view of one request on top of what RequestInfo keeps: an end time, three stage
 * times, a sensor file with its size text, and two optional lists of log entries. The protected
 * setters fill it, and the public getters and string forms read it back. The end time is printed
 * with the full pipeline date pattern, while the three stage times keep only hour and minute.
 * appendString writes everything as labelled lines after the parent's lines, and adds the file and
 * log sections only when they were set.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RequestDetailInfo extends RequestInfo {
  private Date endDate = null;
  private Date sensorTime = null;
  private Date filterTime = null;
  private Date jointTime = null;
  private String sensorFile = null;
  /**
   * Stays "0byte" unless setFileSize is called, and is printed only when a sensor file is set.
   */
  private String size = "0byte";
  private String applicationLog = null;
  private List<RequestLogInfo> requestLogs = null;
  private List<RequestAppLogInfo> applogs = null;

  public RequestDetailInfo() {
    super();
  }

  public RequestDetailInfo(String id, String name, int status) {
    super(id, name, status);
  }

  public Date getEndDate() {
    return this.endDate;
  }

  public Date getSensorTime() {
    return this.sensorTime;
  }

  public Date getFilterTime() {
    return this.filterTime;
  }

  public Date getJointTime() {
    return this.jointTime;
  }

  public String getSensorFile() {
    return this.sensorFile;
  }

  public String getFileSize() {
    return this.size;
  }

  public String getEndDateString() {
    return (this.endDate == null) ? "" : formatPipelineDate(this.endDate);
  }

  public String getSensorTimeString() {
    return formatStageTime(this.sensorTime);
  }

  public String getFilterTimeString() {
    return formatStageTime(this.filterTime);
  }

  public String getJointTimeString() {
    return formatStageTime(this.jointTime);
  }

  /**
   * Parses "HH:mm" text, so "09:30" yields a Date that carries only hour and minute; unparsable or
   * null input falls back to the current time instead of throwing.
   */
  public Date parseStageTime(String time) {
    try {
      return new SimpleDateFormat("HH:mm").parse(time);
    } catch (Exception e) {
      return new Date();
    }
  }

  public String formatStageTime(Date date) {
    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
    return date == null ? "" : fmt.format(date);
  }

  /**
   * Returns -1 when no list was set, which callers can tell apart from the 0 of an empty list.
   */
  public int getRequestLogSize() {
    return requestLogs == null ? -1 : requestLogs.size();
  }

  /**
   * Returns null when no list was set; with a list, an index outside 0..size-1 throws from
   * List.get.
   */
  public RequestLogInfo getRequestLog(int index) {
    return requestLogs == null ? null : requestLogs.get(index);
  }

  /**
   * An unset list gives an empty iterator, so loops over it need no null check.
   */
  public Iterator<RequestLogInfo> getRequestLogs() {
    return requestLogs == null ? (Iterator<RequestLogInfo>) Collections.EMPTY_LIST.iterator()
        : requestLogs.iterator();
  }

  public int getApplicationLogSize() {
    return applogs == null ? -1 : applogs.size();
  }

  public RequestAppLogInfo getApplicationLog(int index) {
    return applogs == null ? null : applogs.get(index);
  }

  public Iterator<RequestAppLogInfo> getAppLogs() {
    return applogs == null ? (Iterator<RequestAppLogInfo>) Collections.EMPTY_LIST.iterator()
        : applogs.iterator();
  }

  protected void setEndDate(Date date) {
    this.endDate = date;
  }

  protected void setSensorTime(Date date) {
    this.sensorTime = date;
  }

  protected void setFilterTime(Date date) {
    this.filterTime = date;
  }

  protected void setJointTime(Date date) {
    this.jointTime = date;
  }

  protected void setFileSize(String size) {
    this.size = size;
  }

  protected void setSensorFile(String s) {
    this.sensorFile = s;
  }

  protected void setRequestLogs(List<RequestLogInfo> list) {
    this.requestLogs = list;
  }

  protected void setAppLogs(List<RequestAppLogInfo> list) {
    this.applogs = list;
  }

  /**
   * The left-aligned 12-wide label pattern turns "EndTime" into "EndTime      : "; it also reaches
   * the parent's lines, because the pattern is passed on through super.
   */
  protected void appendString(StringBuilder buf) {
    appendString("%1$-12s : ", buf);
  }

  protected void appendString(String fmt, StringBuilder buf) {
    super.appendString(fmt, buf);
    buf.append(String.format(fmt, "EndTime")).append(getEndDateString()).append('\n');
    buf.append(String.format(fmt, "SensorTime")).append(getSensorTimeString()).append('\n');
    buf.append(String.format(fmt, "FilterTime")).append(getFilterTimeString()).append('\n');
    buf.append(String.format(fmt, "JointTime")).append(getJointTimeString()).append('\n');

    // The file name goes on its own line after the label, and the size line is printed only
    // together with it.
    if (this.sensorFile != null) {
      buf.append(String.format(fmt, "SenSorFile")).append('\n').append(getSensorFile()).append(
          '\n');
      buf.append(String.format(fmt, "FileSize")).append(getFileSize()).append('\n');
    }

    // Each entry adds one line from its toString, under a heading that is preceded by a blank
    // line.
    if (this.requestLogs != null) {
      buf.append("\nRequestLog\n");
      for (int i = 0, size = this.requestLogs.size(); i < size; i++)
        buf.append(this.requestLogs.get(i).toString()).append('\n');
    }

    if (this.applogs != null) {
      buf.append("\nApplicationLog\n");
      for (int i = 0, size = this.applogs.size(); i < size; i++)
        buf.append(this.applogs.get(i).toString()).append('\n');
    }
  }
}
