/*
 * Describes one request in a pipeline: the id, name and status from Info, plus a pipeline id, a
 * stage and a begin time. Statuses are kept as the integer codes 1 to 9. getStatusString and
 * parseStatus translate between those codes and the names of RequestProcessStatus, giving
 * "Unknown" or -1 for anything else. formatPipelineDate renders dates as "yyyy-MM-dd HH:mm:ss",
 * and appendString adds the three request fields as labelled lines after whatever
 * Info.appendString writes. The setters are protected, so values are filled by classes in this
 * package.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.warp.monitor.RequestProcessStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestInfo extends Info {

  /**
   * Each code maps to one RequestProcessStatus name in getStatusString and back in parseStatus;
   * changing a value changes what both return.
   */
  public static final int STATUS_START = 1;
  public static final int STATUS_WAITPROCESS = 2;
  public static final int STATUS_PROCESS = 3;
  public static final int STATUS_CANCEL = 4;
  public static final int STATUS_STOP = 5;
  public static final int STATUS_FINISH = 6;
  public static final int STATUS_WAITAUTORETRY = 7;
  public static final int STATUS_WAITMANUALRETRY = 8;
  public static final int STATUS_ERROR = 9;

  private String pipeId = null;
  private String stage = null;
  private Date beginDate = null;

  public RequestInfo() {
  }

  public RequestInfo(String id, String name, int status) {
    super(id, name, status);
  }

  /**
   * Returns the same value as getId, because the request id is stored as the Info id.
   */
  public String getRequestId() {
    return getId();
  }

  public String getPipelineId() {
    return pipeId;
  }

  public String getStage() {
    return stage;
  }

  public Date getBeginTime() {
    return beginDate;
  }

  public String getBeginTimeString() {
    return formatPipelineDate(this.beginDate);
  }

  protected void setPipelineId(String id) {
    this.pipeId = id;
  }

  protected void setStage(String stage) {
    this.stage = stage;
  }

  protected void setDate(Date date) {
    this.beginDate = date;
  }

  /**
   * Chooses the name by exact code; a status of 0 or 10, for example, yields "Unknown".
   */
  @Override
  public String getStatusString(int status) {
    if (status == STATUS_START) {
      return RequestProcessStatus.Start.toString();
    } else if (status == STATUS_WAITPROCESS) {
      return RequestProcessStatus.WaitProcess.toString();
    } else if (status == STATUS_PROCESS) {
      return RequestProcessStatus.Process.toString();
    } else if (status == STATUS_CANCEL) {
      return RequestProcessStatus.Cancel.toString();
    } else if (status == STATUS_STOP) {
      return RequestProcessStatus.Stop.toString();
    } else if (status == STATUS_FINISH) {
      return RequestProcessStatus.Finish.toString();
    } else if (status == STATUS_WAITAUTORETRY) {
      return RequestProcessStatus.WaitAutoRetry.toString();
    } else if (status == STATUS_WAITMANUALRETRY) {
      return RequestProcessStatus.WaitManualRetry.toString();
    } else if (status == STATUS_ERROR) {
      return RequestProcessStatus.Error.toString();
    }
    return "Unknown";
  }

  /**
   * Instance shortcut to parseStatus, so parsers can call it on the object they are filling.
   */
  public int intStatus(String status) {
    return parseStatus(status);
  }

  /**
   * Text equal to a RequestProcessStatus name, ignoring case, gives that status's code; null or
   * any other text gives -1.
   */
  public static int parseStatus(String status) {
    if (RequestProcessStatus.Start.toString().equalsIgnoreCase(status)) {
      return STATUS_START;
    } else if (RequestProcessStatus.WaitProcess.toString().equalsIgnoreCase(status)) {
      return STATUS_WAITPROCESS;
    } else if (RequestProcessStatus.Process.toString().equalsIgnoreCase(status)) {
      return STATUS_PROCESS;
    } else if (RequestProcessStatus.Cancel.toString().equalsIgnoreCase(status)) {
      return STATUS_CANCEL;
    } else if (RequestProcessStatus.Stop.toString().equalsIgnoreCase(status)) {
      return STATUS_STOP;
    } else if (RequestProcessStatus.Finish.toString().equalsIgnoreCase(status)) {
      return STATUS_FINISH;
    } else if (RequestProcessStatus.WaitAutoRetry.toString().equalsIgnoreCase(status)) {
      return STATUS_WAITAUTORETRY;
    } else if (RequestProcessStatus.WaitManualRetry.toString().equalsIgnoreCase(status)) {
      return STATUS_WAITMANUALRETRY;
    } else if (RequestProcessStatus.Error.toString().equalsIgnoreCase(status)) {
      return STATUS_ERROR;
    }
    return -1;
  }

  public String formatPipelineDate(Date date) {
    // Builds a new formatter on each call; a null date gives an empty string.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return date == null ? "" : fmt.format(date);
  }

  protected void appendString(StringBuilder buf) {
    // Right-aligns labels in 10 columns before the colon, so "Stage" prints as "     Stage:".
    appendString("%1$10s:", buf);
  }

  protected void appendString(String fmt, StringBuilder buf) {
    super.appendString(fmt, buf);
    // A null pipeline id or stage is appended as the text "null".
    buf.append(String.format(fmt, "PipelineId")).append(getPipelineId()).append('\n');
    buf.append(String.format(fmt, "Stage")).append(getStage()).append('\n');
    buf.append(String.format(fmt, "BeginTime")).append(getBeginTimeString()).append('\n');
  }
}
