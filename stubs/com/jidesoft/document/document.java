/*
 * Stand-in for the com.jidesoft.document.document resource bundle of the commercial JIDE
 * Components (no registry serves it): the texts of the document tab popup menu.
 */
package com.jidesoft.document;

import java.util.ListResourceBundle;

public class document extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "DocumentPane.close", "Close" },
            { "DocumentPane.closeOthers", "Close Others" },
            { "DocumentPane.closeAll", "Close All" },
            { "DocumentPane.next", "Next" },
            { "DocumentPane.previous", "Previous" },
        };
    }
}
