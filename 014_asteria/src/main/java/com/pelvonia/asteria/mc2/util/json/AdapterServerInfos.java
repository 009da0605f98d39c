package com.pelvonia.asteria.mc2.util.json;

import java.util.LinkedHashMap;

import com.google.gson.JsonElement;

/**
 * The adapter list returned by the update server, read with Gson and passed on to the browser.
 * Members are kept as JSON trees in their order, so the list is handed on exactly as the server
 * sent it.
 */
public class AdapterServerInfos extends LinkedHashMap<String, JsonElement> {

    private static final long serialVersionUID = 1L;

    public AdapterServerInfos() {
        super();
    }
}
