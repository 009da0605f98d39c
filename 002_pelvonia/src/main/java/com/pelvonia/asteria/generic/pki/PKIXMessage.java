/*
 * Singleton message catalogue for the PKI admin code. A static initializer loads the PKIADMIN_XMSG
 * resource for the default locale and hands the stream to XMessage.
 */
package com.pelvonia.asteria.generic.pki;

import com.pelvonia.asteria.iframework.XMessage;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.util.Locale;

public class PKIXMessage extends XMessage {

    private static final String PKIADMIN_XMSG = "PKIADMIN_XMSG";
    private static PKIXMessage _instance = null;
    static {
        try {
            _instance = new PKIXMessage();
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public static PKIXMessage getInstance() {
        return _instance;
    }

    private PKIXMessage() throws ResourceNotFoundException {
        super(ResourceManager.getInstance().getResourceStream(PKIADMIN_XMSG, Locale.getDefault()));
    }
}
