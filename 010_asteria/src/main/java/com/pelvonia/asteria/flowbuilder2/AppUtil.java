/*
 * Static helpers that read the application's current state and its configuration files. The
 * current-object getters ask the Application singleton for its current context and then find the
 * flow, mapping or binder that belongs to it. The property helpers read a .properties file from
 * the configuration directory or the user profile directory into a fresh Properties object on
 * every call, and writers store the whole set back. The remaining helpers build file paths and
 * keys from client path settings and root nodes.
 */
package com.pelvonia.asteria.flowbuilder2;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.namedef.NameDefList;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AppUtil {
    
	/**
     * getCurrentFlow is returns current selected {@link Flow} object.
     */
    public static Flow getCurrentFlow() {
        Application app = Application.getInstance();
        Context c = app.getCurrentContext();
        // Returns null when no flow context is found for the current context.
        FlowContext fc = ContextUtil.getFlowContext(c);
        return fc == null ? null : fc.getFlow();
    }
    
    /**
     * getCurrentMappings is returns current selected {@link Mappings} object,
     * or null if the current context is not a mapping context.
     */
    public static Mappings getCurrentMappings() {
        Application app = Application.getInstance();
        Context c = app.getCurrentContext();
        // Only a context that is itself a MappingContext counts here, unlike the flow and binder
        // getters, which go through ContextUtil.
        if(c instanceof MappingContext) {
        	return ((MappingContext)c).getMappings();
        }
        else {
        	return null;
        }
    }
    
	public static Binder getCurrentBinder() {
		Application app = Application.getInstance();
		Context c = app.getCurrentContext();
        BinderContext bc = ContextUtil.getBinderContext(c);
        return bc == null ? null : bc.getBinder();
	}
    
    /**
     * getSystemVariables is returns system variables as an array,
     * taken from Application.getInstance().getSystemVarDef().
     */
    public static NameDef[] getSystemVariables() {
        Application app = Application.getInstance();
        NameDefList varDef = app.getSystemVarDef();
        // The array is sized from size() and then filled from the iterator, so this relies on the
        // iterator yielding exactly size() definitions.
        NameDef[] ret = new NameDef[varDef.size()]; 
        int idx = 0;
        for (Iterator it = varDef.getNameDefinitions(); it.hasNext(); ) {
            NameDef nd = (NameDef)it.next();
            ret[idx++] = nd;
        }
        return ret;
    }
    
    /**
     * getSystemVar is returns system variable have specified name,
     * looked up in Application.getInstance().getSystemVarDef().
     */
    public static NameDef getSystemVar(String name) {
        Application app = Application.getInstance();
        NameDefList varDef = app.getSystemVarDef();
        for (Iterator it = varDef.getNameDefinitions(); it.hasNext(); ) {
            NameDef nd = (NameDef)it.next();
            // This is a linear, case-sensitive scan that returns the first definition whose name
            // matches, or null if none matches.
            if(nd.getName().equals(name)) {
                return nd;
            }
        }
        return null;
    }
    
    /**
     * getMenuAction is returns {@link Action} of specified menu key.
     * This is alias for Application.getInstance().getMenuProvider().getAction().
     */
    public static Action getMenuAction(final String key) {
        Action ret = Application.getInstance().getMenuProvider().getAction(key);
        // When no action is registered for the key, a new placeholder action is returned, so
        // callers never get null. Triggering it shows an error naming the missing key.
        if(ret == null) {
            ret = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MessageDialog.showError("Menu not found: "+key);
                }
            };
        }
        return ret;
    }
    
    public static File getUserRootDir() {
        return ClientPathManager.getUserRootDir();
    }
    
    public static File getUserProfileDir() {
        return ClientPathManager.getUserProfileDir();
    }
    
    public static String getPropertiesValue(String filename, String key) {
        return getPropertiesValue(filename, key, null);
    }
    
    public static String getPropertiesValue(String filename, String key, String def) {
        File f = new File(Application.getInstance().getConfDir(), filename);
        // The file is read again on each call, and a missing file yields an empty set, so the
        // default is returned.
        Properties props = getProperties(f);
        String ret = props.getProperty(key);
        return ret != null ? ret : def;
    }
    
    public static String getLocalizedPropertiesValue(String filename, String key) {
        return getLocalizedPropertiesValue(filename, key, null);
    }
    
    public static String getLocalizedPropertiesValue(String filename, String key, String def) {
        File f = new File(Application.getInstance().getConfDir(), filename);
        Properties props = getProperties(f);
        
        Locale l = Locale.getDefault();
        StringBuffer buf = new StringBuffer();
        // For key "title" and default locale ja_JP, "title.ja_JP" is tried first and "title" is
        // the fallback.
        buf.append(key).append(".").append(l.toString());
        String ret = props.getProperty(buf.toString());
        if(ret == null) {
            ret = props.getProperty(key);
        }
        
        return ret != null ? ret : def;
    }
    
    public static void setPropertiesValue(String filename, String key, String value) {
        File f = new File(Application.getInstance().getConfDir(), filename);
        // Existing entries are loaded first so that the store below rewrites the whole file with
        // them plus the new value. Properties.store does not keep the file's earlier comments or
        // layout, and setProperty rejects a null value with a NullPointerException.
        Properties props = getProperties(f);
        props.setProperty(key, value);
        
        try {
            OutputStream os = new FileOutputStream(f);
            try {
                props.store(os, null);
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            // Write failures are printed, not thrown, so a caller cannot tell whether the value
            // was saved.
            e.printStackTrace();
        }
    }
    
    public static void saveUserProperties(Properties props, String filename) {
        File f = new File(getUserProfileDir(), filename);
        
        try {
            // The file is overwritten with only the given properties, and any keys not in props
            // are lost.
            OutputStream os = new FileOutputStream(f);
            try {
                props.store(os, null);
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Properties getProperties(String filename) {
        File f = new File(Application.getInstance().getConfDir(), filename);
        return getProperties(f);
    }
    
    public static Properties getUserProperties(String filename) {
        File f = new File(getUserProfileDir(), filename);
        return getProperties(f);
    }
    
    private static Properties getProperties(File f) {
        Properties props = new Properties();
        // A missing file gives an empty Properties, never null. If load fails partway, the keys
        // read before the failure are kept.
        if(f.exists()) {
            try {
                InputStream is = new FileInputStream(f);
                try {
                    props.load(is);
                }
                finally {
                    is.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return props;
    }
    
    public static File getHelpFile(String type, String name) {
        StringBuffer buf = new StringBuffer(128);
        // For type "task" and name "Foo", this builds <docs
        // path>/flow/designer/reference/task/Foo.html using '/' separators.
        buf.append(ClientPathManager.getDocsPath())
           .append("/flow/designer/reference/")
           .append(type)
           .append('/')
           .append(name)
           .append(".html");
        return new File(buf.toString());
    }

    public static String getRootContextKey(RootContext rc) {
        if(rc instanceof ServerHomeNode) {
            StringBuffer buf = new StringBuffer();
            ServerHomeNode hn = (ServerHomeNode)rc;
            String host = hn.getHost();
            // Any part from the first ':' on, such as a port, is cut off, so "srv:8080" becomes
            // "srv".
            if(host.indexOf(':') != -1) {
                host = host.substring(0, host.indexOf(':'));
            }
            buf.append(host).append('_');
            
            // drop the leading character and replace '/' with '_'
            buf.append(hn.getCanonicalUserName().substring(1).replace('/','_'));

            return buf.toString();
        }
        else if(rc instanceof LocalHomeNode) {
            LocalHomeNode hn = (LocalHomeNode)rc;
            String filename = hn.getBaseDir().toString();
            // The path "C:\work\flows" becomes "C__work_flows".
            return filename.replace('\\','_').replace(':','_');
        }
        // Root contexts of any other type have no key.
        return null;
    }
}
