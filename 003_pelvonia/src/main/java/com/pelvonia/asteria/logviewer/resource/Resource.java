/*
 * Loads the Resource bundle once, when the class is initialized, and returns localized strings by
 * key for the table headers and labels.
 */
package com.pelvonia.asteria.logviewer.resource;

import java.util.ResourceBundle;

public class Resource {
    private static ResourceBundle bundle
            = ResourceBundle.getBundle("com.pelvonia.asteria.logviewer.resource.Resource");

    public static String getString(String key) {
        return bundle.getString(key);
    }
}
