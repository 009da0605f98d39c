/*
 * Names a connection by type and connection name for a flow component. The name is set later
 * through setValue or copied by assign, and getEntry resolves it at run time through the execute
 * context. Equality and hashing both derive from the type and name, and a separate use flag
 * defaults to on.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public class ConnectionProperty implements Property, Cloneable {

    private String _name = null;
    private String _connectionType = null;
    private String _connectionName = null;
    private boolean _required = false;
    private boolean _bUse = true;
    private String _oldConnectionType = null;

    /**
     * The two-argument form makes the property required and leaves the old connection type null.
     */
    public ConnectionProperty(String type, String name) {
        this(type, name, true);
    }

    public ConnectionProperty(String type, String name, boolean required) {
        this(type, name, required, null);
    }

    public ConnectionProperty(String type, String name, boolean required, String oldConnectionType) {
        _connectionType = type;
        _name = name;
        _required = required;
        _oldConnectionType = oldConnectionType;
    }

    public String getName() {
        return _name;
    }

    public PropertyType getType() {
        return PropertyType.CONNECTION;
    }

    public String getConnectionType() {
        return _connectionType;
    }

    public String getOldConnectionType() {
        return _oldConnectionType;
    }

    public boolean isRequired() {
        return _required;
    }

    public boolean isMapable() {
        return false;
    }

    public String toString() {
        // Gives "type.name"; for example, type X with no name set yields "X.null".
        return _connectionType + "." + _connectionName;
    }

    public String getValue() {
        return _connectionName;
    }

    public String getConnectionName() {
        return _connectionName;
    }

    public void setValue(String name) {
        _connectionName = name;
    }

    public boolean isNull() {
        return _connectionName == null;
    }

    public void init(ExecuteContext xcon) {
        return;
    }

    /**
     * Hashes the same "type.name" string that toString builds, so equal properties hash alike.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object v) {
        if (v == this) {
            return true;
        }
        if (!(v instanceof ConnectionProperty)) {
            return false;
        }
        ConnectionProperty cp = (ConnectionProperty) v;
        if (cp.getConnectionType().equals(_connectionType) == false) {
            return false;
        }
        // An unset name on either side makes the two unequal, even when both are unset; without a
        // name only the identical instance matches.
        if (cp.getConnectionName() == null || _connectionName == null) {
            return false;
        }
        return cp.getConnectionName().equals(_connectionName);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException();
        }
    }

    public void assign(Property prop) {
        // Only a property with the same name may be assigned, and then just the connection name is
        // copied, leaving the type, required flag and use flag untouched.
        if (prop.getName().equals(this.getName()) == false) {
            throw new IllegalStateException();
        }
        ConnectionProperty cp = (ConnectionProperty) prop;
        this._connectionName = cp._connectionName;
    }

    public ConnectionEntry getEntry(ExecuteContext xcon) {
        try {
            // A FlowException from the lookup yields null, so callers must check the result.
            return xcon.getConnection(this).getEntry();
        } catch (FlowException ex) {
            return null;
        }
    }

    public boolean isUse() {
        return _bUse;
    }

    public void setUse(boolean flg) {
        _bUse = flg;
    }
}
