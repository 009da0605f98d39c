/*
 * Holds one log line of a request: the Info id stores the entry index as text and the Info name
 * stores the stage, alongside a timestamp, event, action order and error message. appendString
 * prints these as fixed-width columns and ignores the pattern it is given.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestLogInfo extends Info {

  private Date date = null;
  private String event = null;
  private String actionOrder = "-1";
  private String errorMessage = null;

  public RequestLogInfo() {
    this(0, "", -1);
  }

  public RequestLogInfo(int index, String reqId, int status) {
    super(Integer.toString(index), reqId, status);
  }

  protected void setStage(String s) {
    setName(s);
  }

  protected void setDate(Date d) {
    this.date = d;
  }

  /**
   * Reads "yyyy/MM/dd HH:mm:ss"; unparsable text leaves the current date unchanged.
   */
  protected void setDateString(String str) {
    try {
      this.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(str);
    } catch (ParseException e) {
      // ignore
    }
  }

  /**
   * Text that is not an integer, such as "abc", is ignored, so the order stays "-1" or its last
   * valid value.
   */
  protected void setActionOrder(String order) {
    try {
      Integer.parseInt(order);
      this.actionOrder = order;
    } catch (NumberFormatException e) {
      // ignore
    }
  }

  protected void setActionOrder(int order) {
    this.actionOrder = Integer.toString(order);
  }

  protected void setErrorMessage(String msg) {
    this.errorMessage = msg;
  }

  protected void setEvent(String event) {
    this.event = event;
  }

  /**
   * Parses the id back to an int, since it holds the index the constructor stored as text.
   */
  public int getIndex() {
    return Integer.parseInt(getId());
  }

  public String getDate() {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    return this.date == null ? "" : fmt.format(this.date);
  }

  public Date getDateTime() {
    return this.date;
  }

  public String getEvent() {
    return this.event;
  }

  public String getStage() {
    return getName();
  }

  public String getActionOrderString() {
    return this.actionOrder;
  }

  public int getActionOrder() {
    try {
      return Integer.parseInt(this.actionOrder);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  protected void appendString(String fmt, StringBuilder buf) {
    // A 19-character date fills the 22-wide column with three trailing spaces; a null stage, event
    // or error message prints as "null".
    buf.append(String.format("%1$-22s", getDate()));
    buf.append(String.format("%1$-8s", getStage()));
    buf.append(String.format("%1$-12s", getEvent()));
    buf.append(String.format("%1$-3s", getActionOrderString()));
    buf.append(getErrorMessage());
  }

}
