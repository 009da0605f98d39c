/*
 * Provides shared DOM helpers that trigger serializers use to write and read trigger XML in one
 * namespace. Writing builds a "Related" element that names the flow a trigger targets, plus
 * "Property" elements for the trigger's name and description. Reading walks the child nodes and
 * reverses those steps. With bExport set, the owner attribute is left out of Related, and
 * prepareImport later writes the importing user's name into it so that parseTriggerObject can
 * rebuild the target. Subclasses add their own properties around these calls.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractTriggerSerializer
        implements TriggerSerializer {

    private static final String V_NAME = "name";
    private static final String V_DESCRIPTION = "description";

    /**
     * Returns a detached "Related" element, and the caller appends it where it belongs.
     */
    protected Element serializeTriggerObject(Document doc, TriggerObject to, boolean bExport) {
        Element el = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        assignTargetObjectTo(to, el, bExport);
        return el;
    }

    protected void assignTargetObjectTo(TriggerObject to, Element el, boolean bExport) {
        ProjectId pid = to.getProjectId();
        // Exported XML carries no owner, so before parsing an import must restore it through
        // prepareImport, or parseTriggerObject returns null.
        if (!bExport) {
            el.setAttribute("owner", pid.getOwnerName());
        }
        el.setAttribute("project", pid.getName());
        el.setAttribute("flow", to.getFlowName());
    }

    /**
     * Each Property is added only when its value is non-null, so an unset name or description
     * leaves no element and stays unset after parsing.
     */
    protected void assignCommonProperties(Trigger trigger, Element triggerElem) {
        Document doc = triggerElem.getOwnerDocument();
        String name = trigger.getName();
        if (name != null) {
            triggerElem.appendChild(createPropertyElement(doc, V_NAME, name));
        }
        String desc = trigger.getDescription();
        if (desc != null) {
            triggerElem.appendChild(createPropertyElement(doc, V_DESCRIPTION, desc));
        }
    }

    protected Element createPropertyElement(Document doc, String name, String value) {
        Element el = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        el.setAttribute("name", name);
        // The value becomes the element's text, which parseCommonProperties reads back with
        // DOMUtil.getChildText.
        DOMUtil.setChildText(el, value);
        return el;
    }

    /**
     * DOM getAttribute yields "" for a missing attribute, so an absent owner or project gives
     * null, while flow is taken as is, even if empty. For example, owner="u" with project=""
     * returns null.
     */
    protected TriggerObject parseTriggerObject(Element el) {
        String owner = el.getAttribute("owner");
        String project = el.getAttribute("project");
        String flow = el.getAttribute("flow");
        if (owner.length() == 0) {
            return (null);
        }
        TriggerObject ret = null;
        if (project.length() > 0) {
            ProjectId pid = new ProjectId(owner, project);
            ret = new TriggerObject(pid, flow);
        }
        return ret;
    }

    protected void parseCommonProperties(Trigger trigger, Element triggerElem) {
        // Only direct children are scanned. A later Property with the same name overwrites an
        // earlier one, and unknown names are ignored.
        for (Node node = triggerElem.getFirstChild() ; node != null ; node = node.getNextSibling()) {
            if (isTarget(node, "Property")) {
                Element child = (Element)node;
                String name = child.getAttribute("name");
                String value = DOMUtil.getChildText(child);
                if (V_NAME.equals(name)) {
                    trigger.setName(value);
                }
                else if (V_DESCRIPTION.equals(name)) {
                    trigger.setDescription(value);
                }
            }
        }
    }

    /**
     * Delegates the check to DOMUtil.isQName with the trigger namespace fixed, so callers pass
     * only the local name.
     */
    public static boolean isTarget(Node node, String name) {
        return DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", name);
    }

    /**
     * Restores the owner that export removed. If el has no Related child, nothing changes.
     */
    public void prepareImport(Element el, String username) {
        Element elRelated = DOMUtil.getChildNS(el, "http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        if (elRelated != null) {
            elRelated.setAttribute("owner", username);
        }
    }

}
