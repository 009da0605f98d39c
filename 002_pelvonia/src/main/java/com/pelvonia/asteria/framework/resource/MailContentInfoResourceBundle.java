/*
 * Default mail text keyed by message id as a decimal string, e.g. SUBJECT_DEADLIST 21 becomes key
 * "21".
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class MailContentInfoResourceBundle extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Reading the compile-time constant does not initialize MailContentInfo.
     */
    static final Object contents[][] = {
            {
                    Integer.toString(MailContentInfo.SUBJECT_DEADLIST),
                    "Warning(worker thread count)"}
    };
}
