/*
 * English text table, with the same keys and rows as the default table.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.resource;

import java.util.ListResourceBundle;

public class TableauResourceResourceBundle_en extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys must stay in step with the TableauResource constants; the third element of the filter
     * rows is the bare file extension.
     */
    static final Object[][] contents = {
            { "100", "Table Defination Settings" },
            { "110", "Cancel" },
            { "201", "Read File" },
            { "202", "Tableau Data Extraction(*.tde)", "tde" },
            { "203", "Tableau Data Extraction(*.hyper)", "hyper" },
            { "3000", "Failed to read the file." }
    };
}
