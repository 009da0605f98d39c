package com.pelvonia.asteria.flowlibrary2.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The table list a MetadataProvider returns, kept in the order tables were added.
 */
public class Tables {

    private List<Table> tables = new ArrayList<Table>();

    public void add(Table table) {
        this.tables.add(table);
    }

    public List<Table> getTables() {
        return this.tables;
    }
}
