/*
 * Keeps Function objects that call a library composite function in step with that function's
 * definition. Both the popup action and the double-click handler start from the User, FilePath and
 * FunctionName properties, with the user name prefixed by '/'. The composite function is loaded
 * through the current RootContext's FunctionLibManager when that user owns the library, and read
 * directly from the other user's library otherwise. setupFunctionProperties then rewrites the
 * Function's properties as one CompoundEdit. Listeners that created and cloned add on MaxInput and
 * Output, and that destroyed removes, send changes to setupInput and setupOutput; these resize the
 * connectors and drop surplus links, except while the undo manager is replaying.
 * FuncLibListProvider gives the selection dialog a list that holds only that one other user's
 * library.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.command.FunctionInputCommand;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionInputConnector;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFunctionProperty;
import com.pelvonia.asteria.flowbuilder2.property.TypeSerializeProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.gui.dialog.FunctionSelectDialog;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * 定型リンク・ライブラリの変更時の動作を制御します.
 */
public class FunctionInvokeController extends BaseObjectAdapter implements PropertyChangeListener {

	/**
	 * setup.
	 * 
	 * @param el MetaElement
	 */
	public void setup(Element el) {
	}

	/**
	 * Adds an update-parameters action to a Function's popup menu; no action is added at all
	 * unless User, FilePath and FunctionName are all non-empty. Running it reloads the composite
	 * function and reapplies its properties, and registers the resulting CompoundEdit with the
	 * captured context's undo manager.
	 */
	public void menuPopup(BaseObjectMenuEvent e) {
		if (!(e.getBaseObject() instanceof Function)) {
			return;
		}
		final Function function = (Function) e.getBaseObject();
		String user = getStringValue(function, "User");
		String filepath = getStringValue(function, "FilePath");
		String funcname = getStringValue(function, "FunctionName");
		final Context context = e.getBaseHolder().getContext();

		if (isEmpty(user) || isEmpty(funcname) || isEmpty(filepath)) {
			return; //情報が足りないとメニューは生成されない.
		}

		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				try {
					//usernameが/で始まっていない場合、getCompositeFunctionに送る前に修正する.
					String username = user;
					// Normalises the owner name before the owner comparison and the library load,
					// so for example "admin" becomes "/admin".
					if (username.charAt(0) != '/') {
						username = "/" + username;
					}
					CompositeFunction cf = getCompositeFunction(filepath, funcname, username);
					if (cf == null) {
						MessageDialog.showError(2272, "[" + filepath + "]" + funcname);
						return;
					}

					// Properties are rewritten only when a current RootContext exists, and the
					// edit is recorded only if the captured context has an undo manager.
					RootContext rc = getRootContext();
					if (rc != null) {
						UndoableEdit undo = setupFunctionProperties(function, cf);
						if (context.getUndoManager() != null) {
							context.getUndoManager().undoableEditHappened(new UndoableEditEvent(this, undo));
						}
					}
				} catch (AsteriaClientException ex) {
					MessageDialog.showError(ex);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (ParseException ex) {
					MessageDialog.showError(ex);
				} catch (PropertyException ex) {
					MessageDialog.showError(ex);
				}
			}
		};
		action.putValue(Action.NAME, UI.POPUPMENU_UPDATE_PARAM);
		// The action is enabled only when the base holder is editable, so a read-only flow still
		// shows the entry, but greyed out.
		action.setEnabled(e.isBaseHolderEditable() //編集可能か
				&& filepath != null && filepath.length() > 0 //ファイルパスの記述があるか
				&& funcname != null && funcname.length() > 0 //関数名の記述があるか
				&& user != null && user.length() > 0); //ユーザー名の記述があるか
		e.addAction(action);

	}

	/**
	 * このBaseObjectが作成されたときに呼ばれます。
	 */
	public void created(BaseObjectEvent e) {
		// The cast is unconditional, so this adapter must be attached only to Function objects;
		// afterwards every MaxInput or Output change arrives in propertyChanged.
		Function f = (Function) e.getBaseObject();
		f.getProperty("MaxInput").addPropertyChangeListener(this);
		f.getProperty("Output").addPropertyChangeListener(this);
	}

	/**
	 * このBaseObjectがコピーされたときに呼ばれます。
	 */
	public void cloned(BaseObjectCloneEvent e) {
		// A copy needs the same listener wiring as a newly created object, otherwise its
		// connectors would not follow later count changes.
		created(e);
	}

	/**
	 * このBaseObjectが削除または切り取られたときに呼ばれます。
	 */
	public void destroyed(BaseObjectEvent e) {
		// Removes the two listeners added in created, so a deleted or cut Function no longer
		// drives connector updates.
		Function f = (Function) e.getBaseObject();
		f.getProperty("MaxInput").removePropertyChangeListener(this);
		f.getProperty("Output").removePropertyChangeListener(this);
	}

	/**
	 * FilePathプロパティの値を返します。
	 */
	private String getFilePath(BaseObject obj) {
		Property filepathProp = obj.getProperty("FilePath");
		if (filepathProp == null) {
			return null;
		}
		return filepathProp.getValueAsString();
	}

	/**
	 * Returns null for an absent property, which isEmpty treats the same as an empty value.
	 */
	private String getStringValue(BaseObject o, String name) {
		Property p = o.getProperty(name);
		return (p == null) ? null : p.getValueAsString();
	}

	/**
	 * このBaseObjectがWorkspace上でダブルクリックされた時に呼ばれる。(変更不可でも呼ばれる)
	 */
	public void onDoubleClick(BaseObjectUndoableEvent e) {
		if (!e.isBaseHolderEditable()) {
			return;//編集禁止中はなにもしない.
		}

		doDoubleClick(e);
	}

	/**
	 * Opens the referenced function for editing when the logged-in user owns the library and
	 * FunctionName is set. Then, if the inspector is editing this object, it shows a
	 * function-selection dialog and applies the chosen composite function, adding the edit to the
	 * event's undo.
	 */
	protected void doDoubleClick(BaseObjectUndoableEvent e) {
		BaseObject obj = e.getBaseObject();
		Function function = null;

		// Function かどうか調べる
		if (obj instanceof Function) {
			function = (Function) obj;
			String user = getStringValue(obj, "User");
			String filepath = getStringValue(obj, "FilePath");
			String funcname = getStringValue(obj, "FunctionName");

			//情報が足りない場合.
			if (isEmpty(user) || isEmpty(filepath)) {
				// Only User and FilePath are required here; an empty FunctionName skips opening
				// the function, but the selection dialog is still shown.
				MessageDialog.showError(2023, "Uesr:" + user + " FilePath:" + filepath);
				return;
			}

			//FlowEngineで開くときはUsernameを/ありに修正する.
			if (user.charAt(0) != '/') {
				user = '/' + user;
			}

			//ベースディレクトリ
			Binder binder = AppUtil.getCurrentBinder();
			RootContext rc = getRootContext();
			boolean funcLibOwner = isOwnerUser(rc, user);

			// With base directory "proj" and path "lib/x", the candidate is "proj/lib/x". It is
			// used only if the binder's HomeNode file manager reports that it exists; an
			// IOException from the check keeps the original path.
			if (funcLibOwner && binder != null && binder.getBaseDirectory() != null) {
				//現在フローエンジンにOpenしているHomeNodeに変更する
				String filepath2 = binder.getBaseDirectory() + '/' + filepath;
				RootContext rctx = binder.getBinderContext().getRootContext();

				try {
					//ファイルが現在開いているフローエンジンのベースディレクトリにあるか
					if (rctx instanceof HomeNode && ((HomeNode) rctx).getFileManager().exists(filepath2)) {
						filepath = filepath2;
					}
				} catch (IOException ex) {
					// pass
				}
			}

			if (funcLibOwner && !isEmpty(funcname)) {
				// If the function could not be loaded or opened, the dialog is not shown;
				// openFunctionAction has already reported any exception.
				if (!openFunctionAction(user, filepath, funcname))
					return;
			}

			DesignerApp app = (DesignerApp) Application.getInstance();
			InspectorPane inspectorPane = app.getInspectorPane();
			// The dialog applies to the object the inspector is editing, so nothing happens when
			// that is a different object.
			if (inspectorPane.getPropertyEditable() != obj) {
				return; //インスペクタの編集対象が異なる場合は何もしない.
			}

			// RootContextが取得できたか調べる
			if (rc != null) {
				//インスペクタ編集中なら編集の終了/リセットを行う.
				inspectorPane.stopEditing();
				inspectorPane.setSelectedIndex(0);

				FunctionLibManager flm = rc.getFunctionLibManager();
				// The selection dialog needs a library list provider; without a manager or a
				// provider the double-click does nothing more.
				if (flm == null || flm.getFunctionLibListProvider() == null) {
					return;
				}
				FunctionLibListProvider fp = null;

				FunctionLib flib = null;
				/** 定型ダイアログ */
				FunctionSelectDialog dlg = null;
				try {
					// For the owner, the manager's full provider is used. For another user, a
					// library that is not yet loaded is read directly and wrapped in a provider
					// that lists just that library, filtered by the HomeNode user name (null when
					// the root context is not a HomeNode).
					if (funcLibOwner) {
						fp = flm.getFunctionLibListProvider();
					} else {
						//funcLibOwnerでない定型ライブラリは読み込み済みでない.
						flib = loadOtherUserFunctionLib(rc, filepath, user);
						//ユーザに指定された定型を読み込めなかったらエラーダイアログを表示.
						if (flib == null) {
							MessageDialog.showError(2272, filepath);
							return;
						}

						//定型ライブラリリストプロバイダ（同一定型ライブラリだけをリストに表示）
						fp = new FuncLibListProvider(flib, rc instanceof HomeNode ? ((HomeNode) rc).getUserName() : null);
					}

					dlg = new FunctionSelectDialog(app.getMainFrame(), fp);
					dlg.pack();
					dlg.setLocationRelativeTo(null);
					dlg.setVisible(true);

					if (dlg.isOK()) {
						CompositeFunction compositeFunction = null;

						// 選択された定型を取得
						FunctionSelectDialog.Result result = null;
						if (funcLibOwner) {
							result = dlg.getSelected();
							// Takes the active library matching the selected source name, and
							// falls back to loading it from the source's file path.
							flib = flm.getActiveFunctionLib(result.getSource()
									.getName());
							//読み込み済みでない場合読み込み.
							if (flib == null) {
								flib = flm.loadFunctionLib(result.getSource().getFilePath());
							}
							if (flib == null) {
								MessageDialog.showError(2272, result.getSource().getName() + "."
										+ result.getName());
								return;
							}
							compositeFunction = flib.getFunction(result.getName());
						} else {
							result = dlg.getSelected();
							compositeFunction = flib.getFunction(result.getName());
						}

						if (compositeFunction == null) {
							MessageDialog.showError(2272, flib.getName() + "."
									+ result.getSource().getName());
							return;
						}

						// Here the edit is attached to the double-click event's undo, whereas the
						// popup action hands its edit to the context's undo manager.
						UndoableEdit undo = setupFunctionProperties(function, compositeFunction);
						e.addUndo(undo);
					}
				} catch (AsteriaClientException ex) {
					MessageDialog.showError(ex);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (ParseException ex) {
					MessageDialog.showError(ex);
				} catch (PropertyException ex) {
					MessageDialog.showError(ex);
				} finally {
					// Disposed in finally so the dialog is released after OK, cancel or any caught
					// error.
					if (dlg != null)
						dlg.dispose();
				}
			}
		}
	}

	/**
	 * 指定された定型情報に合わせて、Functionオブジェクトのプロパティを変更・追加・削除します.
	 *
	 * @param f Functionオブジェクト
	 * @param cf Compositeオブジェクト
	 * @return UndoableEdit オブジェクト
	 */
	protected UndoableEdit setupFunctionProperties(Function f,
			CompositeFunction cf) throws PropertyException {
		CompoundEdit ce = new CompoundEdit();
		ArrayList oldLst = new ArrayList();

		//FilePath, FunctionName, MaxInput, Output, User, Password以外のプロパティを保存
		Iterator itr = f.getProperties();
		// Gathers every property except FilePath, FunctionName, MaxInput, Output, User and
		// Password as the current parameter properties to be replaced.
		while (itr.hasNext()) {
			Property p = (Property) itr.next();
			String name = p.getName();
			if (name.equals("FilePath") == false
					&& name.equals("FunctionName") == false
					&& name.equals("MaxInput") == false
					&& name.equals("Output") == false
					&& name.equals("User") == false
					&& name.equals("Password") == false) {
				oldLst.add(p);
			}
		}

		ArrayList newLst = new ArrayList();

		//新しい定型からプロパティマッピングの情報を作成
		VariableDefinition vd = cf.getVariables();
		// Builds one property, typed from the variable's value type, for each variable of the
		// composite function. It is seeded with the value that getPropertyValue finds for that
		// name among the old properties, or else with the variable's default. A value the property
		// rejects is ignored, leaving the property unset.
		for (int vv = 0; vv < vd.size(); vv++) {
			Variable v = (Variable) vd.getField(vv);
			String name = v.getName();
			Property p = TypeSerializeProperty.createProperty(name, v
					.getType().toValueType());
			Object value = SubFunctionProperty.getPropertyValue(oldLst,
					name);
			if (value == null && v.getDefaultValue() != null) {
				value = v.getDefaultValue().getValue();
			}
			if (value != null) {
				try {
					p.setValue(value);
				} catch (PropertyException e) {
				}
			}
			newLst.add(p);
		}

		//プロパティの再設定.
		SubFunctionProperty.replaceProperties(f, oldLst, newLst);

		// The replacement has already been applied; this command is the first edit of the
		// compound, so undoing the compound also reverses the property swap.
		ce.addEdit(new SubFunctionProperty.PropertyReplaceCommand(f, oldLst,
				newLst));

		// setValue with true returns an UndoableEdit or null, and null results are skipped.
		// MaxInput and Output are the properties this controller listens to.
		UndoableEdit undo = f.getProperty("FilePath").setValue(
				cf.getOwnerLib().getFilePath(), true);
		if (undo != null) {
			ce.addEdit(undo);
		}

		//新しい値の設定
		undo = f.getProperty("FunctionName").setValue(cf.getName(), true);
		if (undo != null) {
			ce.addEdit(undo);
		}
		undo = f.getProperty("MaxInput").setValue(
				new Integer(cf.getMaxInputCount()), true);
		if (undo != null) {
			ce.addEdit(undo);
		}
		undo = f.getProperty("Output").setValue(
				new Integer(cf.getOutputCount()), true);
		if (undo != null) {
			ce.addEdit(undo);
		}
		// end closes the compound so that all the edits are undone and redone as one unit.
		ce.end();
		return ce;
	}

	/**
	 * 現在のRootContextを取得します.
	 *
	 * @return RootContextオブジェクト
	 */
	protected RootContext getRootContext() {
		// Returns null when the application has no current context; callers treat that as nothing
		// to do.
		Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		if (context == null) {
			return null;
		}
		return context.getRootContext();
	}

	private boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Applies the same base-directory rewrite as doDoubleClick, loads the function and makes its
	 * context current. Any exception is shown and reported as false. Without a binder base
	 * directory, rc stays null and loadCompositeFunction falls back to the current root context.
	 */
	private boolean openFunctionAction(String user, String filepath,
			String funcname) {
		try {

			Binder binder = AppUtil.getCurrentBinder();
			RootContext rc = null;
			//ベースディレクトリが指定されていれば
			if (binder != null && binder.getBaseDirectory() != null) {
				//現在フローエンジンにOpenしているHomeNodeに変更する
				String filepath2 = binder.getBaseDirectory() + '/' + filepath;
				rc = binder.getBinderContext().getRootContext();

				//ファイルが現在開いているフローエンジンのベースディレクトリにあるか
				if (rc instanceof HomeNode && ((HomeNode) rc).getFileManager().exists(filepath2)) {
					filepath = filepath2;
				}
			}

			CompositeFunction f = loadCompositeFunction(rc, filepath, funcname);
			if (f == null) {
				return false;
			}

			Application.getInstance().setCurrentContext(f.getContext());

		} catch (Exception e) {
			MessageDialog.showError(e);
			return false;
		}
		return true;
	}

	/**
	 * Only a ServerHomeNode can match; any other root context, including null, makes the library
	 * count as another user's. Callers pass the user name with a leading '/'.
	 */
	protected boolean isOwnerUser(RootContext rc, String user) {
		if (rc instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode) rc;
			return shn.getUserName().equals(user);
		}
		return false;
	}

	/**
	 * 定型のインスタンスを取得します.
	 *
	 * @param filepath 定型ライブラリのファイルパス
	 * @param funcname 定型名
	 * @param user 対象の定型の所有者
	 * @return 条件に一致する定型が存在する場合その定型オブジェクト
	 */
	protected CompositeFunction getCompositeFunction(String filepath,
			String funcname, String user) throws IOException, ParseException,
			AsteriaClientException {
		//RootContextが取得できなければnullを返す.
		RootContext rc = getRootContext();
		// The owner's library is shared through the manager, while another user's library is read
		// per call and only searched for funcname.
		if (rc != null) {
			if (isOwnerUser(rc, user)) {
				//同一ユーザが所有者の定型ライブラリ.
				return loadCompositeFunction(rc, filepath, funcname);
			}

			//同一ユーザが所有者でない定型ライブラリ.
			FunctionLib flib = loadOtherUserFunctionLib(rc, filepath, user);
			if (flib != null) {
				return flib.getFunction(funcname);
			}
		}
		return null;
	}

	/**
	 * 定型ライブラリを読み込み定型オブジェクトを取得します.
	 *
	 * @param rc RootContext
	 * @param filepath 定型ライブラリのファイルパス
	 * @param funcname 定型名
	 * @return 定型オブジェクト
	 */
	protected CompositeFunction loadCompositeFunction(RootContext rc,
			String filepath, String funcname) throws IOException,
			ParseException {

		// The manager always comes from the current context's root, even when rc is given; rc is
		// used only to lock the file. If lockFile returns false, a newly loaded library is marked
		// read-only, while an already active library keeps its existing flag.
		Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		FunctionLibManager flm = context.getRootContext().getFunctionLibManager();

		//RootContextが指定されていなければ現在のものを使用する.
		if (rc == null) {
			rc = app.getCurrentRootContext();
		}
		boolean editable = rc.lockFile(filepath);

		FunctionLib lib = null;
		// Reuses an active library whose file path matches exactly, so each path is loaded and
		// registered only once.
		Iterator it = flm.getActiveFunctionLibs();
		while (it.hasNext()) {
			FunctionLib lib2 = (FunctionLib) it.next();
			if (lib2.getFilePath().equals(filepath)) {
				lib = lib2;
				break;
			}
		}

		if (lib == null) {
			lib = flm.loadFunctionLib(filepath);
			if (lib == null) {
				//ファイルの読み込みに失敗。
				return null;
			}
			flm.addFunctionLib(lib);
			//読み専フラグを設定.
			lib.getContext().setReadOnly(!editable);
		}

		CompositeFunction f = lib.getFunction(funcname);
		return f;
	}

	/**
	 * 指定されたファイルの定型ライブラリを読み込みます.
	 * <p>
	 * ここでは直接定型ライブラリを読み込みます.
	 * RootContextの変更などは行いません.
	 * </p>
	 * 
	 * @param rc RootContextオブジェクト
	 * @param filepath 対象の定型ライブラリのファイルパス
	 * @param user 対象の定型ライブラリの所有者
	 * @return 定型ライブラリオブジェクト
	 * @throws IOException
	 * @throws ParseException
	 */
	protected FunctionLib loadOtherUserFunctionLib(RootContext rc,
			String filepath, String user) throws IOException, ParseException {
		// Loads the library by user and path; the result is not added to the manager's active
		// libraries here.
		FunctionLibManager flm = rc.getFunctionLibManager();
		FunctionLib flib = flm.loadFunctionLib(user, filepath);
		return flib;
	}

	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
	}

	/**
	 * Only MaxInput and Output are registered, so any property other than MaxInput is handled as
	 * Output. The new value must be a Long, and intValue narrows it to an int.
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		//OPTIMIZE: 複数プロパティを同時に変更した場合、何度も同じオブジェクトのリンクをチェックすることになる
		Property prop = e.getProperty();
		Function f = (Function) prop.getOwner();
		int cnt = ((Long) e.getNewValue()).intValue();
		if (prop.getName().equals("MaxInput")) {
			setupInput(e, f, cnt);
		} else {
			setupOutput(e, f, cnt);
		}
	}

	/**
	 * True while the current undo manager is replaying an edit; setupInput and setupOutput then
	 * avoid creating new link removals.
	 */
	protected boolean isUndoProcess() {
		UndoManager um = UndoManager.getCurrentUndoManager();
		return um != null && um.inProcess();
	}

	/**
	 * ファンクションの入力数を設定します. リンクが接続されていれば、あふれた入力に接続しているリンクを削除します.
	 * 
	 * @param e
	 *            PropertyChangeEvent
	 * @param f
	 *            Function
	 * @param max
	 *            int
	 */
	protected void setupInput(PropertyChangeEvent e, Function f, int max) {
		// When max is not -1, links at index max and above are collected from the highest index
		// down and removed as one undoable edit; for example, 5 links with max 3 removes links 4
		// and 3. Max 0 then removes the connector set, a missing set is created, and otherwise
		// only the accepted count changes.
		ConnectorSet cs = f.getInputConnectorSet();
		Connector con = (cs == null) ? null : cs.getDefaultConnector();

		//Undo,Redo時はリンクを削除しない
		if (isUndoProcess()) {
			// During undo or redo, only the accepted link count is updated and no links are
			// removed.
			if (con != null) {
				con.setAcceptLinkCount(max);
			}
			return;
		}

		if (max != -1 && con != null) {
			//OPTIMIZE: 同一元の場合は１つの削除コマンドにするべき
			//接続していたリンクを取得
			ArrayList list = new ArrayList();
			for (int i = con.getLinkCount() - 1; i >= max; i--) {
				list.add(con.getLink(i));
			}
			if (list.size() > 0) {
				e.addUndo(CoreUtil.removeLinks(AppUtil.getCurrentMappings(), list));
			}
		}
		if (max == 0) {
			//入力数0の場合、コネクタセットがあれば接続をはずす
			if (cs != null) { //入力数0なのに、コネクタセットがあれば削除する
				if (con != null) {
					con.setAcceptLinkCount(max);
				}
				// Clearing the set and then redrawing and notifying makes the input disappear; the
				// FunctionInputCommand with false records the removal for undo.
				f.setInputConnectorSet(null);
				f.setupDrawInfo();
				f.fireStateChanged();
				//Undo,Redo用
				e.addUndo(new FunctionInputCommand(f, cs, false));
			}
		} else if (cs == null) { //コネクタセットがなければ新規作成
			con = new FunctionInputConnector();
			con.setAcceptLinkCount(max);
			cs = new ConnectorSet(con, 2);
			f.setInputConnectorSet(cs);
			((FunctionInputConnector) con).setup();
			f.setupDrawInfo();
			f.fireStateChanged();

			//Undo,Redo用
			e.addUndo(new FunctionInputCommand(f, cs, true));
		} else {
			con.setAcceptLinkCount(max);
			f.fireStateChanged();
		}
	}

	/**
	 * ファンクションの出力数を設定します. リンクが接続されていれば、あふれた出力に接続しているリンクを削除します.
	 * 
	 * @param e
	 *            PropertyChangeEvent
	 * @param f
	 *            Function
	 * @param cnt
	 *            int
	 */
	protected void setupOutput(PropertyChangeEvent e, Function f, int cnt) {
		// Delegates to OutputChangeAction with the undo-replay flag, adds any edit it returns, and
		// notifies structure listeners so the outputs are redrawn.
		UndoableEdit undo = new SimplePropertyController.OutputChangeAction(cnt)
				.change(f, f, isUndoProcess());
		if (undo != null) {
			e.addUndo(undo);
		}
		f.fireStructureChanged();
	}

	/**
	 * 定型選択ダイアログ用.
	 */
	public class FuncLibListProvider implements FunctionLibListProvider {
		/** 対象の定型ライブラリ. */
		private FunctionLib otherUserLib = null;
		/** 定型ライブラリの所有者が存在する場合のユーザ名. */
		private String username;

		public FuncLibListProvider(FunctionLib flib, String user) {
			otherUserLib = flib;
			username = user;
		}

		/**
		 * Lists one entry per call for the single wrapped library. Null or "." means the root; any
		 * other dir gets a trailing '/'. For the path "a/b/lib": the root yields code 0 with "a";
		 * dir "a" becomes "a/", finds the next '/' at index 3 and yields "a/b"; dir "a/b" finds no
		 * further '/' and yields code 2 with the library name. When the path does not start with
		 * dir, the single element stays null.
		 */
		public SourceInfo[] getFunctionLibList(String dir) {
			if (dir != null) {
				if (dir.equals(".")) {
					dir = null;
				} else {
					dir += "/";
				}
			}
			SourceInfo[] info = new SourceInfo[1];

			String filepath = otherUserLib.getFilePath();
			String name = otherUserLib.getName();
			if (dir == null) {
				int idx = filepath.indexOf("/");
				if (idx == -1) {
					info[0] = new SourceInfo(2,
							filepath, name);
				} else {
					info[0] = new SourceInfo(0, filepath
							.substring(0, idx));
				}
			} else {
				if (filepath.startsWith(dir)) {
					int idx = filepath.indexOf('/', dir.length());
					if (idx == -1) {
						info[0] = new SourceInfo(2,
								filepath, name);
					} else {
						info[0] = new SourceInfo(0, filepath
								.substring(0, idx));
					}
				}
			}
			return info;
		}

		public String[] getFunctionList(SourceInfo info) {
			// Answers only for the wrapped library's path, listing the functions whose
			// isAllowInvoke accepts the stored user name; any other source gets an empty array.
			if (info.getFilePath().equals(otherUserLib.getFilePath())) {
				ArrayList lst = new ArrayList();
				for (int ff = 0; ff < otherUserLib.getFunctionCount(); ff++) {
					CompositeFunction cf = otherUserLib.getFunction(ff);
					if (cf.isAllowInvoke(username)) {
						lst.add(cf.getName());
					}
				}
				return (String[]) lst.toArray(new String[lst.size()]);
			} else {
				return (new String[0]);
			}
		}
	}
}
