/*
 * Folder node in the file tree whose children are fetched from HomeNode.createList on first demand
 * and then cached. getList, getChild, getChildCount and indexOf all trigger that lazy load, and a
 * failed listing leaves an empty list. The node never opens, saves or closes content, and it
 * forwards drag-over and drop handling to HomeNode with this folder's path. Renaming through the
 * tree is validated, refused while the path is locked, and followed by a refresh of the parent
 * folder. _bHttp only chooses between the two icon pairs.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * ディレクトリを表すノード。
 */
public class DirectoryNode extends FileNode implements Dropable, DragGestureListener, TreeEditable {
	/** フォルダ(開いている)のアイコン */
	public static final Icon OPEN_ICON_NORMAL = IconConstants.getImageIcon("folder_open.png"); //$NON-NLS-1$
	/** フォルダ(閉じている)のアイコン */
	public static final Icon CLOSE_ICON_NORMAL= IconConstants.getImageIcon("folder_close.png"); //$NON-NLS-1$

	/** HTTPフォルダ(開いている)のアイコン */
	public static final Icon OPEN_ICON_HTTP = IconConstants.getImageIcon("folder_blue_open.png"); //$NON-NLS-1$
	/** HTTPフォルダ(閉じている)のアイコン */
	public static final Icon CLOSE_ICON_HTTP = IconConstants.getImageIcon("folder_blue_close.png"); //$NON-NLS-1$


	/**
	 * Null until the first child query; once set, nothing in this class rebuilds it, and
	 * isInitialized reports whether it exists.
	 */
	private List _list = null;
	private FileInfo _info;
	private boolean _bHttp;


	/**
	 * コンストラクタ
	 * @param info
	 */
	public DirectoryNode(FileInfo info) {
		this(info,false);
	}

	/**
	 * コンストラクタ
	 * @param info
	 * @param bHttp
	 */
	public DirectoryNode(FileInfo info, boolean bHttp) {
		// The HTTP flag selects the blue folder icons; otherwise the normal pair is used.
		super(info, bHttp? OPEN_ICON_HTTP: OPEN_ICON_NORMAL, bHttp? CLOSE_ICON_HTTP: CLOSE_ICON_NORMAL);
		_info = info;
		_bHttp = bHttp;
	}


	public boolean isHttp() {
		return _bHttp;
	}


	/**
	 * 子ノードリストを取得する
	 * @return 子ノードリスト
	 */
	List getList() {
		if(_list == null) {
			init();
		}
		return _list;
	}

	/**
	 * 子ノードリストを作成する。取得に失敗した時は空のリストにする。
	 */
	void init() {
		// Prevents a second listing when the list already exists.
		if(_list != null) return;

		HomeNode hn = (HomeNode)getRootContext();
		try {
			_list = hn.createList(this, getFilePath());
		} catch(IOException e) {
			// An empty list is non-null, so a failed listing is not retried and the folder keeps
			// showing no children.
			_list = new ArrayList();
		}
	}
	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#isDirectory()
	 */
	public boolean isDirectory() {
		return true;
	}

	public boolean isInitialized() {
		return _list!=null;
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#getFileInfo()
	 */
	public FileInfo getFileInfo() {
		return _info;
	}

	/**
	 * @param info
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#setFileInfo(com.pelvonia.asteria.repository.FileInfo)
	 */
	public void setFileInfo(FileInfo info) {
		// Unlike the external-variables node, this setter does not notify the tree model.
		_info = info;
	}


	/**
	 * 指定されたインデックスのノードを返す。
	 * @param idx インデックス
	 * @return ノード
	 */
	public Object getChild(int idx) {
		if(_list == null) {
			init();
		}
		return _list.get(idx);
	}

	/**
	 * 子の数を返す。
	 * @return 子の数
	 */
	public int getChildCount() {
		if(_list == null) {
			init();
		}
		return _list.size();
	}

	/**
	 * 子のインデックスを返す。
	 * @param o ノード
	 * @return インデックス
	 */
	public int indexOf(Object o) {
		if(_list == null) {
			init();
		}
		return _list.indexOf(o);
	}

	/**
	 * Reported as a non-leaf even when the folder has no children.
	 */
	public boolean isLeaf() {
		return false;
	}

	/**
	 * @throws IOException
	 * @throws ParseException
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#open()
	 */
	public Context open() throws IOException, ParseException {
		// A folder has no context to open, so open returns null and isOpened stays false.
		return null;
	}

	public boolean isOpened() {
		return false;
	}

	/**
	 * @throws IOException
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#doSave()
	 */
	protected void doSave() throws IOException {
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#canSave()
	 */
	public boolean canSave() {
		return false;
	}

	public boolean canClose(boolean bConfirm) {
		return true;
	}

	protected void doClose() {
	}

	/**
	 * @see com.pelvonia.asteria.flowbuilder2.file.FileNode#getLabel()
	 */
	public String getLabel() {
		return UI.DIRECTORY;
	}


	// Dropable
	/**
	 * ドラッグオーバー。
	 * @param dte DropTargetDragEvent
	 * @see com.pelvonia.swing.tree.Dropable#dragOver(TreePath, DropTargetDragEvent)
	 */
	public void dragOver(TreePath path, DropTargetDragEvent dte) {
		HomeNode home = (HomeNode)getRootContext();
		home.dragOver(path, dte);
	}

	/**
	 * ドロップ。
	 * @param dtde DropTargetDropEvent
	 * @see com.pelvonia.swing.tree.Dropable#drop(TreePath, DropTargetDropEvent)
	 */
	public void drop(TreePath path, DropTargetDropEvent dtde) {
		HomeNode home = (HomeNode)getRootContext();
		// Passes its own path so the drop lands in this folder.
		home.drop(path, dtde, getFilePath());
	}

	/**
	 * ドロップアクションが変更された。
	 * @param dtde
	 * @see com.pelvonia.swing.tree.Dropable#dropActionChanged(TreePath, DropTargetDragEvent)
	 */
	public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
	}

	/**
	 * 指定されたノードのドラッグジェスチャーイベントを処理する。
	 *
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		HomeNode hn = (HomeNode)getRootContext();
		// When HomeNode reports an open file for this path, a warning is shown and the drag is
		// never started.
		if(hn.isOpenFileExists(getFilePath())) {
			MessageDialog.showWarning(2292);
			return;
		}
		hn.startDrag(dge, this);
	}


	// TreeEditable

	/**
	 * 編集可能。
	 * @return true
	 * @see com.pelvonia.swing.tree.TreeEditable#isEditable()
	 */
	public boolean isEditable() {
		return true;
	}

	/**
	 * ファイル名を変更する。
	 * @param value 変更する値
	 * @see com.pelvonia.swing.tree.TreeEditable#setValueByTree(Object)
	 */
	public void setValueByTree(Object value) {
		// A value that is not a String throws ClassCastException. Empty, unchanged or invalid
		// names return quietly without any message.
		String name = (String)value;

		// ファイル名が入力されていない時は処理をしない
		if(name == null || name.length() == 0) return;

		// ファイル名に変更が無い時は処理をしない
		if(name.equals(getFileName())) return;

		// ファイル名が不正な時は処理をしない
		if(!FileHelper.checkFileName(name)){
			return;
		}

		try {
			String filepath = getFilePath();

			HomeNode hn = (HomeNode)getRootContext();
			FileManager fm = hn.getFileManager();
			// A locked folder is not renamed, and the error message names its path.
			if(fm.lockExists(filepath)) {
				MessageDialog.showError(2280, filepath);
				return;
			}

			// rename receives only the new name, not a full path.
			new FileHelper(fm).rename(fm.getFileInfo(filepath), name);

			String dir = null;
			// Parent path for the refresh: "a/b/c" gives "a/b", while a top-level "c" has no slash
			// and passes null.
			int idx = filepath.lastIndexOf('/');
			if(idx != -1) {
				dir = filepath.substring(0,idx);
			}
			hn.refresh(dir);

		} catch(IOException ex) {
			// I/O failures from the lock check or the rename are shown to the user, and the tree
			// is not refreshed.
			MessageDialog.showError(ex);
		}
	}

	/**
	 * このノードのセルエディタを取得する。
	 * @param tree ツリー
	 * @return null
	 * @see com.pelvonia.swing.tree.TreeEditable#getCellEditor(javax.swing.JTree)
	 */
	public TreeCellEditor getCellEditor(JTree tree) {
		return null;
	}
}
