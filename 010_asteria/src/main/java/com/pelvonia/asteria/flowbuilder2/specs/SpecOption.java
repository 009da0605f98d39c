/*
 * Holds the switches that control what a generated spec includes. The reference searches for
 * flows, functions, external variables and defsets default to true, and so do statistics. History
 * and the printable version default to false. The setters are package-private, so only code in
 * this package, such as the output dialog, can change a SpecOption after it is built.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

public class SpecOption
{
    private boolean _bFlowRef      = true;
    private boolean _bFunctionRef  = true;
    private boolean _bExVarRef     = true;
    private boolean _bDefsetRef    = true;
    private boolean _bHistory      = false;
    private boolean _bPrint        = false;
    private boolean _bStatistics   = true;

    /**
     * Turns all four reference searches on.
     */
    public SpecOption()
    {
        this(true, true, true, true);
    }
    /**
     * Sets only the four reference flags; history, print and statistics keep their field defaults
     * (false, false, true).
     */
    public SpecOption(boolean bFlowRef,   boolean bFunctionRef,  boolean bExVarRef,   boolean bDefsetRef)
    {
        _bFlowRef      = bFlowRef;
        _bFunctionRef  = bFunctionRef;
        _bExVarRef     = bExVarRef;
        _bDefsetRef    = bDefsetRef;
    }

    public boolean isSearchFlowRef()
    {
        return _bFlowRef;
    }
    /**
     * Package-private, like every setter here, so callers outside the package get a read-only
     * view.
     */
    void setSearchFlowRef(boolean value)
    {
        _bFlowRef = value;
    }
    public boolean isSearchFunctionRef()
    {
        return _bFunctionRef;
    }
    void setSearchFunctionRef(boolean value)
    {
        _bFunctionRef = value;
    }
    public boolean isSearchExVarRef()
    {
        return _bExVarRef;
    }
    void setSearchExVarRef(boolean value)
    {
        _bExVarRef = value;
    }
    public boolean isSearchDefsetRef()
    {
        return _bDefsetRef;
    }
    void setSearchDefsetRef(boolean value)
    {
        _bDefsetRef = value;
    }
    public boolean isHistory()
    {
        return _bHistory;
    }
    /**
     * Defaults to false; the dialog sets it from its history checkbox, which stays disabled and
     * cleared unless the root is under version control.
     */
    void setHistory(boolean value)
    {
        _bHistory = value;
    }
    /**
     * Whether make printable version.
     *
     * @return
     */
    public boolean isPrint()
    {
        return _bPrint;
    }
    void setPrint(boolean value)
    {
        _bPrint = value;
    }
    /**
     * Whether to include statistics.
     *
     * @return
     */
    public boolean isStatistics()
    {
        return _bStatistics;
    }
    void setStatistics(boolean value)
    {
        _bStatistics = value;
    }
}
