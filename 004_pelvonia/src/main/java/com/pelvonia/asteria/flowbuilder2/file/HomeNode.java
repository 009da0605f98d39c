/*
 * Builds and maintains a file tree under one root context whose contents come from a FileManager.
 * connect() loads per-root user properties and lists the top directory, and later calls fill
 * directory node lists and register each directory node in a shared path map. refresh and
 * doRefresh merge fresh listings into the existing node lists and report the changes to the tree
 * model. FileManager events, binder open and close calls, and drag and drop of roots, nodes and
 * local files all update the same lists and map. Most members need a connected node, because the
 * lists, map and properties are null before connect() and after disconnect().
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.ASTERIATransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.AspectTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.BinderTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.DocumentData;
import com.pelvonia.asteria.flowbuilder2.dnd.ExVarTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FileNodeDragHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.HomeNodeTransferable;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowCompileLogAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.flowbuilder2.util.FileHandler;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.swing.tree.Dropable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Abstract root of one file store: subclasses supply the FileManager, ConnectionProvider, binder
 * nodes, transferables, local files and license info, while this class keeps the node lists in
 * step with the store.
 */
public abstract class HomeNode extends RootContext implements Dropable, FileManagerListener, DragGestureListener
{	
	// ノードマップ (doRefresh 中の既存ノード検索用キャッシュ)
	private static FlowTreeNode _nodeMapParent = null;
	/**
	 * Static cache from relative file path to node for the children of _nodeMapParent, shared by
	 * every HomeNode instance; it is only valid while that child list stays unchanged, so
	 * doRefresh clears it when it finishes.
	 */
	private static Map<String, FileNode> _nodeMap = new HashMap<String, FileNode>();
	private static void clearNodeMap(){
		_nodeMap.clear();
		_nodeMapParent = null;
	}
	/**
	 * Finds the node in list whose path equals info's relative path. The map is rebuilt from list
	 * only when it is empty or list belongs to a different parent than the cached one, so repeated
	 * lookups over one listing cost one map build. An empty list returns null and leaves the cache
	 * as it is. Example: a list under directory "a" holding "a/x.xfp" and "a/y.xfp" builds a
	 * two-entry map, and info "a/y.xfp" returns the second node.
	 */
	private static Object getExistsNode(List list, FileInfo info){
		if (list.size() == 0) return null;

		FileNode tmp;
		FlowTreeNode targetParent;
		targetParent = ((FileNode) list.get(0)).getParent();
		if(_nodeMap.size() == 0 || _nodeMapParent != targetParent) {
			_nodeMap.clear();
			_nodeMapParent = targetParent;
			for (int i = 0; i < list.size(); i++) {
				FileNode node = (FileNode)list.get(i);
				_nodeMap.put(node.getFilePath(),  node);
			}
		}
		tmp = _nodeMap.get(info.getRelativePath());
		return tmp;
	}

	//static FileFilter ---------------------------------------
	private static FileInfoFilter DEFAULT_FILTER = null;
		
	/**
	 * Default opener: hands the local file to the shared Browser instance and reports success.
	 */
	private static FileHandler DEFAULT_HANDLER = new FileHandler() {
		public boolean open(File f) throws IOException {
			Browser.getInstance().run(f);
			return true;
		}
	};

	public static void setDefaultFilter(FileInfoFilter filter) {
		DEFAULT_FILTER = filter;
	}
		
	public static FileInfoFilter getDefaultFilter() {
		return DEFAULT_FILTER;
	}
		
	public static void setDefaultFileHandler(FileHandler handler) {
		DEFAULT_HANDLER = handler;
	}
	
	public static FileHandler getDefaultFileHandler() {
		return DEFAULT_HANDLER;
	}

	// instance variables---------------------------------------
	private boolean _bConnected = false;
	/**
	 * The filter and handler are copied from the static defaults when the instance is created, so
	 * a later setDefaultFilter or setDefaultFileHandler only affects instances created after the
	 * call.
	 */
	private FileInfoFilter _filter = HomeNode.DEFAULT_FILTER;
	private FileHandler _handler = HomeNode.DEFAULT_HANDLER;
		
	private FileManager _fileManager = null;
	private ConnectionProvider _connectionProvider = null;
		
	/**
	 * When false, createFileNode drops every file whose type is not handled by its switch,
	 * whatever the filter says.
	 */
	private boolean _bFileVisible = false;
	/**
	 * Child nodes of this root in FileNodeComparator order; null while disconnected, so the tree
	 * methods below check isConnected() first.
	 */
	private List _list = null;
	/**
	 * Relative directory path to DirectoryNode, filled as directory nodes are created; the root
	 * itself is never stored, and "." is resolved separately.
	 */
	private Map _dirMap = null;
		
	private Debugger _debugger = null;
		
	private LicenseInfo _license = null;

	private Properties _props = null;
		
	public Properties getProperties() {
		return _props;
	}
		
	public boolean isConnected() { return _bConnected; }
	
	public boolean isVersionControl(){
		return false;
	}
	
	public String getVersionControlType(){
		return null;
	}
	
	public boolean isNeedsLock( String filepath ) {
		return false;
	}
	
	public boolean isStashSupported() {
		return false;
	}

	public boolean stashExists() {
		return false;
	}

	public void createStash() throws IOException {
	// do nothing here
	}

	public CommandResult applyStash() throws IOException {
		return null;
	}

	public void setRevision( String revision ) {
		// do nothing here
	}

	/**
	 * The flag is set before doConnect() because doConnect() lists files through getFileManager(),
	 * which returns null while the node is not connected. If the connect fails, the flag goes back
	 * to false and the IOException is rethrown; listeners get the connected event (id 1) only
	 * after a successful doConnect().
	 */
	public boolean connect() throws IOException {
		if (isConnected()) return true;
		_bConnected = true;
		try {
			doConnect();
			fireHomeNodeEvent(1, null);
		}
		catch (IOException e) {
			_bConnected = false;
			throw e;
		}
		return _bConnected;
	}
		
	/**
	 * Properties must be loaded before createList, because createFileNode reads them to restore
	 * each binder node's last active child. The properties file name is the root context key plus
	 * ".properties", and disconnect() saves it under the same name.
	 */
	protected void doConnect() throws IOException {		
		String propName = AppUtil.getRootContextKey(this)+".properties";
		_props = AppUtil.getUserProperties(propName);
		
		_dirMap = new HashMap();
		_list = createList(this, ".");
		if (getTreeModel() != null)
			getTreeModel().nodeStructureChanged(this);
	}
	
	/**
	 * Depth-first search of the top-level list for a ProjectNode, stopping at the first hit; reads
	 * _list directly, so it expects a connected node.
	 */
	protected boolean hasProjetNode(){
		boolean res = false;
		if(_list.size() == 0) return false;
		Iterator it = _list.iterator();
		FileNode fileNode = null;
		while(it.hasNext()){
			fileNode = (FileNode)it.next();
			res = hasProjectNode(fileNode);
			if(res) return res;
		}
		return res;
	}
	
	/**
	 * Only children already held by a DirectoryNode (through getChild) are searched; any other
	 * node type counts as no match.
	 */
	private boolean hasProjectNode(FileNode fileNode){
		boolean res = false;
		if(fileNode instanceof ProjectNode){
			res = true;
		}
		else if(fileNode instanceof DirectoryNode) {
			FileNode childNode = null;
			for(int i = 0; i < ((DirectoryNode)fileNode).getChildCount(); i++){
				childNode = ( FileNode )((DirectoryNode)fileNode).getChild(i);
				res = hasProjectNode( childNode);
				if(res) return res;
			}
		}
		
		return res;
	}
	
	/**
	 * Teardown order matters: listener removal and list clearing happen before the tree model is
	 * told the structure changed, so the model sees an empty root. The properties are saved before
	 * _props is set to null, and the disconnected event (id 2) fires last. A second call does
	 * nothing because the flag is already false.
	 */
	public void disconnect() {
		if (_bConnected) {
			_bConnected = false;

			if (_fileManager != null) {
				_fileManager.removeFileManagerListener(this);
				_fileManager = null;
			}
			_connectionProvider = null;
			_list = null;
			_dirMap = null;
						
			if (getTreeModel() != null)
				getTreeModel().nodeStructureChanged(this);
			
			_debugger = null;
			
			releaseProjectManager();
			releaseFunctionLibManager();
				
			String propName = AppUtil.getRootContextKey(this) + ".properties";
			AppUtil.saveUserProperties(_props, propName);
			_props = null;
				
			fireHomeNodeEvent(2, null);
			_license = null;
		}
	}
		
	/**
	 * Created lazily and only while connected; disconnect() drops it, so each connection gets its
	 * own Debugger.
	 */
	public Debugger getDebugger() {
		if (_debugger == null && isConnected()) {
			_debugger = new Debugger(this);
		}
		return _debugger;
	}
		
	public DirectoryNode getDirectoryNode(String filepath) {
		return getDirectoryNode(filepath, true);
	}
		
	/**
	 * A miss with bCreate first resolves the parent through getTargetParent, creating ancestors as
	 * needed, then calls init() on the parent and reads the map again. If the parent is the root
	 * or init() does not register the path, the result stays null.
	 */
	protected DirectoryNode getDirectoryNode(String filepath, boolean bCreate) {
		if (_dirMap == null) return null;
			
		DirectoryNode ret = (DirectoryNode) _dirMap.get(filepath);
		if (ret == null && bCreate) {
			FlowTreeNode parent = getTargetParent(filepath, true);
			if (parent instanceof DirectoryNode) {
				((DirectoryNode) parent).init();
				ret = (DirectoryNode) _dirMap.get(filepath);
			}
		}
		return ret;
	}

	// Normal File表示設定 ----------------------------------
	public boolean isFileVisible() {
		return _bFileVisible;
	}
		
	public void setFileVisible(boolean b) {
		_bFileVisible = b;
	}

	// Create Connection ----------------------------------
	protected abstract FileManager createFileManager();
	protected abstract ConnectionProvider createConnectionProvider();
	public abstract PluginResponse pluginCall( PluginRequest request ) throws IOException;
		
	/**
	 * Created lazily on first use while connected, with this root registered as its listener so
	 * file events reach fileDeleted, directoryMaked and fileRenamed; returns null while
	 * disconnected.
	 */
	public FileManager getFileManager() {
	    if(!isConnected()) return null;

		if (_fileManager == null) {
			_fileManager = createFileManager();
			_fileManager.addFileManagerListener(this);
		}
		return _fileManager;
	}
	
	public ConnectionProvider getConnectionProvider() {
	    if(!isConnected()) return null;
	    	
		if (_connectionProvider == null) {
			_connectionProvider = createConnectionProvider();
		}
		return _connectionProvider;
	}
	
	public abstract String getUserName();

	/**
	 * Resolves the parent node (creating ancestor directory nodes if needed), scans its list for
	 * an ExternalVariablesNode with exactly this path, and opens it on demand before returning its
	 * contents; no match or no parent gives null.
	 */
	public ExternalVariables getExternalVariables(String filepath) throws IOException, ParseException {
		FlowTreeNode target = getTargetParent(filepath, true);
		if (target == null) return null;

		List list = getNodeList(target);
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof ExternalVariablesNode) {
				ExternalVariablesNode evn = (ExternalVariablesNode) o;
				if (evn.getFilePath().equals(filepath)) {
					if (!evn.isOpened()) evn.open();
					return evn.getExternalVariables();
				}
			}
		}
		return null;
	}
		
	// リスト生成 ----------------------------------
	protected List createList(FlowTreeNode parent, String dir) throws IOException {
		List list = new LinkedList();
		FileNode node;
			
		FileManager fm = getFileManager();
		if (fm != null) {
			FileInfo[] fileList = fm.list(dir);
			for (int i = 0; i < fileList.length; i++) {
				FileInfo info = fileList[i];
					
				node = createFileNode(info, FileManager.getFileType(info.getName()));
				if (node != null) {
					node.setParent(parent);
					list.add(node);
				}
			}
			Collections.sort(list, new FileNodeComparator());
		}
		return list;
	}
		
	// ファイルフィルタ関係 ---------------------------------------
	public FileInfoFilter getFileFilter() { return _filter; }
	
	public void setFileFilter(FileInfoFilter filter) { _filter = filter; }
	
	public void setFileHandler(FileHandler handler) { _handler = handler; }
	
	public FileHandler getFileHandler() { return _handler; } 
		
	/**
	 * With no filter, every file is treated as visible.
	 */
	private boolean isVisibleFile(FileInfo info) {
		if (_filter == null) return true;
		return _filter.accept(info);
	}
			
	// 存在チェック ---------------------------------------
	public boolean isFileNameExists(String name) {
		try {
			return isFileNameExistsAndThrowExceptionIfNeeded(name);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Uses the FileManager directly, so it expects a connected node.
	 */
	public boolean isFileNameExistsAndThrowExceptionIfNeeded(String name) throws IOException {
		FileManager fm = getFileManager();
		return fm.exists(name);
	}
	
	// Node生成 ---------------------------------------
	protected DirectoryNode createDirectoryNode(FileInfo info) {
		return new DirectoryNode(info);
	}
	
	/**
	 * Every directory becomes a DirectoryNode and is registered in _dirMap under its relative
	 * path. Files are chosen by FileManager.getFileType: types 1 and 2 give binder nodes whose
	 * last active child is restored from _props by path, type 3 is refused with
	 * IllegalStateException, types 4 and 5 give external-variables and aspect nodes, and any other
	 * type becomes a plain file node only when files are visible and the filter accepts it,
	 * otherwise null.
	 */
	private FileNode createFileNode(FileInfo info, int fileType) {
		if (info.isDirectory()) {
			FileNode node = createDirectoryNode(info);
			_dirMap.put(info.getRelativePath(),  node);
			return node;
		}
		switch (fileType) {
			case 1 :
			case 2 :
				{
					BinderNode bn = createBinderNode(info, fileType);
					bn.setLastActiveChildName((String) _props.get(info.getRelativePath()));
					return bn;					
				}
			case 3 :
				throw new IllegalStateException();
			case 4 :
				return new ExternalVariablesNode(info);
			case 5 :
				return new AspectNode(info);
			default :
				if (_bFileVisible && isVisibleFile(info))
					return new NormalFileNode(info.getRelativePath());
				else
					return null;
		}
	}
	
	protected abstract BinderNode createBinderNode(FileInfo info, int fileType);
	
	// FileTransferable生成 ---------------------------------------
	public abstract FileTransferable getTransferable(FileInfo[] files);
	
	public abstract List<ExternalVariablesStatus> checkExvarStatus( String dir ) throws IOException;
	
	// イベント ---------------------------------------
	public void addHomeNodeListener(HomeNodeListener listener) {
		_listenerList.add(HomeNodeListener.class, listener);
	}
		
	public void removeHomeNodeListener(HomeNodeListener listener) {
		_listenerList.remove(HomeNodeListener.class, listener);
	}
		
	/**
	 * Dispatch ids are 1 for connected, 2 for disconnected and 11 for refreshed; any other id
	 * builds the event but calls no listener method.
	 */
	private void fireHomeNodeEvent(int id, String dir) {
		HomeNodeListener[] ls = _listenerList.getListeners(HomeNodeListener.class);
		
		if (ls == null || ls.length == 0) return;
		
		HomeNodeEvent e = new HomeNodeEvent(this, dir, id); 
		for (int i = 0 ; i < ls.length; i++) {
			HomeNodeListener l = ls[i];
			switch (id) {
				case 1 :
					l.connected(e); break;
				case 2 :
					l.disconnected(e); break;
				case 11 :
					l.refreshed(e); break;
			}
		}
	}
		
	// リフレッシュ ---------------------------------------
	public void refresh() throws IOException {
		doRefresh(this, ".", true);
	}
		
	/**
	 * A null or empty dir means the root. An unmapped dir falls back to the directory node of the
	 * path before its last slash, so "a/b" uses the node for "a" when only "a" is mapped. If
	 * neither is found, nothing is refreshed and no event fires.
	 */
	public void refresh(String dir) throws IOException {
		if (dir == null || dir.length() == 0) dir = ".";
			
		FlowTreeNode target = dir.equals(".")? this: (FlowTreeNode) _dirMap.get(dir); 
		if (target == null) {
			int idx = dir.lastIndexOf('/');
			if (idx != -1) {
				target = (FlowTreeNode) _dirMap.get(dir.substring(0,idx));
			}
			if (target == null) return;			
		}
		
		doRefresh(target, dir, true);
		fireHomeNodeEvent(11, dir);
	}
	/**
	 * For "." the whole map is cleared. Otherwise only keys strictly below dir are removed, e.g.
	 * dir "a" removes "a/b" and "a/b/c" but keeps "a" and "ab". Keys are collected first and
	 * removed afterwards, so the key set is not changed while it is being iterated.
	 */
	private void refreshDirMap( String dir ) {
		if(dir.equals(".")){
			_dirMap.clear();
		} else {
			if ( _dirMap.size() > 0 ){
				dir += "/";
				List list = new ArrayList( _dirMap.size() );
				Iterator it = _dirMap.keySet().iterator();
				while ( it.hasNext() )  {
					String s = ( String )it.next();
					if ( s.startsWith( dir ) ) {
						list.add( s );
					}
				}
				for ( int i = 0; i < list.size(); i++ ) {
					_dirMap.remove( list.get( i ) );
				}
			}
		}
	}

	/**
	 * Only the root and directory nodes own child lists; any other node gives null.
	 */
	private List getNodeList(FlowTreeNode target) {		
		if (target == this) return _list;
		if (target instanceof DirectoryNode) return ((DirectoryNode)target).getList();			
		return null;
	}

	// リフレッシュ ---------------------------------------
	protected void doRefresh( FlowTreeNode target, String dir, boolean bFirst ) throws IOException {
		refreshDirMap( dir );
		List list = getNodeList( target );
		if ( list == null ) return;			
		FileInfo[] fileList = getFileManager().list( dir );
			
		List existsList = new ArrayList( fileList.length );
		List newList = new ArrayList( fileList.length );
		for ( int i = 0; i < fileList.length; i++ ) {
			FileInfo info = fileList[ i ];
			Object o = getExistsNode( list, info );
			if ( o != null ) {						// 存在するノードの場合
				existsList.add( o );
				if ( o instanceof DirectoryNode ) {
					_dirMap.put(((DirectoryNode) o).getFilePath(), o);
				}
				if ( o instanceof FileNode ) {	// ファイルノード
					FileNode fn = ( FileNode ) o;
					fn.setFileInfo( info );
					fn.setVersionStatus( info.getVersionStatus() );
					fn.setLocked( info.isLocked() );
				}
			} else {								// モノが存在しない場合
				FileNode node = createFileNode( info, FileManager.getFileType( info.getName() ) );
				if ( node != null ) {
					node.setParent( target );
					newList.add( node );
				}
			}
		}
		
		// Keeps the related node of each active project under this target in the result, so an
		// open project's node is not dropped while the refresh runs.
		Iterator it = getProjectManager().getActiveProjects();
		while(it.hasNext()){
			Project project = (Project)it.next();
			FlowTreeNode related = project.getContext().getRelatedNode();
            if(related.getParent() == target && !existsList.contains(related)){	// 既に存在する場合はそのまま
            	existsList.add(related);
            }
		}
		it = getFunctionLibManager().getActiveFunctionLibs();
		while(it.hasNext()){
			FunctionLib lib = (FunctionLib)it.next();
			FlowTreeNode related = lib.getContext().getRelatedNode();
            if(related.getParent() == target && !existsList.contains(related)){	// 既に存在する場合はそのまま
            	existsList.add(related);
            }
		}
		// 存在しないノードは除去され、新しいノードは追加
		existsList.addAll(newList);
		FileNodeComparator nc = new FileNodeComparator();
		Collections.sort(existsList, nc);
		
		// Finds sPos, the first index where the old and new lists differ, then reports the old
		// tail as removed and the new tail as inserted. Example: old [A,B,C] and new [A,C,D] give
		// sPos 1, so indices 1 and 2 (B, C) are removed and indices 1 and 2 (C, D) are inserted.
		// If the shorter list is a prefix of the longer one, sPos stops at the last shared index,
		// and that one node is removed and inserted again.
		if (!list.equals(existsList)) {
			int sPos = 0;
			for (int i = 0; i < Math.min(list.size(), existsList.size()); i++) {
				sPos = i;
				if (list.get(i) != existsList.get(i)) break;
			}
			int[] indices = new int[list.size() - sPos];
			Object[] objects = new Object[indices.length];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = sPos + i;
				objects[i] = list.get(sPos + i);
			}
			for (int i = list.size() - 1; i >= sPos; i--) list.remove(i);
			getTreeModel().nodesWereRemoved(target, indices, objects);
			
			// The entries before sPos are identical in both lists, so replacing the whole list
			// here needs no further tree notification.
			list.clear();
			list.addAll(existsList);

			indices = new int[list.size() - sPos];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i + sPos;
			}
			getTreeModel().nodesWereInserted(target, indices);
		}

		// Recurses only into directories that have already been initialized, so directories that
		// were never expanded are not listed.
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof DirectoryNode) {
				DirectoryNode node = (DirectoryNode) o;
				if(node.isInitialized()){	// 初期化済みのサブ階層は再帰的にリフレッシュする
					doRefresh(node, node.getFilePath(), false);
				}
			}
		}
        // Reset at the end of every level, because the list just rebuilt no longer matches the
        // cached map.
        clearNodeMap();
	}
	
	// interface FlowTreeNode ---------------------------------------
	public Object getChild(int idx) {
		return isConnected()? _list.get(idx): null;
	}
	
	public int getChildCount() {
		return isConnected()? _list.size(): 0;
	}
	
	public int indexOf(Object o) {
		return isConnected()? _list.indexOf(o): -1;
	}
	
	public boolean isLeaf() {
		return false;
	}
	
	// driectory map ---------------------------------------
	private FlowTreeNode getTargetParent(String filepath, boolean bCreate) {
		int idx = filepath.lastIndexOf('/');		
		if (idx == -1) return this;
			
		filepath = filepath.substring(0, idx);
		FlowTreeNode ret = (FlowTreeNode) _dirMap.get(filepath);
		if (ret == null && bCreate) {
			FlowTreeNode parent = getTargetParent(filepath, true);
			if (parent instanceof DirectoryNode) {
				((DirectoryNode) parent).init();
			}
			ret = (FlowTreeNode) _dirMap.get(filepath);
		}
		return ret;
	}
		
	// FileNode ---------------------------------------
	public FileNode getFileNode(String filepath) {
		return getFileNode(_list, filepath);
	}
		
	/**
	 * Searches only lists that are already built. It descends into the first directory whose path
	 * plus '/' prefixes filepath and returns that branch's answer, so a miss there ends the search
	 * with null.
	 */
	private FileNode getFileNode(List list, String filepath) {
		if (list == null) return null;
			
		for (int i = 0 ; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof FileNode) {
				FileNode fn = (FileNode) o;
				if (fn.getFilePath().equals(filepath))
					return fn;
				else if (o instanceof DirectoryNode) {
					DirectoryNode dn = (DirectoryNode) o;
					if (filepath.startsWith(dn.getFilePath() + '/'))
						return getFileNode(dn.getList(), filepath); 						
				}
			}				
		}
		return null;
	}
		
	/**
	 * Appends, re-sorts and reports the node's sorted position as one insertion; parent must own a
	 * list.
	 */
	public void insertNode(FlowTreeNode parent, FlowTreeNode node) {
		List list = getNodeList(parent);
				
		list.add(node);
		Collections.sort(list, new FileNodeComparator());
		int idx = list.indexOf(node);
		getTreeModel().nodesWereInserted(parent, new int[]{idx});
	}
		
	/**
	 * A null node, a parent without a list, or a node missing from that list is ignored without
	 * notification.
	 */
	private void deleteNode(FlowTreeNode node) {
		if (node == null) return;
			
		FlowTreeNode parent = node.getParent();
		List list = getNodeList(parent);
		if (list == null) return;

		int idx = list.indexOf(node);
		if (idx == -1) return;
		list.remove(idx);

		getTreeModel().nodesWereRemoved(parent, new int[]{idx}, new Object[]{node});
	}
	
	//Compile result processor
	protected void processCompileResult(CompileResultHandler handler, String xml){
		XMLReader reader = SAXUtil.newInstance().newXMLReader();
		reader.setContentHandler(handler);
		InputSource is = new InputSource(new StringReader(xml));
		try {
			reader.parse(is);
		} catch (IOException e) {
			// ignore
		} catch (SAXException e) {
			// ignore
		}
		Action action = AppUtil.getMenuAction("Application.ShowCompileLog");
		if(action != null && action instanceof ShowCompileLogAction){
			try {
				Document doc = DOMUtil.newInstance().parse(new StringReader(xml));
				((ShowCompileLogAction)action).setLog(DOMUtil.getAsString(doc, true));
			} catch (IOException e) {
				((ShowCompileLogAction)action).setLog(null);
			} catch (ProcessorException e) {
				((ShowCompileLogAction)action).setLog(null);
			}
		}
	}

	// Dropable ---------------------------------------
	public void dragOver(TreePath path, DropTargetDragEvent dte) {
        if (dte.isDataFlavorSupported(HomeNodeTransferable.HOMENODE_FLAVOR)) {
            try {
                HomeNode hn = (HomeNode) dte.getTransferable().getTransferData(HomeNodeTransferable.HOMENODE_FLAVOR);
                if ((hn != this) && (path.getLastPathComponent() == this))
                    dte.acceptDrag(DnDConstants.ACTION_MOVE);
                else
                    dte.rejectDrag();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            }
        }
        else {			
            if (!isConnected() || isReadOnly()) {
                dte.rejectDrag(); return;
            }
            if (dte.isDataFlavorSupported(BinderTransferable.BINDER_FLAVOR) ||
                dte.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR) ||
                dte.isDataFlavorSupported(AspectTransferable.ASPECT_FLAVOR)
            ) 
            {
                dte.acceptDrag(DnDConstants.ACTION_COPY);
            }		
            else if (dte.isDataFlavorSupported(FileTransferable.FILE_FLAVOR) ||
                    dte.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                dte.acceptDrag(DnDConstants.ACTION_COPY);
            }	
            else {
                dte.rejectDrag(); return;
            }	
        }
    
	}
		
	/**
	 * Dropping a root on another root reorders the roots: the dragged root is removed from the
	 * model and inserted relative to this one. Dropping a root on itself returns before the drop
	 * is accepted or completed. Every other drop goes into the top directory.
	 */
	public void drop(TreePath path, DropTargetDropEvent dtde) {
		if (dtde.isDataFlavorSupported(HomeNodeTransferable.HOMENODE_FLAVOR)) {
			try {
				HomeNode hn = (HomeNode) dtde.getTransferable().getTransferData(HomeNodeTransferable.HOMENODE_FLAVOR);
				if (hn.equals(this))
				{
					return;
				}
				FlowTreeModel model = FlowTreeModel.getModel(this);
				model.removeRootContext(hn);
				model.insertRootContext(hn, this);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			}					
			dtde.acceptDrop(dtde.getDropAction());
			dtde.dropComplete(true);
		}
		else {
			drop(path, dtde, ".");
		}
	}

	/**
	 * The finally block rejects the drop and reports failure whenever bSuccess is still false,
	 * including the early return for a disconnected or read-only root and the
	 * UnsupportedFlavorException return. After a successful branch the whole tree is refreshed.
	 */
	void drop(TreePath path, DropTargetDropEvent dtde, String dir) {
		boolean bSuccess = false;
		try {
			if (!isConnected() || isReadOnly()) return;
			
			Transferable tr = dtde.getTransferable();
			dtde.getDropAction();
			
			if (dtde.isDataFlavorSupported(BinderTransferable.BINDER_FLAVOR)
				|| dtde.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR)
				|| dtde.isDataFlavorSupported(AspectTransferable.ASPECT_FLAVOR))
			{
				FileNode node = null;
				if (dtde.isDataFlavorSupported(ASTERIATransferable.BINDER_FLAVOR)) {
					node = (BinderNode) tr.getTransferData(ASTERIATransferable.BINDER_FLAVOR);                     
				} else if(dtde.isDataFlavorSupported(AspectTransferable.ASPECT_FLAVOR)) {
					node = (AspectNode) tr.getTransferData(ASTERIATransferable.ASPECT_FLAVOR);                     
				} else {
					node = (ExternalVariablesNode) tr.getTransferData(ASTERIATransferable.EXVAR_FLAVOR); 
				} 
				
				// An opened node cannot be dropped; error 2293 is shown and the drop is rejected.
				if (node.isOpened()) {
					MessageDialog.showError(2293);
					return;
				}

				// A node from a history context is copied from its DocumentData; a node from
				// another root is rewrapped as that root's file data so doDrop can handle it.
				if (node.getRootContext() instanceof HistoryContext) {
					DocumentData data = (DocumentData) tr.getTransferData(ASTERIATransferable.DOCUMENT_DATA_FLAVOR);
					bSuccess = doFileCopy(dir, data);
				}
				else {
					HomeNode home = (HomeNode) node.getRootContext();
					FileInfo info = home.getFileManager().getFileInfo(node.getFilePath());					
					FileTransferable.Data data = new FileTransferable.Data(home, new FileInfo[]{info});
					bSuccess = doDrop(dtde, dir, data);
				}
			}
			else if (dtde.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)) {
				FileTransferable.Data data = (FileTransferable.Data) tr.getTransferData(FileTransferable.FILE_FLAVOR);
				bSuccess = doDrop(dtde, dir, data);
			}
			
			// Local files are used only when no store-level branch succeeded.
			if (!bSuccess && dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(dtde.getDropAction());

				List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				File[] files = new File[list.size()];
				list.toArray(files);				

				new FileHelper(getFileManager()).dropLocalFiles(dir, files);
				
				bSuccess = true;
			}

			refresh();
		}
		catch (UnsupportedFlavorException e1) {
			return;
		}
		catch (IOException e) {
			MessageDialog.showError(e);
		}
		finally {
			if (!bSuccess)  dtde.rejectDrop();
			dtde.dropComplete(bSuccess);
		}		
	}
		
	/**
	 * Same-root drops: a copy of exactly one file of type 1, 2, 4 or 5 is pasted as a document
	 * through doFileCopy, and every other case copies or moves the files in the store (two files
	 * dropped as a copy go to copyFiles). A drop from another root reads the local file list and
	 * uploads it. For a move, the source files are deleted later on the event thread, skipping any
	 * the source FileManager will not let be deleted.
	 */
	private boolean doDrop(DropTargetDropEvent dtde, String dir, FileTransferable.Data data) throws IOException, UnsupportedFlavorException {
		if (data.getHomeNode() == this) {
			FileInfo[] files = data.getFiles();
			boolean bDocCopy = dtde.getDropAction() == DnDConstants.ACTION_COPY && files.length == 1;
			if(bDocCopy) {
				int n = FileManager.getFileType(files[0].getName());
				bDocCopy = n == 1 || n == 2 || n == 4 || n == 5;
			}
			
			if (bDocCopy)
				return doFileCopy(dir, files[0]);
			else {
				FileHelper helper = new FileHelper(getFileManager());
				if (dtde.getDropAction() == DnDConstants.ACTION_COPY)
					helper.copyFiles(files, dir);
				else
					helper.moveFiles(files, dir);
				return true;
			}
		}
		else {
			Transferable tr = dtde.getTransferable();
			
			List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
			File[] files = new File[list.size()];
			list.toArray(files);				
	
			new FileHelper(getFileManager()).dropLocalFiles(dir, files);
			
			// 移動の場合は元のファイルを削除する
			if (dtde.getDropAction() == DnDConstants.ACTION_MOVE) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						FileManager fm = data.getHomeNode().getFileManager();
						if (fm == null) return;

						FileInfo[] files = data.getFiles();
						for (int i = 0 ; i < files.length; i++) {
							try {
								if (fm.canDelete(files[i]))
									fm.delete(files[i], true);
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

			return true;
		}
	}
		
	public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
	}

	// FileManagerListener ---------------------------------------
	public void fileUpdated(FileManagerEvent e) {
		// do nothing
	}
		
	/**
	 * Removes a deleted directory from the map and the tree, then any matching file node and its
	 * saved property entry.
	 */
	public void fileDeleted(FileManagerEvent e) {
		DirectoryNode dn = (DirectoryNode) _dirMap.remove(e.getFilePath());
		if (dn != null) { deleteNode(dn); }

		FileNode fn = getFileNode(e.getFilePath());
		if (fn != null) {
			_props.remove(fn.getFilePath());
			deleteNode(fn); 
		}
	}
		
	/**
	 * Creates a node only for a directory that exists in the store and is not yet mapped,
	 * parenting it under the resolved parent and inserting it in sorted position.
	 */
	public void directoryMaked(FileManagerEvent e) {
		String filepath = e.getFilePath();
			
		try {
			FileInfo info = getFileManager().getFileInfo(filepath);
			if (info == null) return;
			
			FlowTreeNode target = getTargetParent(filepath, true);
			getNodeList(target);

			if (_dirMap.get(filepath) == null) {
				DirectoryNode dir = createDirectoryNode(info);
				dir.setParent(target);
				_dirMap.put(filepath, dir);
				insertNode(target, dir);
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * A renamed directory refreshes the whole tree. A renamed ".xfp" file also moves the matching
	 * file with "2" appended, e.g. "a/x.xfp2" to "a/y.xfp2", later on the event thread and only if
	 * that file exists.
	 */
	public void fileRenamed(FileManagerEvent e) {
		// ディレクトリの名前が変わった場合は全体をリフレッシュ
		if (_dirMap.get(e.getFilePath()) != null) {
			try {
				refresh();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		if (e.getFilePath().endsWith(".xfp")) {
			final FileManager fm = e.getFileManager();
			final String xfp2 = e.getFilePath()+"2";
			final String newxfp2 = e.getNewFilePath()+"2";
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						FileInfo info = fm.getFileInfo(xfp2);
						if (info != null)
							fm.move(info, newxfp2);
					}
					catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
		
	/**
	 * Fetches a local copy through getLocalFile and passes it to this root's file handler.
	 */
	public void openFile(FileInfo info) throws IOException {
		File f = getLocalFile(info);
		_handler.open(f);
	}
		
	public abstract File getLocalFile(FileInfo info) throws IOException;

	/**
	 * A directory can be deleted only when no opened file is found below it. A file without a
	 * loaded node can be deleted; a file with one can be deleted only when that node is not
	 * opened.
	 */
	public boolean canDelete(FileInfo info) {
		if (info.isDirectory()) {
			return !isOpenFileExists(info.getRelativePath());
		}

		FileNode fn = getFileNode(info.getRelativePath());
		if (fn == null) return true;

		return !fn.isOpened();
	}
	/**
	 * Attaches binder to the existing node with the same path under its parent. If there is none,
	 * a new binder node is created, marked new, attached and inserted in sorted order.
	 */
	protected void doBinderOpened(Binder binder) {
		String filepath = binder.getFilePath();

		FlowTreeNode target = getTargetParent(filepath, true);		
		assert(target!=null);

		List list = getNodeList(target);
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof BinderNode) {
				BinderNode bn = (BinderNode) o;
				if (bn.getFilePath().equals(filepath)) {
					bn.setBinder(binder);
					return;
				}
			}
		}
		
		BinderNode bn = createBinderNode(binder);
			
		bn.setNew(true);
		bn.setParent(target);
		bn.setBinder(binder);
		insertNode(target, bn);
	}

	/**
	 * Finds the node holding this exact binder and detaches it. If the file still exists, the node
	 * stays, gets a FileInfo if it has none, and has its last active child stored in _props (saved
	 * on disconnect). Otherwise it is removed, using previousIndex() (the index of the element
	 * just returned) for the notification. The parent must already be mapped, since no ancestors
	 * are created here.
	 */
	protected void doBinderClosed(Binder binder, boolean bExist) {
		String filepath = binder.getFilePath();

		FlowTreeNode target = getTargetParent(filepath, false);
		List list = getNodeList(target);

		binder.getBinderContext();
		ListIterator it = list.listIterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof BinderNode)) continue;
					
			BinderNode bn = (BinderNode) o;
			if (bn.getBinder() != binder) continue;
					
			bn.setBinder(null);
			if (bExist) {
				if (bn.getFileInfo() == null) {
					try {
						bn.setFileInfo(getFileManager().getFileInfo(filepath));
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bn.getLastActiveChildName() != null)
					_props.put(bn.getFilePath(),  bn.getLastActiveChildName());				
			}
			else {
				int idx = it.previousIndex();
				it.remove();
				int[] indices = new int[]{idx};
				getTreeModel().nodesWereRemoved(target, indices, new Object[]{o});
			}
			break;
		}
	}
	
	// HomeNode Common Methods ---------------------------------------
	
	protected Document doLoadDocument(String filepath) throws IOException, ParseException {
		InputStream is = getFileManager().load(filepath);
		if (is == null) return null;
			
		try {
			return DOMUtil.newInstance().parse(is);
		}
		catch (ProcessorException e) {
			throw new ParseException(e);
		}
		finally {
			is.close();
		}
	}
		
	/**
	 * Example: ("a", "x.xfp") gives "a/x.xfp", while ".", null or "" as dir gives just "x.xfp".
	 */
	private static String buildFilePath(String dir, String filename) {
		StringBuffer buf = new StringBuffer();
		if (dir != null && dir.length() > 0 && !dir.equals(".")) {
			buf.append(dir).append('/');
		}
		buf.append(filename);
		
		return buf.toString();
	}
	
	/**
	 * Loads and parses the source file, then pastes it as DocumentData tagged with this root and
	 * the source path; parser failures become IOException with the same message.
	 */
	private boolean doFileCopy(String dir, FileInfo file) throws IOException {
		InputStream is = getFileManager().load(file.getRelativePath());
		if (is == null) return false;
					
		try {
			Document doc = DOMUtil.newInstance().parse(is);
			return doFileCopy(dir, new DocumentData(this, file.getRelativePath(), doc));
		}
		catch (ProcessorException e) {
			throw new IOException(e.getMessage());
		}
		finally {
			is.close();
		}
	}
		
	/**
	 * Looks the target directory up without creating it, so for "." or an unmapped directory the
	 * paste action receives a null directory node.
	 */
	private boolean doFileCopy(String dir, DocumentData data){
		DirectoryNode dn = getDirectoryNode(dir, false);
		TreeDnDAction.FilePasteAction action = new TreeDnDAction.FilePasteAction(this, dn);
		return action.actionPerformed(data);
	}

	/**
	 * Returns false if disconnected or the store refuses the lock. Without version-controlled
	 * locking, or for a path with no loaded node, the lock counts as held. For a node whose
	 * version status is set and is none of ADDED, IGNORED or UNVERSIONED, the result is the node's
	 * lock flag as last set by a refresh.
	 */
	public boolean lockFile( String filepath ) throws IOException {
		FileManager fm = getFileManager();
		if ( fm == null ) {
			return false;
		}
		boolean ret = fm.lock( filepath );
		if ( !ret ) {
			return false;
		}
		if ( !isNeedsLock( filepath ) ) { // VersionControlしていない状態
			return true;
		}
		FileNode node = getFileNode( filepath );
		if ( node == null ) {
			return true;
		}
		VersionStatus vs = node.getVersionStatus();
		if ( vs != null && !VersionStatus.ADDED.equals( vs ) && !VersionStatus.IGNORED.equals( vs ) && !VersionStatus.UNVERSIONED.equals( vs ) ) {
			// バージョン管理下のファイルはノードのロック状態を返す
			return node.isLocked();
		}
		return true;
	}
	
	public boolean unlockFile( String filepath ) throws IOException {
		FileManager fm = getFileManager();
		if ( fm == null ) {
			return false;
		}
		return fm.unlock(filepath);
	}
	
	/**
	 * Created lazily while connected and cleared on disconnect.
	 */
	public LicenseInfo getLicenseInfo() {
		if (!isConnected()) return null;
	
		if (_license == null)
			_license = createLicenseInfo();
		
		return _license;
	}
	
	protected abstract LicenseInfo createLicenseInfo();
	
	/**
	 * Only a directory node already in the map is checked; any opened FileNode yielded by the
	 * iterator counts.
	 */
	public boolean isOpenFileExists( String dirpath ) {
		DirectoryNode dn = getDirectoryNode( dirpath, false );
		if ( dn == null ) {
			return false;
		}
		
		FlowTreeNodeIterator it = new FlowTreeNodeIterator( dn );
		while( it.hasNext() ) {
			Object o = it.next();
			if ( o instanceof FileNode ) {
				FileNode fn = ( FileNode )o;
				if ( fn.isOpened() ) {
					return true;
				}					
			}
		}
		return false;
	}
	// DragGestureListener ---------------------------------------
	public void dragGestureRecognized(DragGestureEvent dge) {
		if (isConnected()) return;
				
		DragSourceListener dsl = new DragSourceListener()
		{
			public void dragEnter(DragSourceDragEvent dsde) {
				dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
			}
			public void dragDropEnd(DragSourceDropEvent dsde) {
			}
			public void dragOver(DragSourceDragEvent dsde) {
				dragEnter(dsde);
			}
			public void dropActionChanged(DragSourceDragEvent dsde) {
				dragEnter(dsde);
			}
			public void dragExit(DragSourceEvent dse) {
				dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
			}
		};
		dge.startDrag(DragSource.DefaultMoveNoDrop, new HomeNodeTransferable(this), dsl);
	}
	
	/**
	 * Binder and directory nodes whose path already has a lock are refused with error 2280, and
	 * store errors are shown and refused too. Function libraries, external variables and aspects
	 * also need the standard license, and a binder node without FileInfo cannot be dragged.
	 * Returns true only when a drag was started.
	 */
	public boolean startDrag(DragGestureEvent dge, FileNode fn) {
		if ((fn instanceof BinderNode) || (fn instanceof DirectoryNode)) {
            FileManager fm = getFileManager();
			try {
                if(fm.lockExists(fn.getFilePath())){
	                MessageDialog.showError(2280, fn.getFilePath());
                    return false;
                }
			} catch (IOException e) {
				MessageDialog.showError(e);
				return false;
			}            
        }
		
		if (fn instanceof BinderNode) {
			// サービスライセンスのチェック
			if((fn instanceof FunctionLibNode)&&(!checkStandardLicense())){
				return false;
			}
			BinderNode bn = (BinderNode) fn;
			if (bn.getFileInfo() == null) return false;

			FileInfo [] files = new FileInfo[1];
			files[0] = bn.getFileInfo();
			FileTransferable ft = getTransferable(files);
			ft.setSupportSingleFlavor(false);
			dge.startDrag(DragSource.DefaultCopyNoDrop, ft, new FileNodeDragHandler(this, fn, true));
            return true;
		}
		else if (fn instanceof DirectoryNode) {
			DirectoryNode dn = (DirectoryNode) fn;

			FileInfo[] files = new FileInfo[1];
			files[0] = dn.getFileInfo();
			dge.startDrag(DragSource.DefaultCopyNoDrop, getTransferable(files), new FileNodeDragHandler(this, fn, true));
            return true;
		}
		
		else if (fn instanceof ExternalVariablesNode) {
			if (!checkStandardLicense()) {
				return false;
			}
			dge.startDrag(DragSource.DefaultCopyNoDrop, new ExVarTransferable(this, (ExternalVariablesNode) fn), new FileNodeDragHandler(this, fn, !fn.isOpened()));
			return true;
		} else if ( fn instanceof AspectNode ) {
			if (!checkStandardLicense()) {
				return false;
			}
			dge.startDrag(DragSource.DefaultCopyNoDrop, new AspectTransferable(this, (AspectNode) fn), new FileNodeDragHandler(this, fn, !fn.isOpened()));
			return true;
		}
		return false;
	}
	/**
	* サービスライセンスのチェック
	*/
	public boolean checkStandardLicense(){
		if(_license != null){
			return _license.hasLicense("plan-standard");
		}
		return true;
	}
	/**
	* サービスライセンスのチェック
	*/
	public boolean checkCoreplusLicense(){
		if(_license != null){
			return _license.hasLicense("plan-coreplus");
		}
		return true;
	}
	
	/**
	* サービスライセンスのチェック
	*/
	public boolean checkCoredoubleplusLicense(){
		if(_license != null){
			return _license.hasLicense("plan-coredoubleplus");
		}
		return true;
	}
	
	
}
