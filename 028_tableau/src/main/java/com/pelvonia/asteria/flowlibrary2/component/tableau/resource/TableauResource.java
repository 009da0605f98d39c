/*
 * Eagerly created singleton that formats localized dialog and message text for this component.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

public class TableauResource extends MessageFormatByResource {
    /**
     * Each int key corresponds to a string key of the same digits in the
     * TableauResourceResourceBundle tables.
     */
    public static final int DIALOG_TITLE = 100;
    public static final int CANCEL = 110;
    public static final int READ_FILE = 201;
    public static final int EXTENSION_FILTER_TDE = 202;
    public static final int EXTENSION_FILTER_HYPER = 203;
    public static final int MSG_READ_FILE_FAILED = 3000;

    private static TableauResource _instance = new TableauResource();

    public static TableauResource getInstance() {
        return _instance;
    }

    protected TableauResource() {
        // The bundle name is this class name plus "ResourceBundle", so ResourceBundle picks
        // TableauResourceResourceBundle or a locale variant of it.
        super("TRC", ResourceBundle.getBundle(TableauResource.class.getName() + "ResourceBundle"));
    }

}
