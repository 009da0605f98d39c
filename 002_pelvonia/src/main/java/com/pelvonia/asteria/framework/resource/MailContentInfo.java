/*
 * Singleton message source for mail text, backed by a ResourceBundle whose base name is this class
 * name followed by ResourceBundle.
 */
package com.pelvonia.asteria.framework.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

public class MailContentInfo extends MessageFormatByResource {

    protected MailContentInfo() {
        // The bundle is resolved once, for the default locale in effect when the class
        // initializes.
        super("FRML", ResourceBundle.getBundle(
                MailContentInfo.class.getName() + "ResourceBundle"));
    }

    public static MailContentInfo getInstance() {
        return _instance;
    }

    private static MailContentInfo _instance = new MailContentInfo();

    /**
     * Message id of the worker thread count warning mail subject.
     */
    public static final int SUBJECT_DEADLIST = 21;
}
