/*
 * Sends PATCH requests using POST's body handling, changing only the method name.
 */
package com.pelvonia.asteria.httpclient;

import org.apache.commons.httpclient.methods.PostMethod;

public class PatchMethod extends PostMethod {
    public PatchMethod(String uri) {
        super(uri);
    }
    
    public String getName() {
        return "PATCH";
    }
}
