/*
 * Tests whether an XPath expression selects any node in the XML document passed as raw bytes at
 * index 0 of the input vector. evaluate parses the bytes into a DOM Document, runs the expression
 * from the document element and wraps the resulting node list in a ConditionResult.
 */
package com.pelvonia.asteria.util.condition.xml;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStreamByByte;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class SimpleXPathCondition extends SimpleCondition {

    private String xpath;

    public SimpleXPathCondition(String ql, String xpath) {
        super(ql);
        this.xpath = xpath;
    }

    @Override
    public ConditionResult evaluate(Vector<Object> PIDIV)
            throws ConditionFilterException {
        ConditionResult result = new ConditionResult(false);

        // evaluate xml
        byte[] data = (byte[]) PIDIV.get(0);
        InputStreamByByte isbb = new InputStreamByByte(data);
        XMLReader reader = new XMLReader(isbb, 3);
        Document doc = reader.read();
        // If no Document is produced, the condition stays false with no Result attached.
        if (doc != null) {
            // evaluate xpath
            NodeImpl node = (NodeImpl) doc.getDocumentElement();
            NodeList nodeList = node.selectNodes(this.xpath);
            // The nested result is true only when at least one node was selected; the node list
            // travels with getQL() in the Result.
            result = new ConditionResult("xpath:[" + this.xpath + "]",
                    new QueryBasedConditionFilterResult.Result(getQL(), nodeList), new ConditionResult(
                            (nodeList != null)
                                    && (nodeList.getLength() != 0)));
        }
        return result;
    }
}
