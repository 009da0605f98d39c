package com.pelvonia.asteria.mc.webapi.connection.definition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the value of the target property; each Case lists the properties whose visibility
 * changes when the watched property takes the case value.
 */
public class PropertyListener {

    private String target;
    private List<Case> cases = new ArrayList<Case>();

    public PropertyListener() {
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<Case> getCases() {
        return cases;
    }

    public void addCase(Case caseObj) {
        cases.add(caseObj);
    }
}
