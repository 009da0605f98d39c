/*
 * SAX handler that, alongside StreamHandler's own parsing, records a reference id for each Stream
 * element with a definitionid: definitionname, a tab, then definitionid. It keeps first-seen order
 * and drops repeats. A missing definitionname leaves an empty first field, so id 7 becomes a tab
 * followed by 7, which Format.parseID reads back as 7.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import com.pelvonia.asteria.flowengine2.compile.sax.StreamHandler;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ReferenceIdHandler extends StreamHandler {

  List<String> refIdList;
  
  public ReferenceIdHandler() {
    super();
    refIdList = new ArrayList<String>();
  }
  
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    super.startElement(namespaceURI, localName, qName, atts);
    if ("Stream".equals(localName)) {
      String id = atts.getValue("definitionid");
      if (id != null) {
        String defnm = atts.getValue("definitionname");
        if (defnm == null) {
          defnm = "";
        }
        String refId = defnm + Format.ID_SEPARATOR + id;
        if (!refIdList.contains(refId)) {
          refIdList.add(refId);
        }
      }
    }
  }

  protected void endStreamDefinition(StreamFactory fac) {
  }
  
  public String[] getResultArray() {
    return refIdList.toArray(new String[refIdList.size()]);
  }

  /**
   * Returns the handler's own list, not a copy.
   */
  public List<String> getResult() {
    return refIdList;
  }

}
