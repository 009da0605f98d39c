/*
 * Exception the flow client methods throw, built either from a message or by wrapping another
 * exception such as an AsteriaClientException.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;

public class FlowClientException extends AsteriaClientException {

    private static final long serialVersionUID = -310107780145332196L;

    public FlowClientException(String msg) {
        super(msg);
    }
    
    public FlowClientException(Exception e) {
        super(e);
    }

}
