/*
 * Decides whether a drag onto one named property of a node is accepted, and writes the dropped
 * flow, connection or file into that property as a string, returning an undoable edit. setup turns
 * an XML element's property, accept, create, pattern and sortKey attributes into a bit mask and
 * fields, and must run before the handler is used. getAcceptFlavor matches offered flavors against
 * that mask, and drop converts the chosen flavor's data into the property value. For files, a
 * PathResolverProperty that targets the same property makes the edit instead of the property
 * itself.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.util.MetaData;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * プロパティとコンテキストツリーの間のドラッグ＆ドロップを処理します。<br>
 * 
 * ファイル、ディレクトリ、フロー、コネクションのドロップを受け付け、<br>
 * ファイル名のパターンによるフィルタリングを行います。
 */

public class DefaultDnDHandler implements DnDHandler, MetaData {
    /**
     * Bit flags combined into _accept; each recognised accept token in setup ORs in one bit, and
     * each isAccept* helper tests one bit. ACCEPT_NONE is zero, so a handler whose accept list
     * held no known token accepts nothing.
     */
    private int ACCEPT_NONE = 0;
    private int ACCEPT_FILE = (1);
    private int ACCEPT_DIR = (1 << 1);
    private int ACCEPT_FLOW = (1 << 2);
    private int ACCEPT_CONNECTION = (1 << 3);
    private int _accept;
    /**
     * Key passed to BaseObject.getProperty in drop, taken from the property attribute.
     */
    private String _propName;
    /**
     * Null unless setup built a filter from the pattern attribute; while null, every file name
     * passes in drop.
     */
    private PatternFilenameFilter _filter;
    private String _createByFile;
    private String _createByConnection;
    private String _sortKey;

    public int getAcceptType() {
        return _accept;
    }

    /**
     * Replaces the whole mask, including any bits set by setup.
     */
    public void setAcceptType(int acceptType) {
        _accept = acceptType;
    }

    private boolean isAcceptFile() {
        return (_accept & ACCEPT_FILE) != 0;
    }

    private boolean isAcceptDir() {
        return (_accept & ACCEPT_DIR) != 0;
    }

    private boolean isAcceptFlow() {
        return (_accept & ACCEPT_FLOW) != 0;
    }

    private boolean isAcceptConnection() {
        return (_accept & ACCEPT_CONNECTION) != 0;
    }

    /**
     * Linear search using DataFlavor.equals; an empty array gives false.
     */
    private static boolean isAccept(DataFlavor[] flavors, DataFlavor f) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(f)) {
                return true;
            }
        }
        return false;
    }

    public DefaultDnDHandler() {
        _accept = ACCEPT_NONE;
        _propName = null;
        _filter = null;
        _createByFile = null;
        _createByConnection = null;
        _sortKey = null;
    }

    /**
     * Accept tokens are split on both ';' and ',', so "file,directory" sets bits 1 and 2 for a
     * mask of 3. The create attribute is read differently per token: for file it is a file name
     * prototype, for a Connection token it is parsed as a boolean.
     */
    public void setup(Element el) {
        _propName = el.getAttribute("property");
        StringTokenizer st = new StringTokenizer(el.getAttribute("accept"), ";,");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if ("file".equals(s)) {
                _accept |= ACCEPT_FILE;
                String create = el.getAttribute("create");
                if (create != null && create.length() > 0) {
                    _createByFile = create;     //ファイル名のプロトタイプ
                }
            }
            if ("directory".equals(s)) {
                _accept |= ACCEPT_DIR;
            }
            if ("flow".equals(s)) {
                _accept |= ACCEPT_FLOW;
            }
            // Any token ending in Connection sets the same bit and is kept as _createByConnection;
            // if several appear, the last one is kept.
            if (s.endsWith("Connection")) {
                _accept |= ACCEPT_CONNECTION;
                boolean bCreate = true;      //属性createがなければtrue
                // getAttributeNode separates an absent create attribute, which leaves creation on,
                // from a present one; Boolean.valueOf gives false for anything but "true" in any
                // case, so create="x.xml" turns creation off here.
                if (el.getAttributeNode("create") != null) {
                    bCreate = Boolean.valueOf(el.getAttribute("create")).booleanValue();
                }
                if (bCreate) {
                    _createByConnection = s;
                }
            }
        }
        // Each pattern token becomes one include; if adding one throws IllegalArgumentException,
        // _filter is not assigned and no name filtering applies.
        String pattern = el.getAttribute("pattern");
        if (pattern != null && pattern.length() > 0) {
            st = new StringTokenizer(pattern, ";,");
            try {
                PatternFilenameFilter f = new PatternFilenameFilter();
                while (st.hasMoreTokens()) {
                    f.addIncludes(st.nextToken());
                }
                _filter = f;
            } catch (IllegalArgumentException ex) {
            }
        }
        String sortKey = el.getAttribute("sortKey");
        if (sortKey != null && sortKey.length() > 0) {
            _sortKey = sortKey;
        }
    }

    /**
     * Object.clone gives a shallow copy, so a clone shares the same _filter object with the
     * original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Checks file, directory, flow, then connection, returning the first flavor that is both
     * enabled and offered; e.g. a single-file FileTransferable offers SINGLE_FILE_FLAVOR, which a
     * mask with ACCEPT_FILE returns. Null means the drop is refused.
     */
    private DataFlavor getTargetFlavor(DataFlavor[] flavors) {
        if (isAcceptFile() &&
                isAccept(flavors, FileTransferable.SINGLE_FILE_FLAVOR)) {
            return FileTransferable.SINGLE_FILE_FLAVOR;
        }
        if (isAcceptDir() &&
                isAccept(flavors, FileTransferable.SINGLE_DIR_FLAVOR)) {
            return FileTransferable.SINGLE_DIR_FLAVOR;
        }
        if (isAcceptFlow() &&
                isAccept(flavors, FlowTransferable.FLOW_FLAVOR)) {
            return FlowTransferable.FLOW_FLAVOR;
        }
        if (isAcceptConnection() &&
                isAccept(flavors, ConnectionTransferable.CONNECTION_FLAVOR)) {
            return ConnectionTransferable.CONNECTION_FLAVOR;
        }
        return null;
    }

    /**
     * holder and obj are not consulted; acceptance depends only on the mask and the offered
     * flavors.
     */
    public DataFlavor getAcceptFlavor(BaseHolder holder, BaseObject obj, DataFlavor[] flavors) {
        return getTargetFlavor(flavors);
    }

    /**
     * Returns null whenever nothing changes: no such property, a flow from another root context, a
     * connection of the wrong type, no file info, a filtered-out name, or a PropertyException.
     */
    public UndoableEdit drop(BaseHolder holder, BaseObject obj, DataFlavor flavor, Object transferData) {
        Property prop = obj.getProperty(_propName);
        if (prop == null) {
            return null;
        }
        String value = null;
        if (flavor.equals(FlowTransferable.FLOW_FLAVOR)) {
            Flow flow = (Flow)transferData;
            // A flow can only be referenced within the same root context.
            if (ContextUtil.getRootContext(holder.getContext()) !=
                    ContextUtil.getRootContext(flow.getContext())) {
                return null;
            }
            String flowname = flow.getName();
            // A flow from another project, or any drop whose holder is not a Flow, is stored as
            // project name, tab, flow name; project P and flow F give "P\tF".
            if (!(holder instanceof Flow) ||
                    ((Flow)holder).getOwnerProject() != flow.getOwnerProject()) {
                flowname = flow.getOwnerProject().getName() + "\t" + flowname;
            }
            value = flowname;
        } else if (flavor.equals(ConnectionTransferable.CONNECTION_FLAVOR)) {
            ConnectionWrapper con = (ConnectionWrapper)transferData;
            // getNakedProperty lets the type check see the underlying ConnectionProperty; the
            // connection's object name must equal the property's connection type.
            Property prop2 = PropertyUtil.getNakedProperty(prop);
            if (!(prop2 instanceof ConnectionProperty ) ||
                    ! con.getObjectName().equals(((ConnectionProperty)prop2).getConnectionType())) {
                return null;
            }
            value = con.getName();
        } else {
            // Any flavor other than flow or connection is handled as file data; from
            // FileTransferable.Data only the first file is used.
            FileInfo info = null;
            if (transferData instanceof FileInfo) {
                info = (FileInfo)transferData;
            } else if (transferData instanceof FileTransferable.Data) {
                FileTransferable.Data data = (FileTransferable.Data)transferData;
                info = data.getFiles()[0];
            }

            if (info == null) {
                return null;
            }

            // The filter tests only the bare file name, while the stored value is the relative
            // path.
            if (_filter != null) {
                String name = info.getName();
                if ( !_filter.accept(name)) {
                    return null;
                }
            }
            value = info.getRelativePath();
            // When a resolver targets this property, its setFilePath edit, given the binder's base
            // directory, is returned and setValueAsString below is skipped.
            PathResolverProperty resolver = getRelatedPathResolver(obj, _propName);
            if (resolver != null) {
                String baseDir = ContextUtil.getBinderContext(holder.getContext()).getBinder().getBaseDirectory();
                try {
                    return resolver.setFilePath(baseDir, prop, value);
                } catch (PropertyException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        try {
            return prop.setValueAsString(value);
        } catch (PropertyException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // このプロパティをターゲットにしている PathResolverProperty を返します。
    private PathResolverProperty getRelatedPathResolver(BaseObject obj, String propName) {
        // Properties from getProperties(true) are scanned and the first of type pathResolver whose
        // target is propName is returned.
        Iterator it = obj.getProperties(true);
        while (it.hasNext()) {
            Property prop = (Property)it.next();
            if ("pathResolver".equals(prop.getType())) {
                PathResolverProperty ret = (PathResolverProperty)PropertyUtil.getNakedProperty(prop);
                if (ret.isTargetProperty(propName)) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * 未定義ファイルをドロップした場合に使用するファイル名のプロトタイプを返します。
     * @return 新規ファイル名
     */

    public String getCreateByFileExtension() {
        return _createByFile;
    }

    /**
     * Directory creation has no attribute of its own; it follows whether directories are accepted.
     */
    public boolean isCreateByDirectory() {
        return isAcceptDir();
    }

    public String getCreateByConnection() {
        return _createByConnection;
    }

    public String getSortKey() {
        return _sortKey;
    }
}
