/*
 * Extends the DOM-to-JSON formatter so that chosen child keys always come out as JSON arrays. The
 * superclass converts each node into parentjson first. For element nodes, the name is then checked
 * against the (parent name, child key) pairs in _arrayNodes. On the first match, an absent child
 * becomes an empty array, and a single object child is wrapped in a one-element array.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowservice.rest.util.JSONFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.w3c.dom.Node;

public class ListJSONFormatter extends JSONFormatter {

    /**
     * Flat pairs read two at a time: even index is the parent element name, the next index is the
     * child key. The length must be even.
     */
    protected String[] _arrayNodes;

    public ListJSONFormatter(String[] listingNodes) {
        _arrayNodes = listingNodes;
    }

    protected void parse(Node content, JSONObject parentjson)
            throws JSONException {
        super.parse(content, parentjson);
        if (content.getNodeType() == Node.ELEMENT_NODE) {
            String name = content.getNodeName();
            int len = _arrayNodes.length;
            // Stops at the first pair whose parent name matches, so a later pair with the same
            // parent name is never applied.
            for (int i = 0; i < len; i += 2) {
                if (putJSONArray(parentjson, name, _arrayNodes[i],
                        _arrayNodes[i + 1])) {
                    return;
                }
            }
        }
    }

    protected boolean putJSONArray(JSONObject parentjson, String nodeName,
            String parentName, String childName) throws JSONException {
        if (parentName.equals(nodeName)) {
            JSONObject json = parentjson.optJSONObject(parentName);
            Object object = json.opt(childName);
            if (object == null) {
                json.put(childName, new JSONArray());

            } else if (object instanceof JSONObject) {
                JSONArray ary = new JSONArray();
                ary.put(object);
                // A child that is already an array, or any other non-object value, is left
                // untouched.
                json.put(childName, ary);    
            }
            // True on any name match, whether or not the child was changed, which ends the loop in
            // parse.
            return true;
        }
        return false;
    }

}
