/*
 * Turns a connection entry's parameter map and pool flag into JNDI settings, rebuilding both on
 * init and on every change. Callers that open connections use getEncodedJNDIProperties, which
 * copies the stored properties and percent-encodes spaces in the provider URL.
 */
package com.pelvonia.asteria.connection;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class JNDIConnectionEntry extends ConnectionEntry {
    public static final String TYPE = "JNDIConnection";

    public static final String PROP_PARAM = "Param";

    public static final String PROP_POOL = "pool";

    private Properties _jndi_props;

    static final long serialVersionUID = -3138085057379156715L;

    private static final String WHITE_SPACE = " ";
    
    private static final String PERCENT_20 = "%20"; 
    
    public JNDIConnectionEntry() {
        this._jndi_props = new Properties();
    }

    public JNDIConnectionEntry(String name) {
        super("JNDIConnection", name);
        this._jndi_props = new Properties();
    }

    protected void doInit() throws ConnectionException {
        initJNDIProperties();
        initPool();
    }

    private void initJNDIProperties() {
        // Cleared first so names removed from the parameter map do not linger after onChange.
        this._jndi_props.clear();
        Map<String, Object> map = getParam("Param");
        if (map != null) {
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String name = entry.getKey();
                String value = (String)entry.getValue();
                // Entries with a null or empty name are skipped. Values are cast to String, so a
                // non-string value fails with ClassCastException.
                if (name != null && name.length() > 0)
                    this._jndi_props.put(name, value);
            }
        }
    }

    private void initPool() {
        String pool = getValue("pool");
        // Pooling is on by default: a missing or empty value, or "true" in any case, enables it,
        // and any other text, such as "no", disables it.
        if (pool != null && pool.length() != 0 && !pool.equalsIgnoreCase("true")) {
            setPool(false);
        } else {
            setPool(true);
        }
    }

    public Properties getJNDIProperties() {
        return this._jndi_props;
    }

    public Properties getEncodedJNDIProperties() {  
        Properties newProps = new Properties();
        
        Iterator<Object> keys = this._jndi_props.keySet().iterator();
        
        while(keys.hasNext()){
            String key = (String)keys.next();
            String value = this._jndi_props.getProperty(key);
            newProps.setProperty(key, value);
           
        } 
        
        String urlString = newProps.getProperty("java.naming.provider.url");  
        if( urlString != null && urlString.indexOf(WHITE_SPACE) !=0){ 
            urlString = urlString.replaceAll(WHITE_SPACE, PERCENT_20);
            newProps.setProperty("java.naming.provider.url", urlString);
        }  
        
        return newProps;
    }
    
    protected boolean isSupportProperty(String name, int type) {
        if (super.isSupportProperty(name, type))
            return true;
        // Param is accepted as a type 3 property and pool as a type 1 property, on top of what the
        // superclass supports.
        if (type == 3 && "Param".equals(name))
            return true;
        if (type == 1 && "pool".equals(name))
            return true;
        return false;
    }

    public void onChange() {
        initJNDIProperties();
        initPool();
    }
}
