/*
 * Static helpers that plugins use to reach the running builder: message dialogs, the current root
 * context's connection provider and file manager, project-relative file path properties, undo
 * state and an HTTP client that follows the proxy settings. Most calls look up the current context
 * from Application on every call, so results follow whichever context is active at that moment.
 * File operations and pluginCall require the current root context to be a HomeNode and throw an
 * IOException carrying a resource message otherwise, while connection lookups fall back to empty
 * arrays when no context exists. configureFileProperty and getFilePath work as a pair: the first
 * may store a path relative to the project directory, and the second rebuilds the full path from
 * it.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * All members are static and the class holds no fields, so every call reads the application's
 * current state afresh.
 */
public class PluginUtil {

    public static File getUserDir() {
        return AppUtil.getUserProfileDir();
    }

    public static JFrame getApplicationFrame() {
        return Application.getInstance().getMainFrame();
    }

    public static void showError(String msg) {
        MessageDialog.showError(msg);
    }

    public static void showWarning(String msg) {
        MessageDialog.showWarning(msg);
    }

    public static void showMessage(String msg) {
        MessageDialog.showMessage(msg);
    }

    public static int showConfirm(String msg, int optionType) {
        return MessageDialog.showConfirm(msg, optionType);
    }

    /**
     * Copies src's rows into dest only when they differ, comparing row by row with
     * equalsIgnoreOwner. Returns null when nothing changed, otherwise the undoable edit from
     * setItemList, which a caller can register for undo. Each item is cloned with dest passed to
     * clone, so the new rows are built for dest instead of reusing src's items.
     */
    public static UndoableEdit updateCategoryProperty(CategoryProperty dest, CategoryProperty src) {
        if (compareCategoryProperty(dest, src))
            return null;

        dest.getItemList();
        List newList = new ArrayList();
        for (int i = 0; i < src.getRowCount(); i++)
            newList.add(src.getItem(i).clone(dest));
        return dest.setItemList(newList);
    }

    /**
     * Returns an empty array instead of failing when there is no current context; I/O errors from
     * the provider still propagate.
     */
    public static String[] getConnectionNames(String type) throws IOException {
        ConnectionProvider cp = getCurrentConnectionProvider();
        if (cp == null)
            return new String[0];
        return cp.getConnectionNames(type);
    }

    public static String[] getTableNames(String dsname) throws IOException {
        ConnectionProvider cp = getCurrentConnectionProvider();
        if (cp == null)
            return new String[0];
        return cp.getRDBTableList(dsname);
    }

    /**
     * Same empty-array fallback as getConnectionNames; dsname and tblname go straight to the
     * provider.
     */
    public static ColumnInfo[] getTableFields(String dsname, String tblname) throws IOException {
        ConnectionProvider cp = getCurrentConnectionProvider();
        if (cp == null)
            return new ColumnInfo[0];
        return cp.getRDBFieldList(dsname, tblname);
    }

    /**
     * Builds a new SQLTool over the current root context on each call, or returns null when there
     * is no root context.
     */
    public static SQLTool getSQLTool() {
        RootContext rc = Application.getInstance().getCurrentRootContext();
        if (rc == null)
            return null;
        return new SQLTool(rc);
    }

    /**
     * Reads the whole file from disk and passes f.length() as an int for the byte count the file
     * manager saves.
     */
    public static void uploadFile(String filepath, File f) throws IOException {
        InputStream is = new FileInputStream(f);
        uploadFile(filepath, is, (int) f.length());
    }

    /**
     * A null enc encodes with the platform default charset; an unknown charset name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public static void uploadTextFile(String filepath, String text, String enc) throws IOException {
        byte[] data = null;
        if (enc == null)
            data = text.getBytes();
        else
            data = text.getBytes(enc);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        uploadFile(filepath, is, data.length);
    }

    public static InputStream downloadFile(String filepath) throws IOException {
        return getCurrentFileManager().load(filepath);
    }

    /**
     * FileManager deletes by FileInfo rather than by path, so the info is looked up first; the
     * result is whatever delete reports.
     */
    public static boolean deleteFile(String filepath) throws IOException {
        FileManager fm = getCurrentFileManager();
        FileInfo f = fm.getFileInfo(filepath);
        return fm.delete(f);
    }

    public static JFileChooser getFileChooser(String initialDir) throws IOException {
        return getCurrentFileManager().getFileChooser(initialDir);
    }

    public static JFileChooser getFolderChooser(String initialDir) throws IOException {
        return getCurrentFileManager().getFolderChooser(initialDir);
    }

    public static String normalizeFilePath(File f) throws IOException {
        return getCurrentFileManager().normalizeFilePath(f);
    }

    /**
     * Gate for every file operation: only a HomeNode root context has a FileManager, so any other
     * root context, or none at all, becomes an IOException with resource message 2264.
     */
    private static FileManager getCurrentFileManager() throws IOException {
        RootContext rc = Application.getInstance().getCurrentRootContext();
        if (!(rc instanceof HomeNode)) {
            String msg = BuilderInfo.getInstance().getFormatString(2264);
            throw new IOException(msg);
        }

        HomeNode hn = (HomeNode) rc;
        return hn.getFileManager();
    }

    /**
     * Shared by both public upload methods; len is the byte count the caller computed for the
     * stream.
     */
    private static void uploadFile(String filepath, InputStream is, int len) throws IOException {
        getCurrentFileManager().save(filepath, is, len);
    }

    /**
     * True only when both have the same row count and each pair of rows at the same index is equal
     * ignoring owner; two empty properties compare equal.
     */
    private static boolean compareCategoryProperty(CategoryProperty prop1, CategoryProperty prop2) {
        if (prop1.getRowCount() != prop2.getRowCount())
            return false;
        int len = prop1.getRowCount();
        for (int i = 0; i < len; i++) {
            CategoryItem item1 = prop1.getItem(i);
            CategoryItem item2 = prop2.getItem(i);
            if (!item1.equalsIgnoreOwner(item2))
                return false;
        }
        return true;
    }

    /**
     * Returns null when there is no current context, which the public connection lookups turn into
     * empty arrays.
     */
    private static ConnectionProvider getCurrentConnectionProvider() {
        Context context = Application.getInstance().getCurrentContext();
        if (context == null)
            return null;
        return context.getRootContext().getConnectionProvider();
    }

    /**
     * Base directory of the current binder, or null when none is active; used as the root for
     * Relative paths.
     */
    public static String getProjectDir() {
        Binder b = AppUtil.getCurrentBinder();
        return b == null ? null : b.getBaseDirectory();
    }

    /**
     * Stores file f into the filepathProp property of the event's object and adds each property
     * change to e for undo. The path is first normalized by the file manager. When the resolver
     * reads Relative and a project directory exists, a path under that directory is stored
     * relative to it, e.g. base /work/p and file /work/p/data/a.csv store data/a.csv; a path
     * outside it switches the resolver to ProjectOwner and keeps the full path.
     */
    public static void configureFileProperty(BaseObjectUndoableEvent e, File f, String filepathProp, String pathResolverProp)
            throws IOException {
        BaseObject obj = e.getBaseObject();

        PathResolverProperty resolver = (PathResolverProperty) PropertyUtil.getNakedProperty(obj.getProperty(pathResolverProp));
        String filepath = normalizeFilePath(f);
        String baseDir = getProjectDir();

        try {
            if (resolver != null && "Relative".equals(resolver.getValueAsString()) && baseDir != null && baseDir.length() > 0) {
                // Adding the slash before the prefix test stops a sibling such as /work/p2/x from
                // matching base /work/p.
                baseDir += "/";
                if (filepath.startsWith(baseDir))
                    filepath = filepath.substring(baseDir.length());
                else
                    e.addUndo(resolver.setValueAsString("ProjectOwner"));
            }
            e.addUndo(obj.getProperty(filepathProp).setValueAsString(filepath));
        } catch (PropertyException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the object has no filepath property, the stored value as is when there is
     * no resolver property or it is not Relative, and otherwise base + "/" + value, e.g.
     * data/a.csv under /work/p gives /work/p/data/a.csv. With no active binder a Relative value
     * comes back unchanged.
     */
    public static String getFilePath(BaseObject obj, String filepathPropName, String pathResolverPropName) {
        Property filepathProp = obj.getProperty(filepathPropName);
        if (filepathProp == null)
            return null;
        String filepath = filepathProp.getValueAsString();

        Property pathResolverProp = obj.getProperty(pathResolverPropName);
        if (pathResolverProp == null)
            return filepath;

        if ("Relative".equals(pathResolverProp.getValueAsString())) {
            String baseDir = getProjectDir();
            if (baseDir != null)
                filepath = baseDir + "/" + filepath;
        }
        return filepath;
    }

    /**
     * Forwards the request to the HomeNode root context, with the same HomeNode requirement and
     * error message as the file operations.
     */
    public static PluginResponse pluginCall(PluginRequest request) throws IOException {
        RootContext rc = Application.getInstance().getCurrentRootContext();
        if (!(rc instanceof HomeNode)) {
            String msg = BuilderInfo.getInstance().getFormatString(2264);
            throw new IOException(msg);
        }

        HomeNode hn = (HomeNode) rc;
        return hn.pluginCall(request);
    }

    /**
     * False when there is no current undo manager, otherwise whether that manager reports an
     * operation in progress.
     */
    public static boolean inUndoProcess() {
        UndoManager um = UndoManager.getCurrentUndoManager();
        return um != null ? um.inProcess() : false;
    }

    /**
     * Returns null when the root context has no ProjectManager.
     */
    public static ProjectListProvider getProjectListProvider() {
        RootContext rc = Application.getInstance().getCurrentRootContext();
        ProjectManager pm = rc.getProjectManager();
        return pm == null ? null : pm.getProjectListProvider();
    }

    /**
     * Runs a GET through getHttpClient so the proxy settings apply, then hands the response body
     * stream to the caller; the status code is not inspected here.
     */
    public static InputStream getResourceStream(URL url) throws IOException {
        HttpClient client = getHttpClient();
        GetMethod method = new GetMethod(url.toString());
        client.executeMethod(method);
        return method.getResponseBodyAsStream();
    }

    /**
     * Returns a plain HttpClient when neither an http nor an https proxy is configured. Otherwise
     * the returned client chooses the proxy for each request from the URI scheme at execute time,
     * asking the captured ProxySetting again on every call, so one client can reach http and https
     * targets through different proxies.
     */
    public static HttpClient getHttpClient() {

        final ProxySetting setting = Application.getInstance().getProxySetting();

        ProxyInfo httpProxy = setting.getProxyInfo("http");
        ProxyInfo sslProxy = setting.getProxyInfo("https");

        new HttpClient();
        if (httpProxy == null && sslProxy == null) {
            return new HttpClient();
        }

        return new HttpClient() {
            public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state)
                    throws IOException, HttpException {
                HostConfiguration hc = hostconfig;
                HttpState hs = state;
                // A null method is passed to HttpClient without any proxy changes.
                if (method != null) {
                    // Select the proxy for each scheme of the uri:
                    if (hc == null)
                        hc = getHostConfiguration();
                    if (hs == null)
                        hs = getState();
                    String scheme = method.getURI().getScheme();
                    if (scheme != null) {
                        ProxyInfo proxy = setting.getProxyInfo(scheme);
                        // No proxy for this scheme means a direct connection, and proxy
                        // credentials set for an earlier scheme are cleared so they are not sent.
                        if (proxy == null) {
                            hc.setProxyHost(null);
                            // clear proxy credential
                            hs.clearProxyCredentials();
                        } else {
                            // Reconfigures only when host or port differ from the current proxy,
                            // so repeated requests to the same proxy keep the existing setup and
                            // credentials.
                            if (!proxy.getHost().equals(hc.getProxyHost()) || proxy.getPort() != hc.getProxyPort()) {
                                hc.setProxy(proxy.getHost(), proxy.getPort());

                                // Credentials are registered only when both user name and password
                                // are set, scoped to this proxy's host, port and realm; preemptive
                                // authentication then sends them without waiting for a proxy
                                // challenge.
                                if (proxy.getUserName() != null && proxy.getPassword() != null) {
                                    AuthScope auth = new AuthScope(proxy.getHost(), proxy.getPort(), proxy.getRealm());
                                    UsernamePasswordCredentials cred = new UsernamePasswordCredentials(proxy.getUserName(),
                                            proxy.getPassword());

                                    // set proxy credential
                                    hs.setProxyCredentials(auth, cred);
                                    getParams().setAuthenticationPreemptive(true);
                                }
                            }
                        }
                    }
                }

                return super.executeMethod(hc, method, hs);
            }
        };
    }

}
