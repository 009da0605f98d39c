/*
 * Lists or clears server-side caches, chosen by the required "type" parameter (matched
 * case-insensitively). The static block registers list and clear under the "cache" controller name
 * when the class loads. list fills an array of entries for projects, for function libraries parsed
 * from .xmp files under the user's home directory, or for connection pool items visible to the
 * caller. clear empties the project cache, the general connection pool, or the access-control
 * data. An unknown type raises a bad-request RestException. Success sets a SuccessResponse on the
 * context.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.connection.ConnectionPool;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibHandler;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.SAXParseBreakException;
import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.tools.ant.DirectoryScanner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CacheController extends FlowServiceControllerBase {

    private static final String CONTROLLER_NAME = "cache";

    static {
        // 対応するMethodを登録します.
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "clear", 2);
    }

    public void list() throws RestException {
        ContentsContext context = getContext();
        String type = getRequiredParameter(context, "type");
        // 結果を組み立てます
        ResponseMap data = new ResponseMap();
        ResponseArray list = new ResponseArray();
        // The array is keyed by the type text as sent, so type=PROJECT puts the entries under
        // "PROJECT", not "project".
        data.putResponseArray(type, list);

        if (type.equalsIgnoreCase("project")) {
            Project[] projectList = FlowEngine.getProjectCache().getCacheList();
            int n = projectList.length;
            for (int i = 0; i < n; i++) {
                ResponseMap map = new ResponseMap();
                map.putString("owner", projectList[i].getOwnerName());
                map.putString("name", projectList[i].getName());
                list.add(map);
            }

        } else if (type.equalsIgnoreCase("function")) {
            // Every function entry takes its owner from the current user's canonical name, not
            // from the file it came from.
            String owner = getUser().getCanonicalName();
            FunctionLibInfo[] functionList = getFunctionList();

            int n = functionList.length;
            for (int i = 0; i < n; i++) {
                // One entry per function, so a library file defining three functions yields three
                // entries sharing the same file path.
                for (int j = 0; j < functionList[i].getFunctionCount(); j++) {
                    ResponseMap map = new ResponseMap();
                    map.putString("owner", owner);
                    map.putString("file", functionList[i].getFilePath());
                    map.putString("name", functionList[i].getFunctionName(j));
                    list.add(map);
                }
            }

        } else if (type.equalsIgnoreCase("connection")) {
            // Item positions 0 to 4 hold kind, type, name, use count and last-used date, in the
            // order getConnectionList builds them.
            ListItem.Item[] connectionList = getConnectionList();
            int n = connectionList.length;
            for (int i = 0; i < n; i++) {
                ResponseMap map = new ResponseMap();
                map.putString("owner", connectionList[i].getItem(0));
                map.putString("type", connectionList[i].getItem(1));
                map.putString("name", connectionList[i].getItem(2));
                map.putString("count", connectionList[i].getItem(3));
                map.putString("lastUsedDate", connectionList[i].getItem(4));
                list.add(map);
            }
        } else {
            // Nothing has been set on the context yet, so the bad-request error replaces the whole
            // reply.
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,
                    "Unsupported type.");
        }

        getContext().setContents(new SuccessResponse(data));
    }

    public void clear() throws RestException {
        ContentsContext context = getContext();
        String type = getRequiredParameter(context, "type");
        if (type.equalsIgnoreCase("project")) {
            FlowEngine.getProjectCache().clear();

        } else if (type.equalsIgnoreCase("connection")) {
            getGeneralConnectionManager().clearPool();

        } else if (type.equalsIgnoreCase("user")) {
            // The "user" type clears the engine's access-control data; "function" is listable but
            // has no clear branch here.
            FlowEngine.clearAAC();

        } else {
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,
                    "Unsupported type.");
        }

        // Clearing returns success with no data.
        getContext().setContents(new SuccessResponse(null));
    }

    /**
     * Scans the user's home directory recursively for .xmp files (case-sensitive) and parses each
     * with a fresh SAX reader and FunctionLibHandler. It returns the libraries the handler
     * produced, in scan order. Any failure becomes a SERVER_ERROR RestException carrying the
     * original message.
     */
    private FunctionLibInfo[] getFunctionList() throws RestException {
        // ユーザーコンテキストの取得
        try {
            User user = getUser();
            File home = new File(user.getHomeDirectory());
            // ファイルの一覧を取得します.
            DirectoryScanner ds = new DirectoryScanner();
            ds.setBasedir(user.getHomeDirectory());
            ds.setCaseSensitive(true);
            ds.setIncludes(new String[] { "**/*.xmp" });
            ds.scan();

            String[] files = ds.getIncludedFiles();

            // No matching files short-circuits to an empty array before a SAX parser is created.
            if (files == null || files.length == 0) {
                // ファイル一覧 empty
                return new FunctionLibInfo[0];
            }

            SAXUtil sax = SAXUtil.newInstance();
            // 一時データを作ります.
            FunctionLibInfo[] ret = new FunctionLibInfo[files.length];
            int idx = 0;
            int n = files.length;
            for (int i = 0; i < n; i++) {
                // Backslashes become slashes so the reported path, relative to home, looks the
                // same on every platform; the file is opened by joining it to home.
                String filepath = files[i].replace('\\', '/');

                // parserの作成
                XMLReader reader = sax.newXMLReader();
                // handler の作成
                FunctionLibHandler h = new FunctionLibHandler(filepath, true);

                reader.setContentHandler(h);
                // ファイルからデータの取得
                InputStream is = new BufferedInputStream(new FileInputStream(
                        new File(home, filepath)));

                // The finally block closes the stream whether parsing succeeds or fails.
                try {
                    reader.parse(new InputSource(is));

                } catch (SAXParseBreakException e) {
                    throw new RestException(Const.ErrorType.SERVER_ERROR, e
                            .getMessage());

                } catch (SAXException e) {
                    throw new RestException(Const.ErrorType.SERVER_ERROR, e
                            .getMessage());

                } catch (IOException e) {
                    throw new RestException(Const.ErrorType.SERVER_ERROR, e
                            .getMessage());

                } finally {
                    is.close();
                }

                FunctionLibInfo info = h.getFunctionLibInfo();
                // Files for which the handler produced no library are skipped; idx counts only
                // kept entries.
                if (info != null) {
                    ret[idx++] = info;
                }
            }

            // Trims the unused tail. Example: 5 files with 2 giving no library leave idx at 3, so
            // a 3-length array is returned.
            if (idx < files.length) {
                FunctionLibInfo[] temp = new FunctionLibInfo[idx];
                System.arraycopy(ret, 0, temp, 0, temp.length);
                ret = temp;
            }

            return ret;

        } catch (IOException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e
                    .getMessage());

        } catch (Throwable t) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, t
                    .getMessage());
        }
    }

    /**
     * Collects pool items that have no owner (shown as "system") or are owned by the current user
     * name (shown as "user"), as five-field items sorted for display.
     */
    private ListItem.Item[] getConnectionList() throws RestException {

        ConnectionPool.PoolItem[] items = getGeneralConnectionManager().dumpPool(true);
        String user = getContext().getUserName();

        ArrayList<ListItem.Item> list = new ArrayList<ListItem.Item>();

        int n = items.length;
        for (int i = 0; i < n; i++) {

            if (items[i].getOwner() == null
                    || items[i].getOwner().equals(user)) {
                // 自分が所有するもの、もしくはシステム共有のもののみ
                String kind = items[i].getOwner() == null ? "system" : "user";
                String type = items[i].getType();
                // Drops a trailing "Connection" (10 characters) from the type, e.g. "DBConnection"
                // becomes "DB"; other type names pass through unchanged.
                if (type.endsWith("Connection")) {
                    type = type.substring(0, type.length() - 10);
                }
                ListItem.Item item = new ListItem.Item(kind);
                item.add(type);
                item.add(items[i].getName());
                item.add(items[i].getUseCount());
                item.add(getFormatedDate(items[i].getLastUsed()));
                list.add(item);
            }

        }

        // Sorts by kind, then type, then name, then last-used date, all compared as text; use
        // count (index 3) is not compared. "system" sorts before "user", so shared connections
        // come first.
        Collections.sort(list, new Comparator<ListItem.Item>() {
            public int compare(ListItem.Item o1, ListItem.Item o2) {

                int ret = o1.getItem(0).compareTo(o2.getItem(0));
                if (ret != 0) {
                    return ret;
                }

                ret = o1.getItem(1).compareTo(o2.getItem(1));
                if (ret != 0) {
                    return ret;
                }

                ret = o1.getItem(2).compareTo(o2.getItem(2));
                if (ret != 0) {
                    return ret;
                }

                return o1.getItem(4).compareTo(o2.getItem(4));
            }
        });

        // The presized array is filled by toArray, which returns it in list order.
        ListItem.Item[] ret = new ListItem.Item[list.size()];
        return list.toArray(ret);
    }

}
