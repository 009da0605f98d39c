package com.pelvonia.asteria.connection;

public class SAPConnectionEntry extends ConnectionEntry {
    /** Connection type */
    public static final String	TYPE	= "SAPConnection";

    static final long serialVersionUID = 1533494481425349884L;

    /**
     * Constructs an empty <code>SAPConnectionEntry</code> object.
     */
    public SAPConnectionEntry() {
    }
    
    /**
     * Constructs an <code>SAPConnectionEntry</code> object with the name.
     * 
     * @param name
     *            The SAP connection entry name.
     */
    public SAPConnectionEntry(String name) {
	super(TYPE, name);
    }

    /**
     * This returns false without consulting the superclass, so no property is accepted, including
     * those the base entry supports.
     */
    protected boolean isSupportProperty(String name, int type) {
        return false;
    }
}
