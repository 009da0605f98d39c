/*
 * Japanese mail text, chosen for any locale with language ja; its key comes from the same id
 * constant, so it stays aligned with the base.
 */
package com.pelvonia.asteria.framework.resource;

import java.util.ListResourceBundle;

public class MailContentInfoResourceBundle_ja extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        return contents;
    }

    static final Object contents[][] = {
            {
                    Integer.toString(MailContentInfo.SUBJECT_DEADLIST),
                    "警告（実行スレッド数）"}
    };

}
