/*
 * Configures drop handling for a property from an XML metadata element and applies dropped files,
 * directories, flows or connections to that property as undoable edits. setup parses the element's
 * attributes into an accept bitmask, the target property names, an optional filename filter,
 * create hints and a sort key, so it must run before the other methods. getAcceptFlavor picks a
 * flavor the handler accepts. drop dispatches on that flavor, writes a string value into the first
 * named property, and returns null whenever the drop does not fit.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.util.MetaData;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class DefaultDnDHandler 
  implements DnDHandler, MetaData {
  
  private static final String ATTRIBUTE_PROPERTY;
  
  private static final String ATTRIBUTE_OTHERUSER;
  
  private static final String ATTRIBUTE_PATTERN;
  
  private static final String ATTRIBUTE_SORTKEY;
  
  private static final String ATTRIBUTE_ACCEPT;
  
  private static final String ATTRIBUTE_CREATE;
  
  private static final String ATTRIBUTE_NODE_CREATE;
  
  private static final String ACCEPT_FILE_STRING;
  
  private static final String ACCEPT_DIRECTORY_STRING;
  
  private static final String ACCEPT_FLOW_STRING;
  
  private static final String ACCEPT_CONNECTION_TAIL_STRING;
  
  private static final String ALLOW_OTHER_USER;
  
  private static final String PROPERTY_SEPARATOR;
  
  private static final String ACCEPT_SEPARATOR;
  
  static {
    ATTRIBUTE_PROPERTY = "property";
    ATTRIBUTE_OTHERUSER = "otherUser";
    ATTRIBUTE_PATTERN = "pattern";
    ATTRIBUTE_SORTKEY = "sortKey";
    ATTRIBUTE_ACCEPT = "accept";
    ATTRIBUTE_CREATE = "create";
    ATTRIBUTE_NODE_CREATE = "create";
    ACCEPT_FILE_STRING = "file";
    ACCEPT_DIRECTORY_STRING = "directory";
    ACCEPT_FLOW_STRING = "flow";
    ACCEPT_CONNECTION_TAIL_STRING = "Connection";
    ALLOW_OTHER_USER = "true";
    PROPERTY_SEPARATOR = ",";
    ACCEPT_SEPARATOR = ";,";
  }
  
  
  /**
   * Each flag is a distinct power of two so that _accept can combine them. For example,
   * "file;directory" yields 1 | 2 = 3.
   */
  private int ACCEPT_NONE = 0;
  
  private int ACCEPT_FILE = 1;
  
  private int ACCEPT_DIR = 2;
  
  private int ACCEPT_FLOW = 4;
  
  private int ACCEPT_CONNECTION = 8;
  
  private int _accept = ACCEPT_NONE;
  
  /**
   * Defaults to one slot, which setup fills. A comma-separated attribute replaces the array with
   * one slot per name.
   */
  private String[] _propNames = new String[1];
  
  private boolean _otherUser = false;
  
  private PatternFilenameFilter _filter = null;
  
  private String _createByFile = null;
  
  private String _createByConnection = null;
  
  private String _sortKey = null;
  
  public DefaultDnDHandler() {
    super();
  }

  /**
   * @return the accept
   */
  public int getAcceptType() {
    return _accept;
  }

  /**
   * @param accept the accept to set
   */
  public void setAcceptType(int accept) {
    this._accept = accept;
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

  private static boolean isAccept(DataFlavor[] flavors, DataFlavor f) {
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i].equals(f)) {
        return true;
      }
    }
    return false;
  }
  /* (non-Javadoc)
   * @see com.pelvonia.gui.util.MetaData#setup(org.w3c.dom.Element)
   */
  public void setup(Element el) {
    String propName = el.getAttribute(ATTRIBUTE_PROPERTY);
    // Splitting "flow,user" gives ["flow","user"] without trimming spaces. flowFlavorDrop treats
    // the second name as the user-name property.
    if (propName.indexOf(PROPERTY_SEPARATOR) > -1) {
      _propNames = propName.split(",");
    } else {
      _propNames[0] = propName;
    }
    String otherUser = el.getAttribute(ATTRIBUTE_OTHERUSER);
    // A missing attribute keeps the default false. Any value other than exactly "true" sets false.
    if (otherUser != null && otherUser.length() > 0) {
      _otherUser = otherUser.equals(ALLOW_OTHER_USER);
    }
    // StringTokenizer treats each character of ACCEPT_SEPARATOR as a delimiter, so "file;flow" and
    // "file,flow" split the same way.
    StringTokenizer st = new StringTokenizer(
        el.getAttribute(ATTRIBUTE_ACCEPT), ACCEPT_SEPARATOR);
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      
      if (ACCEPT_FILE_STRING.equals(s)) {
        _accept |= ACCEPT_FILE;
        
        // The create attribute is recorded as the file-creation hint only when a "file" token is
        // present. Its value is returned by getCreateByFileExtension.
        String create = el.getAttribute(ATTRIBUTE_CREATE);
        if (create != null && create.length() > 0) {
          _createByFile = create;
        }
      }
      if (ACCEPT_DIRECTORY_STRING.equals(s)) {
        _accept |= ACCEPT_DIR;
      }
      if (ACCEPT_FLOW_STRING.equals(s)) {
        _accept |= ACCEPT_FLOW;
      }
      // Any token ending in "Connection", such as "dbConnection", sets the connection bit. That
      // token becomes the create-by-connection value unless a create attribute is present and
      // Boolean.valueOf reads it as false. An empty create attribute counts as false.
      if (s.endsWith(ACCEPT_CONNECTION_TAIL_STRING)) {
        _accept |= ACCEPT_CONNECTION;
        boolean bCreate = true;
        if (el.getAttributeNode(ATTRIBUTE_NODE_CREATE) != null) {
          bCreate = Boolean.valueOf(el.getAttribute(ATTRIBUTE_NODE_CREATE));
        }
        if (bCreate) {
          _createByConnection = s;
        }
      }
    }
    // Patterns are split with the same delimiters and all become includes. _filter is assigned
    // only after the loop, so one rejected pattern discards the whole filter.
    String pattern = el.getAttribute(ATTRIBUTE_PATTERN);
    if (pattern != null && pattern.length() > 0) {
      st = new StringTokenizer(pattern, ACCEPT_SEPARATOR);
      try {
        PatternFilenameFilter f = new PatternFilenameFilter();
        while (st.hasMoreTokens()) {
          f.addIncludes(st.nextToken());
        }
        _filter = f;
      } catch (IllegalArgumentException e) {
        // an invalid pattern leaves no filter set
      }
    }
    String sortKey = el.getAttribute(ATTRIBUTE_SORTKEY);
    if (sortKey != null 
        && sortKey.length() > 0) {
      _sortKey = sortKey;
    }
  }
  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  /**
   * The checks run in a fixed order. If a transfer offers both a single-file flavor and a flow
   * flavor and both are accepted, the file flavor wins.
   */
  private DataFlavor getTargetFlavor(DataFlavor[] flavors) {
    if ( isAcceptFile()
          && isAccept(flavors, FileTransferable.SINGLE_FILE_FLAVOR))
        return FileTransferable.SINGLE_FILE_FLAVOR;
    if ( isAcceptDir()
        && isAccept(flavors, FileTransferable.SINGLE_DIR_FLAVOR))
      return FileTransferable.SINGLE_DIR_FLAVOR;
    if ( isAcceptFlow()
        && isAccept(flavors, FlowTransferable.FLOW_FLAVOR))
      return FlowTransferable.FLOW_FLAVOR;
    if ( isAcceptConnection()
        && isAccept(flavors, ConnectionTransferable.CONNECTION_FLAVOR))
      return ConnectionTransferable.CONNECTION_FLAVOR;
    
    return null;
  }
  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#getAcceptFlavor(com.pelvonia.asteria.flowbuilder2.base.BaseHolder, com.pelvonia.asteria.flowbuilder2.base.BaseObject, java.awt.datatransfer.DataFlavor[])
   */
  public DataFlavor getAcceptFlavor(BaseHolder holder, BaseObject obj, DataFlavor[] flavors) {
    return getTargetFlavor(flavors);
  }
  
  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#drop(com.pelvonia.asteria.flowbuilder2.base.BaseHolder, com.pelvonia.asteria.flowbuilder2.base.BaseObject, java.awt.datatransfer.DataFlavor, java.lang.Object)
   */
  public UndoableEdit drop(BaseHolder holder, BaseObject obj, DataFlavor flavor, Object o) {
    // Every configured property name must exist on the object, or the drop is refused.
    Property[] props = getProperties(obj);
    if (props == null) return null;
    String value = null;
    if (flavor.equals(FlowTransferable.FLOW_FLAVOR)) {
      return flowFlavorDrop(holder, flavor, o, props);
    } else if (flavor.equals(ConnectionTransferable.CONNECTION_FLAVOR)) {
      // A connection is accepted only when the first property is a ConnectionProperty whose
      // connection type equals the connection's object name. The value written is the connection's
      // name.
      ConnectionWrapper con = (ConnectionWrapper)o;
      Property prop2 = PropertyUtil.getNakedProperty(props[0]);
      if (! (prop2 instanceof ConnectionProperty)) return null;
      if (! con.getObjectName().equals(
          ((ConnectionProperty)prop2).getConnectionType()))
        return null;
      value = con.getName();
    } else {
      // A FileInfo is used directly. For FileTransferable.Data only the first file is used. Any
      // other payload refuses the drop.
      FileInfo info = null;
      if (o instanceof FileInfo) {
        info = (FileInfo)o;
      } else if (o instanceof FileTransferable.Data) {
        FileTransferable.Data data = (FileTransferable.Data)o;
        info = data.getFiles()[0];
      }
      if (info == null) return null;
      if (_filter != null) {
        // The filter is matched against the bare file name, not the relative path.
        String name = info.getName();
        if (! _filter.accept(name)) return null;
      }
      value = info.getRelativePath();
      // If a pathResolver property targets the first property, it receives the binder's base
      // directory and sets the path itself. Otherwise the relative path falls through to the plain
      // string assignment below.
      PathResolverProperty resolver = getRelatedPathResolver(obj, _propNames[0]);
      if (resolver != null) { // use path resolver
        String baseDir = ContextUtil.getBinderContext(
            holder.getContext()).getBinder().getBaseDirectory();
        try {
          return resolver.setFilePath(baseDir, props[0], value);
        } catch (PropertyException e) {
          e.printStackTrace();
          return null;
        }
      }
    }
    // Failures are printed and produce null, so the caller sees the same result as a refused drop.
    try {
      return props[0].setValueAsString(value);
    } catch (PropertyException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the properties in the order of _propNames, or null as soon as any one is missing.
   */
  private Property[] getProperties(BaseObject obj) {
    Property[] props = new Property[_propNames.length];
    int propPosition = 0;
    for (String propName : _propNames) {
      Property prop = obj.getProperty(propName);
      if (prop == null) return null;
      props[propPosition++] = prop;
    }
    return props;
  }

  protected UndoableEdit flowFlavorDrop(BaseHolder holder, DataFlavor flavor, 
      Object o, Property[] props) {
    Flow flow = (Flow)o;
    // Unless other users are allowed, the flow must share a root context with the drop target's
    // holder.
    if (! _otherUser 
        && ( ContextUtil.getRootContext(holder.getContext()) 
            != ContextUtil.getRootContext(flow.getContext()))) {
      return null;
    }
    String userName = null;
    // The user name comes from the server node tied to the flow's root context, and is used only
    // when a second property name is configured.
    if (props.length > 1) { // second is user name.
      FlowContext context = (FlowContext)flow.getContext();
      ServerHomeNode serverNode = 
        (ServerHomeNode)context.getRootContext().getRelatedNode();
      userName = serverNode.getUserName();
    }
    String flowname = flow.getName();
    // The name is qualified with the project when the target is not a Flow in the same project.
    // For example, flow "main" in project "p1" becomes "p1\tmain".
    if ( !(holder instanceof Flow) 
        || ((Flow)holder).getOwnerProject() != flow.getOwnerProject() ) {
      flowname = flow.getOwnerProject().getName() + "\t" + flowname;
    }
    try {
      // 1.first property is flow property.
      UndoableEdit editFlow = props[0].setValueAsString(flowname);
      if (userName == null) return editFlow; // only flow property.
      // 2.second property is user name property.
      UndoableEdit userFlow = props[1].setValueAsString(userName);
      // if no user property was changed.
      if (userFlow == null) return editFlow;
      // Grouping both edits lets a single undo revert the flow and user-name changes together.
      CompoundEdit compoundEdit = new CompoundEdit();
      compoundEdit.addEdit(editFlow);
      compoundEdit.addEdit(userFlow);
      compoundEdit.end();
      return compoundEdit;
    } catch (PropertyException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Scans the object's properties for type "pathResolver", unwraps each one, and returns the first
   * that targets propName.
   */
  private PathResolverProperty getRelatedPathResolver(BaseObject obj, String propName) {
    Iterator it = obj.getProperties(true);
    while (it.hasNext()) {
      Property prop = (Property)it.next();
      if ("pathResolver".equals(prop.getType())) {
        PathResolverProperty ret = 
          (PathResolverProperty)PropertyUtil.getNakedProperty(prop);
        if (ret.isTargetProperty(propName)) return ret;
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#getCreateByFileExtension()
   */
  public String getCreateByFileExtension() {
    return _createByFile;
  }
  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#isCreateByDirectory()
   */
  public boolean isCreateByDirectory() {
    // Directory-based creation is tied directly to whether the "directory" token was configured.
    return isAcceptDir();
  }
  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#getCreateByConnection()
   */
  public String getCreateByConnection() {
    return _createByConnection;
  }

  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler#getSortKey()
   */
  public String getSortKey() {
    return _sortKey;
  }
}
