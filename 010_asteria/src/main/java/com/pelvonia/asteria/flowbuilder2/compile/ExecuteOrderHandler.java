/*
 * Reads compile-result XML to record, for each Flow element, the order in which its Execute
 * elements name objects. Each new name is numbered from one and repeats are ignored, and
 * getExecuteOrder later turns that numbering back into a list of names. Message elements are not
 * passed on to the base class. With the default start time, no summary is posted.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

import com.pelvonia.asteria.util.TwowayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExecuteOrderHandler extends CompileResultHandler {

  private static final String E_EXECUTE = "Execute";
  private static final String E_FLOW    = "Flow";

  private String  _flowname = null;
  private int     _index    = 0;

  private Map       _resultMap = new HashMap();
  private TwowayMap _orderMap  = null;

  // SAXの構文解析
  public void startElement(
    String namespaceURI,
    String localName,
    String qName,
    Attributes atts
  ) throws SAXException {

    if (E_FLOW.equals(localName)) {
      _flowname = atts.getValue(A_NAME);
      _index    = 0;
      _orderMap = new TwowayMap();

    } else if (E_EXECUTE.equals(localName) && _orderMap != null) {
      String name = atts.getValue(A_NAME);
      // Only the first occurrence of a name gets a number, so Execute names A, B, A give A=1 and
      // B=2. An Execute outside any Flow is ignored.
      if (_orderMap.get(name) == null) _orderMap.put(name, new Integer(++_index));
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (E_FLOW.equals(localName)) {
      _resultMap.put(_flowname, _orderMap);

      _flowname = null;
      _orderMap = null;
    }
  }

  public List getExecuteOrder(String flowname) {
    TwowayMap map = (TwowayMap)_resultMap.get(flowname);
    if (map == null) return null;

    ArrayList list = new ArrayList();
    // Asks the map for the name paired with each number from one up to its size, which gives [A,
    // B] in the case above. A flow that was never read yields null.
    for (int i = 0; i < map.size(); i++) {
      list.add(map.getKey(new Integer(i + 1)));
    }

    return list;
  }

  protected void onWarning(String msg, String[] params) {}
  protected void onError(String msg, String[] params) {}
  protected void onFatal(String msg, String[] params) {}
}
