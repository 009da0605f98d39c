package com.pelvonia.asteria.flowlibrary2.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The field list of one table as a MetadataProvider returns it, kept in the order fields were
 * added.
 */
public class Fields {

    private List<Field> fields = new ArrayList<Field>();

    public void add(Field field) {
        this.fields.add(field);
    }

    public void addAll(Collection<? extends Field> fields) {
        this.fields.addAll(fields);
    }

    public List<Field> getFields() {
        return this.fields;
    }
}
