package com.pelvonia.asteria.mc.webapi.connection.definition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One value of a PropertyListener's watched property, with the targets it affects.
 */
public class Case {

    private String value;
    private List<Target> targets = new ArrayList<Target>();

    public Case(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public List<Target> getTargets() {
        return targets;
    }

    public void addTarget(Target target) {
        targets.add(target);
    }
}
