/*
 * Represents one project file in the tree and loads its Project binder on demand. The registered
 * flag is true when the node was built with a non-null name, becomes true after every save, and is
 * copied into both the open and the closed VersionControlIcon so the tree can render it. open
 * loads the file through the root context's ProjectManager and locks it when the root is writable.
 * It then chooses which context to show: the project's own context or one of its flows. doSave and
 * doClose write or release the project through the same manager, and the remaining methods supply
 * drag-and-drop data and paste actions.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.ProjectTransferable;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseFilesAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlIcon;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * プロジェクトツリー構造におけるプロジェクトノードのクラスです。
 *
 */
public class ProjectNode extends BinderNode {
	/**
	 * コンパイル、実行の対象にするかどうかのフラグ
	 *
	 */
	private boolean _bRegistered = false;

	/**
	 * コンストラクタ
	 *
	 * @param projectName プロジェクトネーム
	 * @param info ファイル情報
	 */
	public ProjectNode(String projectName, FileInfo info) {
		// A null projectName marks the node as unregistered; any non-null name, even an empty one,
		// counts as registered.
		super(projectName, info,
					IconConstants.PROJECT_OPEN, IconConstants.PROJECT_CLOSE);
		_bRegistered = (projectName != null);
		VersionControlIcon icon;
		// The casts assume the superclass creates VersionControlIcon instances for these icon
		// constants; both icons must receive the same flag.
		icon = (VersionControlIcon)getOpenIcon();
		icon.setRegistered(_bRegistered);
		icon = (VersionControlIcon)getClosedIcon();
		icon.setRegistered(_bRegistered);
	}
	/**
	 * コンストラクタ
	 *
	 * @param projectName プロジェクトネーム
	 * @param filepath ファイルパス
	 */
	public ProjectNode(String projectName, String filepath) {
		super(projectName, filepath,
					IconConstants.PROJECT_OPEN, IconConstants.PROJECT_CLOSE);
		_bRegistered = (projectName != null);
		VersionControlIcon icon;
		icon = (VersionControlIcon)getOpenIcon();
		icon.setRegistered(_bRegistered);
		icon = (VersionControlIcon)getClosedIcon();
		icon.setRegistered(_bRegistered);
	}

	/**
	 * プロジェクトネームを取得します。
	 *
	 * @return プロジェクトネーム
	 */
	public String getProjectName() {
		return getBinderName();
	}

	/**
	 * プロジェクトを取得します。
	 *
	 * @return プロジェクト
	 *
	 * @see Binder
	 */
	public Project getProject() {
		return (Project)getBinder();
	}

	/**
	 * プロジェクトを設定します。
	 *
	 * @param project プロジェクト
	 *
	 * @see Binder
	 */
	public void setProject(Project project) {
		setBinder(project);
	}

	/**
	 * コンパイル、実行の対象かどうかのフラグを取得します。
	 *
	 * @return true : コンパイル、実行の対象／ false : コンパイル、実行の対象外
	 */
	public boolean isRegistered() {
		return	_bRegistered;
	}

	/**
	 * コンパイル、実行の対象かどうかのフラグを設定します。
	 *
	 * @param b コンパイル、実行の対象/対象外のフラグ
	 */
	public void setRegistered(boolean b) {
		// Only an actual change updates the icons and notifies the tree, so repeated calls with
		// the same value cost nothing.
		if(_bRegistered != b) {
			_bRegistered = b;

			VersionControlIcon icon;
			icon = (VersionControlIcon)getOpenIcon();
			icon.setRegistered(b);
			icon = (VersionControlIcon)getClosedIcon();
			icon.setRegistered(b);

			// The model is null while the node is not attached to a tree; in that case only the
			// icons change.
			FlowTreeModel model = getModel();
			if(model != null) {
				model.nodeChanged(this);
			}
		}
	}

	/**
	 * プロジェクトファイルから Project を読み込みます。
	 *
	 * @return ProjectContext
	 *
	 * @see Binder#open()
	 */
	public Context open() throws IOException, ParseException {
		// An already opened project returns its existing context without reloading or relocking.
		if(isOpened()) {
			return	(getProject()).getContext();
		}

		ProjectManager pm = getRootContext().getProjectManager();
		// Returns null when the root context has no project manager.
		if(pm == null) { return	null;	}

		boolean bEditable = !getRootContext().isReadOnly();
		if(bEditable) {
			// A lock is attempted only for a writable root. A failed lock leaves bEditable false,
			// so the project opens read-only below.
			bEditable = getRootContext().lockFile(getFilePath());
		}

		Project project = pm.loadProject(getFilePath());
		// The loaded project is registered with the manager before it is attached to this node.
		pm.addProject(project);
		setProject(project);

		/* ロック結果に従って Read-Only を設定 */
		project.getContext().setReadOnly(!bEditable);

		Context ret = project.getContext();

		/* フレーム情報設定でフロー展開が ON 設定の場合 */
		Flow flow = null;
		// Example: flows A and B with B last active returns B's context. If the remembered name no
		// longer exists, A, the flow at index 0, is used. With the setting off, the project
		// context itself is returned.
		if(FrameContentManager.isOpenChildWhenBinderOpened()) {
			/* 前回オープンだったフローがあれば展開 */
			if(getLastActiveChildName() != null) {
				flow = project.getFlow(getLastActiveChildName());
			}
			if(flow == null) {
				/* フローがあれば先頭のフローを展開 */
				if(project.getFlowCount() > 0) {
					flow = project.getFlow(0);
				}
			}
		}

		if(flow != null) {
			ret = flow.getContext();
		}
		return	ret;
	}

	/**
	 * プロジェクトファイルのセーブを行います。
	 *
	 * @throws IOException
	 *
	 * @see BinderNode#save()
	 */
	protected void doSave() throws IOException {
		// Saving is a no-op when the project was never loaded or no manager exists.
		Project project = getProject();
		if(project == null) { return;	}

		ProjectManager pm = getRootContext().getProjectManager();
		if(pm == null) { return;	}

		if(ProjectManager.isCompileOnSave()) {
			ProjectCompileHandler handler =
								new ProjectCompileHandler(project);
			pm.compileAndSave(project, handler);
		}
		else {
			pm.saveProject(project);
		}
		(project.getContext()).resetModified();
		// The modified, registered and new flags are updated only after the save call returns. An
		// IOException skips them, so the project stays marked as modified and new.
		setRegistered(true);
		setNew(false);
	}

	/**
	 * プロジェクトファイルのクローズを行います。
	 *
	 * @see BinderNode#close()
	 */
	protected void doClose() {
		Project project = getProject();
		if(project == null) { return;	}

		ProjectManager pm = getRootContext().getProjectManager();
		if(pm == null) { return	;	}

		/* 閉じるプロジェクトに含まれる外部変数定義を開いている
		 * 場合はクローズします */
		List evList = new ArrayList();
		// The external-variable file paths are collected while the project still lists them,
		// before it is removed and released.
		Iterator it = project.getExternalVariables();
		while(it.hasNext()) {
			ExternalVariables ev = (ExternalVariables)it.next();
			evList.add(ev.getFilePath());
		}

		pm.removeProject(project);
		project.release();

		try {
			// Unlock failures are ignored so that closing always completes.
			getRootContext().unlockFile(getFilePath());
		} catch (IOException e) { }

		/* 新規作成モードで作成した場合はファイルを削除する */
		if(isNew()) {
			// A project created in new mode and closed without ever being saved has its file
			// deleted. A save clears the new flag first.
			try {
				pm.deleteProject(getFilePath());
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(evList.size() > 0) {
			String[] files = new String[evList.size()];
			evList.toArray(files);
			// Closing the external-variable files is posted rather than run inline.
			new CloseFilesAction(getRootContext(), files).post();	// 非同期にクローズ
		}
	}

	/**
	 * ノードのラベルを取得します。
	 *
	 * @return ”プロジェクト”という文字列
	 *
	 * @see BinderNode#getLabel()
	 */
	public String getLabel() {
		return	UI.LABEL_PROJECT;
	}

	/**
	 * ProjectTransferable を返します。
	 *
	 * @see BinderNode#getTransferable()
	 */
	public Transferable getTransferable() {
		return new ProjectTransferable(getRootContext(), this);
	}

	/**
	 * 転送可能なデータフレーバーを返します。
	 *
	 * @return データフレーバー
	 *
	 * @see BinderNode#getAcceptFlavor()
	 */
	protected DataFlavor getAcceptFlavor() {
		// Only flows are accepted when something is dropped onto a project.
		return	FlowTransferable.FLOW_FLAVOR;
	}

	/**
	 * プロジェクトへのフロー貼り付けアクションを返します。
	 *
	 * @param idx 貼り付け位置
	 *
	 * @return 貼り付けアクション
	 *
	 * @see BinderNode#getPasteBinderChildAction(int)
	 */
	protected TreeDnDAction.PasteBinderChildAction getPasteBinderChildAction(int idx) {
		// Index 0 targets the project itself. Any other index targets the child just before it,
		// e.g. idx 2 yields a paste action bound to child 1.
		if(idx == 0) {
			return new TreeDnDAction.PasteFlowAction(this);
		}
		return new TreeDnDAction.PasteFlowAction((FlowContext)getChild(idx - 1));
	}
}
