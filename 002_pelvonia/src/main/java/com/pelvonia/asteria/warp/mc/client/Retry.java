/*
 * Sends a retry for one request over /requestretry and reads the outcome. The request id is the
 * only query parameter, and the query is null until an id is set. isSuccessfull and getMessage
 * read the first Status or Message element for format code 10, or the fields of the
 * ExecuteResponse object for 20.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class Retry extends Command {

  public static final String PATH = "/requestretry";

  private String requestId = null;

  public Retry() {
    this(10);
  }

  public Retry(int format) {
    super(4, PATH, format);
  }

  @Override
  public String getQueryString() {
    return this.requestId == null ? null : "requestid=" + this.requestId;
  }

  public void setRequestId(String reqId) {
    this.requestId = reqId;
  }

  public String getRequestId() {
    return this.requestId;
  }

  /**
   * True only when the status text equals "OK", ignoring case; a missing element, a DOMException
   * or any other format yields false.
   */
  public boolean isSuccessfull() {
    int format = getResponseFormatType();
    if (format == 10) {
      Element status = findFirstElement(getResponseElement(), "Status");
      if (status != null) {
        try {
          return "OK".equalsIgnoreCase(getText(status));
        } catch (DOMException e) {
          return false;
        }
      }
    } else if (format == 20) {
      JSONObject respObj = (JSONObject) getResponseJSON().opt("ExecuteResponse");
      if (respObj != null) {
        Object o = respObj.opt("Status");
        return o == null ? false : "OK".equalsIgnoreCase(o.toString());
      }
    }
    return false;
  }

  /**
   * Falls back to an empty string whenever no message can be read.
   */
  public String getMessage() {
    int format = getResponseFormatType();
    if (format == 10) {
      Element msg = findFirstElement(getResponseElement(), "Message");
      if (msg != null) {
        try {
          return getText(msg);
        } catch (DOMException e) {
          return "";
        }
      }
    } else if (format == 20) {
      JSONObject respObj = (JSONObject) getResponseJSON().opt("ExecuteResponse");
      if (respObj != null) {
        Object o = respObj.opt("Message");
        return o == null ? "" : o.toString();
      }
    }
    return "";
  }
}
