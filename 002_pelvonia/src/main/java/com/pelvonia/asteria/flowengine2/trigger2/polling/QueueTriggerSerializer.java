/*
 * Converts a queue polling action to and from child elements of a trigger element in the triggers
 * namespace. assignPollingActionTo writes the connection and queue names as Property elements and
 * the main flow as a Related element, adding selection and delete-condition properties only when
 * they differ from their defaults. parsePollingAction reverses this: it scans the children by kind
 * and name attribute and rebuilds a QueueAction, using the same defaults for absent properties.
 * prepareImport stamps the importing user as owner on nested Related elements after the base class
 * runs.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QueueTriggerSerializer extends PollingTriggerSerializer
{
    private static final String V_CONNECTION_NAME = "connectionName";
    private static final String V_MAIN_FLOW = "main";
    private static final String V_QUEUE_NAME = "queueName";
    private static final String V_SELECTION = "selection";
    private static final String V_DELETE_CONDITION = "delCondition";

    /**
     * Casts the action to QueueAction, so passing any other PollingAction subtype throws
     * ClassCastException; children are appended to el in a fixed order: connection, main flow,
     * queue, then the optional ones.
     */
    protected void assignPollingActionTo(PollingAction action, Element el, boolean bExport)
    {
        QueueAction qa = (QueueAction)action;
        Document doc = el.getOwnerDocument();

        Element prop;

        // connection name
        prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", V_CONNECTION_NAME);
        DOMUtil.setChildText(prop, qa.getConnectionName());
        el.appendChild(prop);

        // main
        Element elMainFlow = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        elMainFlow.setAttribute("name", V_MAIN_FLOW);
        assignTargetObjectTo(qa.getMainFlow(), elMainFlow, bExport);
        el.appendChild(elMainFlow);

        // queue name
        prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", V_QUEUE_NAME);
        DOMUtil.setChildText(prop, qa.getQueueName());
        el.appendChild(prop);

        // selection
        if (qa.getSelection() != null && qa.getSelection().length() != 0) {
            prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
            prop.setAttribute("name", V_SELECTION);
            DOMUtil.setChildText(prop, qa.getSelection());
            el.appendChild(prop);
        }

        // delete condition
        if (qa.getDeleteCondition() != QueueAction.DELETE_NORMALEND) {
            prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
            prop.setAttribute("name", V_DELETE_CONDITION);
            DOMUtil.setChildText(prop, QueueAction.deleteConditionToStr(qa.getDeleteCondition()));
            el.appendChild(prop);
        }
    }

    protected PollingAction parsePollingAction(String type, Element el)
    {
        String connectionName = null;
        TriggerObject mainFlow = null;
        String queueName = null;
        String selection = null;
        int deleteCondition = QueueAction.DELETE_NORMALEND;

        // Children are read in document order, so if a name appears twice the later element wins;
        // elements with unknown names are ignored.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, "Related")) {
                Element child = (Element)node;
                String name = child.getAttribute("name");

                if (name.equals(V_MAIN_FLOW))
                    mainFlow = parseTriggerObject(child);
            } else if (isTarget(node, "Property")) {
                Element child = (Element)node;
                String value = DOMUtil.getChildText(child);
                String name = child.getAttribute("name");

                if (name.equals(V_CONNECTION_NAME))
                    connectionName = value;
                else if (name.equals(V_QUEUE_NAME))
                    queueName = value;
                else if (name.equals(V_SELECTION))
                    selection = value;
                else if (name.equals(V_DELETE_CONDITION) && value != null)
                    deleteCondition = QueueAction.strToDeleteCondition(value);
            }
        }

        // Connection name, main flow and queue name are required; if any is missing the method
        // returns null instead of a partial action.
        if (connectionName == null || mainFlow == null || queueName == null)
            return null;

        QueueAction ret = new QueueAction(connectionName, mainFlow);
        ret.setQueueName(queueName);
        if (selection != null)
            ret.setSelection(selection);
        ret.setDeleteCondition(deleteCondition);
        return ret;
    }

    public void prepareImport(Element el, String username)
    {
        super.prepareImport(el, username);

        // Only the first Related child of el is examined, and the owner is set on the Related
        // elements nested inside it, not on that child itself.
        Element elRelated = DOMUtil.getChildNS(el, "http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        if (elRelated == null)
            return;

        for (Node node = elRelated.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "Related")) {
                ((Element)node).setAttribute("owner", username);
            }
        }
    }
}
