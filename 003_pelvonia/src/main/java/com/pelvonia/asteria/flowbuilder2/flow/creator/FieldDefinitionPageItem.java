/*
 * Collects a name-to-type map of fields as the page item's value. createPage clears the map and
 * hands the same instance to the wizard page, so getValue reflects the page's edits, and the
 * LinkedHashMap keeps the fields in their defined order.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.jidesoft.wizard.AbstractWizardPage;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldDefinitionPageItem extends PageItem {

    private Map<String, String> _fields = new LinkedHashMap<String, String>();
    
    public Object getValue() {
        return _fields;
    }

    public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
        _fields.clear();
        return new FieldDefinitionWizardPage(getTitle(), getDescription(), bFirst, bLast, _fields);
    }

}
