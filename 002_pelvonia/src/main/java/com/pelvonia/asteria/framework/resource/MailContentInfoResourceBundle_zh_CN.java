/*
 * Simplified Chinese mail text, chosen only for zh_CN; other Chinese locales such as zh_TW fall
 * back to the base English text.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class MailContentInfoResourceBundle_zh_CN extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        return contents;
    }

    static final Object contents[][] = {
            {
                    Integer.toString(MailContentInfo.SUBJECT_DEADLIST),
                    "警告（运行线程数）"}
    };
}
