package com.pelvonia.asteria.config.asmon;

public class ASMonApplicationInformation {

    // Constructor
    public ASMonApplicationInformation() {
    }

    // Methods
    public String getName()                 { return _name; }
    public void   setName(String name)      { _name = name; }

    public String getVersion()              { return _version; }
    public void   setVersion(String version){ _version = version; }

    public String getCopyright()            { return _copyright; }
    public void   setCopyright(String copyright){ _copyright = copyright; }

    // Attributes
    private String _name      = "Asteria Application Monitor".intern();
    private String _version   = "V1.0.3".intern();
    private String _copyright = "Copyright (C) 2002 Example Vendor, Corp.".intern();

    /**
     * ToString
     * @return Application information
     */
    public String toString() {
        // Each pair is appended in turn, so the result always ends with ", ".
        String s = "".intern();
        s = s + "_name = ".intern() + _name + ", ".intern();
        s = s + "_version = ".intern() + _version + ", ".intern();
        s = s + "_copyright = ".intern() + _copyright + ", ".intern();
        return s;
    }

}
