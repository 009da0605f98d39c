/*
 * Checked exception that carries a message record alongside the usual Java message and cause. Each
 * constructor that takes a record copies its fields one by one into a new record that the
 * exception holds itself. getInfo and getThrowable hand back that copy and the cause.
 */
package com.pelvonia.asteria.generic.admin;

import com.pelvonia.asteria.iframework.XMsgInfo;

public class AdminException extends Exception {   
    
    
    private static final long serialVersionUID = 6638091135223792397L;
    private XMsgInfo xmsginfo  = null;
    private Throwable throwable = null;

    public AdminException() {
        super();
    }
    
    public AdminException(XMsgInfo _info) {
        super(_info.message);
        this.xmsginfo = new XMsgInfo();
        this.xmsginfo.code = _info.code;
        this.xmsginfo.description = _info.description;
        this.xmsginfo.message = _info.message;
        this.xmsginfo.source = _info.source;
        this.xmsginfo.type = _info.type;
    }
    
    /**
     * With a cause, both the exception message and the copied record's message end with the
     * cause's message in brackets. For example, "Import failed" with cause "bad pad" becomes
     * "Import failed[bad pad]", and a null cause message shows as "[null]".
     */
    public AdminException(XMsgInfo _info, Throwable t) {
        super(_info.message + "[" + t.getMessage() + "]" , t);
        this.xmsginfo = new XMsgInfo();
        this.xmsginfo.code = _info.code;
        this.xmsginfo.description = _info.description;
        this.xmsginfo.message = _info.message ;
        this.xmsginfo.source = _info.source;
        this.xmsginfo.type = _info.type;
        this.xmsginfo.message = this.xmsginfo.message + "[" + t.getMessage() + "]";
        this.throwable = t;
    }

    public XMsgInfo getInfo() {
        return this.xmsginfo;
    }
    
    public Throwable getThrowable() {
        return this.throwable;
    }
}
