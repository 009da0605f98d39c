/*
 * Default text table, used when no locale-specific variant of the bundle matches.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.resource;

import java.util.ListResourceBundle;

public class TableauResourceResourceBundle extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * ListResourceBundle maps only the first element of a row to the second, so the bare extension
     * in the third element of the filter rows is seen only by code that reads the array directly.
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
