/*
 * Describes one connection type parsed from configuration and converts between stored
 * ConnectionEntry objects and editable ConnectionWrapper properties. setupWrapper copies an
 * entry's direct values, parameters and parameter maps into a wrapper's plain and category
 * properties. createEntry goes the other way, instantiating the configured entry class. The
 * timeout is held in seconds in the wrapper and in milliseconds in the entry. Types sort by their
 * parse index. The read-only and test flags are set only through package-private setters.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConnectionMetaData extends BaseObjectMetaData implements Comparable {
    /**
     * Class name that createEntry instantiates through ClassUtil, with the wrapper's name.
     */
    private String _entryClass = null;
    /**
     * Position in parse order, starting at 1. compareTo sorts by this alone.
     */
    private int _index = 0;
    private boolean _bReadOnly = false;
    private boolean _bTestEnabled = false;

    public String getEntryClass() {
        return _entryClass;
    }

    void setEntryClass(String clazz) {
        _entryClass = clazz;
    }

    public int getIndex() {
        return _index;
    }

    void setIndex(int n) {
        _index = n;
    }

    @Override
    public Transferable getTransferable() {
        return null;
    }

    @Override
    protected BaseObject createObject() {
        return new ConnectionWrapper(this);
    }

    public File getHelpFile() {
        return null;
    }

    /**
     * Creates a wrapper through the base factory, which calls createObject, then attaches the
     * entry it came from.
     */
    public ConnectionWrapper newInstance(ConnectionEntry entry) {
        ConnectionWrapper ret = (ConnectionWrapper)newInstance();
        ret.setConnectionEntry(entry);
        return ret;
    }

    public boolean isReadOnly() {
        return _bReadOnly;
    }

    void setReadOnly(boolean b) {
        _bReadOnly = b;
    }

    public boolean isTestEnabled() {
        return _bTestEnabled;
    }

    void setTestEnabled(boolean b) {
        _bTestEnabled = b;
    }

    public void setDefaultIcon(String name) {
        setIcon(IconConstants.getImageIcon(name));
    }

    /**
     * For each property, a direct entry value wins. Otherwise LogLevel is read from the "level"
     * map under key "", and any other property from the "Param" map under its own name. Keys found
     * that way go into paramProp, so the category pass below skips them in every category map and
     * does not show them twice.
     */
    void setupWrapper(ConnectionWrapper ret, ConnectionEntry entry) {
        ret.setName(entry.getName());
        
        Set paramProp = null;

        Iterator it = ret.getProperties(true);
        while (it.hasNext()) {
            Property prop = (Property)it.next();
            String value = entry.getValue(prop.getName());
            if (value == null) {
                String pname = (prop.getName().equals("LogLevel") ? "level" : "Param");
                String key = (prop.getName().equals("LogLevel") ? "" : prop.getName());
                Map map = entry.getParam(pname);
                if (map != null) {
                    value = (String)map.get(key);
                    if (value != null) {
                        if (paramProp == null) {
                            paramProp = new HashSet();
                        }
                        paramProp.add(key);
                    }
                }
            }
            
            if (value != null) {
                // the entry holds the timeout in milliseconds, the property in seconds
                if (prop.getName().equals("timeout")) {
                    try {
                        int n = Integer.parseInt(value);
                        value = Integer.toString(n/1000);
                    } catch (NumberFormatException e) {
                        // pass
                    }
                }
                // A rejected value is only printed. The property keeps its old value and the loop
                // continues.
                try {
                    prop.setValueAsString(value, false);
                } catch (PropertyException e) {
                    e.printStackTrace();
                }
            }
        }
        
        it = ret.getAdditionalProperties();
        while (it.hasNext()) {
            AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
            if (!(api instanceof CategoryProperty)) {
                continue;
            }

            CategoryProperty prop = (CategoryProperty)api;
            // A category property without both a key and a value property is a configuration
            // error.
            if (prop.getKeyProperty() == null || !(prop.getValueProperty() != null)) {
                throw new IllegalStateException();
            }
            // Rows are cleared even when the entry has no map for this category, so rows from an
            // earlier setup do not remain.
            prop.clearItems();

            Map map = entry.getParam(prop.getName());
            if (map == null) {
                continue;
            }
            Iterator it2 = map.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry me = (Map.Entry)it2.next();
                String key = (String)me.getKey();
                String value = (String)me.getValue();
                if (paramProp != null && paramProp.contains(key)) {
                    continue;
                }

                CategoryItem item = prop.createNewItem();
                item.setValue(prop.getKeyProperty().getName(), key);
                item.setValue(prop.getValueProperty().getName(), value);

                prop.addItem(item);
            }
        }
    }

    /**
     * An entry class that cannot be instantiated raises IllegalStateException. For each property,
     * the entry first tries a named field. When setValue returns false, the value is stored as a
     * "Param" parameter instead.
     */
    public ConnectionEntry createEntry(ConnectionWrapper cw) {
        ConnectionEntry ret = (ConnectionEntry)ClassUtil.newInstance(_entryClass, cw.getName());
        if (ret == null) {
            throw new IllegalStateException();
        }
        
        Iterator it = cw.getProperties(true);
        while (it.hasNext()) {
            Property prop = (Property)it.next();
            String name = prop.getName();
            String value = prop.getValueAsString();

            if (name.equals("timeout")) {
                try {
                    int n = Integer.parseInt(value);
                    // Seconds become milliseconds, e.g. "30" becomes "30000". A non-numeric value
                    // passes through unchanged.
                    value = Integer.toString(n*1000);
                } catch (NumberFormatException e) {
                    // pass
                }
            }
            if (!ret.setValue(name, value)) {
                ret.addParam("Param", name, value);
            }
        }

        it = cw.getAdditionalProperties();
        while (it.hasNext()) {
            AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
            if (!(api instanceof CategoryProperty)) {
                continue;
            }

            CategoryProperty prop = (CategoryProperty)api;
            if (prop.getKeyProperty() == null || !(prop.getValueProperty() != null)) {
                throw new IllegalStateException();
            }

            // Each category row becomes a parameter under the category's name, keyed by the item's
            // name. A null value is written as an empty string.
            for (int i = 0; i < prop.getRowCount(); i ++) {
                CategoryItem item = prop.getItem(i);
                String name = item.getName();
                Object o = item.getValue(prop.getValueProperty().getName());
                String value = (o == null ? "" : o.toString());
                ret.addParam(prop.getName(), name, value);
            }
        }
        return ret;
    }

    /**
     * Orders types by parse index. A non-ConnectionMetaData argument throws ClassCastException
     * from the cast.
     */
    public int compareTo(Object o) {
        ConnectionMetaData meta = (ConnectionMetaData)o;
        return (this.getIndex() < meta.getIndex() ? -1 : (this.getIndex() > meta.getIndex() ? 1 : 0));
    }

    /**
     * False when this type needs a licence and the current root context's licence info lacks it.
     * Without a root context or licence info the type counts as licensed, as in ConnectionTreeModel.
     */
    public boolean hasLicense() {
        String license = getRequiredLicense();
        if (!StringUtil.isEmpty(license)) {
            RootContext rootContext = Application.getInstance().getCurrentRootContext();
            if (rootContext != null) {
                LicenseInfo licenseInfo = rootContext.getLicenseInfo();
                if (licenseInfo != null && !licenseInfo.hasLicense(license)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the display name, so anything that renders the type through toString shows that
     * name.
     */
    public String toString() {
        return getDisplayName();
    }
}
