/*
 * Builder-side adapter that, configured by an XML element, attaches branch handling to a
 * component's category property. setup reads the name and label attributes of the first Property
 * child. created and cloned register the listener on the property with that name, and destroyed
 * removes it again. The listener treats the configured label attribute as the column that names
 * each branch.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.plugin.BranchPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SwitchAdapter extends BaseObjectAdapter implements MetaData,
        DefaultComponentEditorDisplayable {
    /**
     * One listener instance is shared by every component this adapter handles; it finds each
     * component through the event's category owner.
     */
    private CategoryPropertyListener _branchPropertyListener = new MyListener();

    private static final String E_PROPERTY = "Property";
    private static final String A_NAME = "name";
    private static final String A_LABEL = "label";

    private String _propertyName = null;
    private String _labelAttrName = null;

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Only the first Property child is read; with none, both names stay null.
     */
    public void setup(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node
                .getNextSibling()) {
            if (E_PROPERTY.equals(node.getLocalName())) {
                _propertyName = ((Element) node).getAttribute(A_NAME);
                _labelAttrName = ((Element) node).getAttribute(A_LABEL);
                break;
            }
        }
    }

    public void created(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();
        CategoryProperty prop = (CategoryProperty) c
                .getAdditionalProperty(_propertyName);
        prop.addCategoryPropertyListener(_branchPropertyListener);
    }

    /**
     * A cloned component needs its own registration, done exactly as on creation.
     */
    public void cloned(BaseObjectCloneEvent e) {
        created(e);
    }

    public void destroyed(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();
        CategoryProperty prop = (CategoryProperty) c
                .getAdditionalProperty(_propertyName);
        prop.removeCategoryPropertyListener(_branchPropertyListener);
    }

    /**
     * Differs from the base listener only in its label column; the other two hooks return the base
     * values.
     */
    private class MyListener extends BranchPropertyListener {
        protected String getLabelColumnName() {
            return _labelAttrName;
        }

        protected boolean doExpandIconVertically() {
            return false;
        }

        protected int getConnectorLocation() {
            return 3;
        }
    }
}
