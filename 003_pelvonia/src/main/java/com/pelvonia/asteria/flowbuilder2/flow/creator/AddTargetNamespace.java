/*
 * Offers target namespace URIs in an editable combo box, so the user can also type a URI that is
 * not listed. The list always starts with one fixed URI, followed by each distinct target object
 * URI of the server's "soap" triggers when the root context is a ServerHomeNode.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

class AddTargetNamespace extends AddComponent{

    public AddTargetNamespace(String keyword) {
        super(keyword, new JComboBox());
        ((JComboBox) _component).setEditable(true);
    }

    /**
     * Replaces AddComponent.init, so no element default is loaded; the items are rebuilt from
     * scratch on every call.
     */
    @Override
    public void init(RootContext rc) {
        JComboBox c = (JComboBox) _component;

        c.removeAllItems();

        List list = new ArrayList();
        list.add("urn:asteria-service-flowservice");

        if (rc instanceof ServerHomeNode) {
            Trigger[] triggers = ((ServerHomeNode) rc).getTriggers("soap");
            if (triggers != null) {
                for (int i = 0; i < triggers.length; i++) {
                    // Each trigger returned for "soap" is cast to SOAPTrigger; the contains check
                    // drops repeated URIs while keeping first-seen order.
                    SOAPTrigger st = (SOAPTrigger) triggers[i];
                    if (list.contains(st.getTargetObjectURI()) == false)
                        list.add(st.getTargetObjectURI());
                }
            }
        }

        for (int i = 0; i < list.size(); i++)
            c.addItem(list.get(i));

    }

}
