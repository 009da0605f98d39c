/*
 * Names a target flow as one string of project, separator and flow, where the separator is the
 * first tab or dot. getProjectName and getFlowName split the current value with the static
 * parsers. The two check flags are carried over by the shallow clone and by assign. The property
 * is not mapable unless the three-argument constructor says so, and the one-argument constructor
 * makes it required.
 */
package com.pelvonia.asteria.flowlibrary2.property;

public class SubFlowProperty extends StringProperty {

    private boolean _bCheckTarget = true;

    /**
     * Whether the project compile rejects a target flow that has checkpoints enabled (error 2604).
     * On by default; referrers that start the target as a request of its own turn it off.
     */
    private boolean _bCheckPointCompileCheck = true;

    public SubFlowProperty(String name) {
        super(name, true, false, null);
    }

    public SubFlowProperty(String name, boolean required) {
        super(name, required, false, null);
    }

    public SubFlowProperty(String name, boolean required, boolean mapable) {
        super(name, required, mapable, null);
    }

    @Override
    public PropertyType getType() {
        return PropertyType.SUBFLOW;
    }

    public String getProjectName() {
        if (isNull()) return(null);
        String value = strValue();
        return(parseProjectName(value));
    }

    public String getFlowName() {
        if (isNull()) return(null);
        String value = strValue();
        return(parseFlowName(value));
    }

    public Object clone() {
        SubFlowProperty ret = (SubFlowProperty)super.clone();
        return(ret);
    }

    public void assign(Property prop) {
        super.assign(prop);
        // The cast requires prop to be a SubFlowProperty; any other type fails with
        // ClassCastException after the base class has already copied the macro and value.
        SubFlowProperty sp = (SubFlowProperty)prop;
        this._bCheckTarget = sp._bCheckTarget;
        this._bCheckPointCompileCheck = sp._bCheckPointCompileCheck;
    }

    public boolean isCheckTarget() {
        return this._bCheckTarget;
    }

    public void setCheckTarget(boolean bCheckTarget) {
        this._bCheckTarget = bCheckTarget;
    }

    public boolean isNeedCheckPointCompileCheck() {
        return this._bCheckPointCompileCheck;
    }

    public void setCheckPointCompileCheck(boolean bCheck) {
        this._bCheckPointCompileCheck = bCheck;
    }

    /**
     * Returns the text before the first tab or dot, or null when neither occurs: "sales.order" and
     * "sales\torder" both give "sales", while "order" gives null.
     */
    public static String parseProjectName(String value) {
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if (c == '\t') return(value.substring(0, i));
            else if (c == '.') return(value.substring(0, i));
        }
        return(null);
    }

    /**
     * Returns the text after the first tab or dot, or the whole value when neither occurs:
     * "sales.order" gives "order", "sales\t" gives "", and "order" gives "order".
     */
    public static String parseFlowName(String value) {
        int len = value.length();
        for ( int i = 0; i < len; i++ )
        {
            char c = value.charAt(i);
            if ( '\t' == c ) {
                return( (i + 1 == len)? "": value.substring(i + 1) );
            } else if ( '.' == c ) {
                return(value.substring(i + 1));
            }
        }
        return(value);
    }
}
