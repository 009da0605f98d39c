/*
 * Holds one resource bundle, loaded once by the static instance, and returns its texts by key;
 * FontInit prefixes its progress messages with the load-font title. Missing keys throw
 * MissingResourceException.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine.font;

import java.util.ResourceBundle;

public class FontInitResource {
    private ResourceBundle helpsBundle;

    public static FontInitResource instance = new FontInitResource();

    public static final String TITLE_FRAME_LOAD_FONT = "TITLE_FRAME_LOAD_FONT";

    public FontInitResource() {
        helpsBundle = ResourceBundle.getBundle(
            "com.pelvonia.asteria.flowlibrary3.component.engine.font.helps"); //ヘルプリソース
    }

    public String getHelp(String name) {
        return helpsBundle.getString(name);
    }
}
