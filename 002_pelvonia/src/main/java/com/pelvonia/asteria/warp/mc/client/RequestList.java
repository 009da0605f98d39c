/*
 * Builds the request-list command sent on the /requestlist path and reads its response. Callers
 * set the filters, and getQueryString turns them into the query. Once the Command base holds a
 * response, getList and getSearchInfo read it. Format code 10 is parsed as an XML element tree and
 * 20 as a JSON object; any other code yields an empty list or a default search info. Each Request
 * entry becomes a RequestInfo, and the Info block becomes a RequestListSearchInfo carrying the
 * paging counters, error flag, date and id.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONArray;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestList extends Command {

  public static final String PATH = "/requestlist";

  private String pipelineId = null;
  private Date date = null;
  private boolean onlyError = false;
  private int startIndex = 0;
  private int pageSize = 50;

  protected static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

  public RequestList() {
    this(10);
  }

  public RequestList(int format) {
    super(1, PATH, format);
    // The pattern given here matches the one formatPipelineDate uses to print begin times.
    applyPattern("yyyy-MM-dd HH:mm:ss");
  }

  /**
   * Adds each set filter, joined by '&'; with id "P1", error on, index 0 and the default size,
   * this gives "id=P1&error=true&pagesize=50". The index is left out at 0, and pagesize is always
   * present because the setter only keeps positive values.
   */
  public String getQueryString() {
    StringBuilder buf = new StringBuilder();
    if (pipelineId != null) {
      buf.append("id=").append(pipelineId);
    }
    if (date != null) {
      if (buf.length() > 0) buf.append('&');
      buf.append("date=").append(fmt.format(date));
    }
    if (onlyError) {
      if (buf.length() > 0) buf.append('&');
      buf.append("error=").append(onlyError);
    }
    if (startIndex > 0) {
      if (buf.length() > 0) buf.append('&');
      buf.append("index=").append(startIndex);
    }
    if (pageSize > 0) {
      if (buf.length() > 0) buf.append('&');
      buf.append("pagesize=").append(pageSize);
    }

    return buf.toString();
  }

  public List<RequestInfo> getList() {
    int format = getResponseFormatType();
    if (format == 10) {
      return xmlToList();
    } else if (format == 20) {
      return jsonToList();
    }
    return Collections.emptyList();
  }

  /**
   * Only child elements named Request are read; other nodes, such as whitespace text, are skipped.
   */
  protected List<RequestInfo> xmlToList() {
    List<RequestInfo> list = new ArrayList<RequestInfo>();
    NodeList nodes = getResponseElement().getChildNodes();

    for (int i = 0, size = nodes.getLength(); i < size; i++) {
      Node node = nodes.item(i);
      if (!isElement(node, "Request")) continue;
      Element reqNode = (Element) node;
      RequestInfo reqInfo = new RequestInfo();

      NodeList infoNodes = reqNode.getChildNodes();
      for (int j = 0, infoSize = infoNodes.getLength(); j < infoSize; j++) {
        node = infoNodes.item(j);
        // A failure on one child is swallowed so the remaining fields still fill; a Request with
        // no known children still adds a RequestInfo with default values.
        try {
          if (isElement(node, "RequestId")) {
            reqInfo.setId(getText(node));
          } else if (isElement(node, "PipelineId")) {
            reqInfo.setPipelineId(getText(node));
          } else if (isElement(node, "Name")) {
            reqInfo.setName(getText(node));
          } else if (isElement(node, "Status")) {
            // Unrecognised status text is stored as -1.
            reqInfo.setStatus(reqInfo.intStatus(getText(node)));
          } else if (isElement(node, "Stage")) {
            reqInfo.setStage(getText(node));
          } else if (isElement(node, "BeginTime")) {
            reqInfo.setDate(parseDate(getText(node)));
          }
        } catch (Exception e) {
          // ignore
        }
      }
      list.add(reqInfo);
    }
    return list;
  }

  protected List<RequestInfo> jsonToList() {
    List<RequestInfo> list = new ArrayList<RequestInfo>();

    // A missing RequestList gives an empty list; Request may be a single object or an array, and
    // any other type also leaves the list empty.
    JSONObject respObj = (JSONObject) getResponseJSON().opt("RequestList");
    if (respObj == null) return list;
    Object reqObj = respObj.opt("Request");
    if (reqObj instanceof JSONObject) {
      list.add(jsonToInfo((JSONObject) reqObj));
    } else if (reqObj instanceof JSONArray) {
      JSONArray array = (JSONArray) reqObj;
      for (int i = 0, size = array.length(); i < size; i++) {
        list.add(jsonToInfo((JSONObject) array.opt(i)));
      }
    }

    return list;
  }

  protected RequestInfo jsonToInfo(JSONObject obj) {
    RequestInfo info = new RequestInfo();
    // The JSON key is "Id", where the XML element is "RequestId".
    info.setId((String) obj.opt("Id"));
    info.setName((String) obj.opt("Name"));
    info.setPipelineId((String) obj.opt("PipelineId"));
    info.setStatus(info.intStatus((String) obj.opt("Status")));
    info.setStage((String) obj.opt("Stage"));
    info.setDate(parseDate((String) obj.opt("BeginTime")));
    return info;
  }

  public RequestListSearchInfo getSearchInfo() {
    int format = getResponseFormatType();
    if (format == 10) {
      return xmlToInfo();
    } else if (format == 20) {
      return jsonToInfo();
    }
    return new RequestListSearchInfo();
  }

  /**
   * Without an Info element the defaults remain: a null id, paging values of 0 and no error.
   */
  protected RequestListSearchInfo xmlToInfo() {

    Element nodeInfo = findFirstElement(getResponseElement(), "Info");
    RequestListSearchInfo info = new RequestListSearchInfo();
    if (nodeInfo == null) return info;
    NodeList nodes = nodeInfo.getChildNodes();

    for (int i = 0, size = nodes.getLength(); i < size; i++) {
      Node node = nodes.item(i);
      // Each child is parsed on its own, so a non-numeric Count leaves count at 0 and the loop
      // goes on.
      try {
        if (isElement(node, "Index")) {
          info.setIndex(Integer.parseInt(getText(node)));
        } else if (isElement(node, "Prev")) {
          info.setPrevPage(Integer.parseInt(getText(node)));
        } else if (isElement(node, "Next")) {
          info.setNextPage(Integer.parseInt(getText(node)));
        } else if (isElement(node, "Count")) {
          info.setCount(Integer.parseInt(getText(node)));
        } else if (isElement(node, "Error")) {
          // Only the text "true", in any case, sets the error flag.
          info.setError("true".equalsIgnoreCase(getText(node)));
        } else if (isElement(node, "Date")) {
          info.setDate(fmt.parse(getText(node)));
        } else if (isElement(node, "Id")) {
          info.setId(getText(node));
        }
      } catch (Exception e) {
        // ignore
      }
    }
    return info;
  }

  protected RequestListSearchInfo jsonToInfo() {
    RequestListSearchInfo info = new RequestListSearchInfo();

    JSONObject respObj = (JSONObject) getResponseJSON().opt("Info");
    if (respObj == null) return info;
    Object value = respObj.opt("Id");
    if (value != null) info.setId(value.toString());
    value = respObj.opt("Index");
    // Unlike the XML path, a non-numeric Index, Next, Prev or Count here throws
    // NumberFormatException out of the method; only the date parse is guarded.
    if (value != null) info.setIndex(Integer.parseInt(value.toString()));
    value = respObj.opt("Next");
    if (value != null) info.setNextPage(Integer.parseInt(value.toString()));
    value = respObj.opt("Prev");
    if (value != null) info.setPrevPage(Integer.parseInt(value.toString()));
    value = respObj.opt("Count");
    if (value != null) info.setCount(Integer.parseInt(value.toString()));
    value = respObj.opt("Error");
    if (value != null) info.setError("true".equalsIgnoreCase(value.toString()));
    value = respObj.opt("Date");
    if (value != null) {
      try {
        info.setDate(fmt.parse(value.toString()));
      } catch (Exception e) {
        // ignore
      }
    }

    return info;
  }

  public void setPipelineId(String id) {
    this.pipelineId = id;
  }

  public String getPipelineId() {
    return this.pipelineId;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return this.date;
  }

  /**
   * A negative index is ignored and the previous value is kept.
   */
  public void setStartIndex(int i) {
    if (i >= 0) this.startIndex = i;
  }

  public int getStartIndex() {
    return this.startIndex;
  }

  /**
   * A zero or negative size is ignored, so the page size always stays positive.
   */
  public void setPageSize(int pageSize) {
    if (pageSize > 0) this.pageSize = pageSize;
  }

  public int getPageSize() {
    return this.pageSize;
  }

  public void setError(boolean error) {
    this.onlyError = error;
  }

  public boolean isError() {
    return this.onlyError;
  }

  /**
   * Uses the same "yyyyMMdd" form that is sent in the query, or gives an empty string when no date
   * is set.
   */
  public String getDateString() {
    if (this.date != null) return fmt.format(this.date);
    return "";
  }
}
