/*
 * Controls function-call objects. A double-click or a popup action finds the named function
 * library and then either opens the called function or sets the property from it. A listener on
 * MaxInput and Output rebuilds the input connector set and the output ports. created and cloned
 * attach this controller to both properties, and destroyed detaches it. A library is looked up
 * among the active libraries by file path; if it is not found, it is loaded, registered and
 * locked, and if the lock fails its context becomes read-only. Structural changes are added to the
 * property event's undo.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.command.FunctionInputCommand;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionInputConnector;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFunctionProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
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
import javax.swing.undo.UndoableEdit;

/**
 * サブファンクションオブジェクト編集コントローラー.
 * 
 */
public class SubFunctionController extends EditProperty implements PropertyChangeListener {

    /**
     * Requires the object to be a Function that has both a MaxInput and an Output property.
     */
    @Override
    public void created(BaseObjectEvent e) {
        Function function = (Function) e.getBaseObject();
        // MaxInputプロパティとOutputプロパティの変更を監視
        function.getProperty("MaxInput").addPropertyChangeListener(this);
        function.getProperty("Output").addPropertyChangeListener(this);
    }

    @Override
    public void cloned(BaseObjectCloneEvent e) {
        // A clone needs its own listener registration, the same as a newly created object.
        created(e);
    }

    @Override
    public void destroyed(BaseObjectEvent e) {
        // リスナーを削除
        Function function = (Function) e.getBaseObject();
        // This must mirror created so that no listener stays attached to the properties of a
        // destroyed object.
        function.getProperty("MaxInput").removePropertyChangeListener(this);
        function.getProperty("Output").removePropertyChangeListener(this);
    }

    @Override
    protected void doDoubleClick(BaseHolder holder, BaseObject obj) {
        // 関数呼出ステートメントオブジェクトの場合は、呼出先のファンクションを開く
        if (!openFunctionAction(holder, obj)) {
            super.doDoubleClick(holder, obj);
        }
    }

    /**
     * Returns false, so that super runs, only when the property is not a SubFunctionProperty or
     * the path or name is empty. A missing function or a load error still returns true, which
     * skips the default edit.
     */
    private boolean openFunctionAction(BaseHolder holder, BaseObject obj) {
        Property prop = getTargetProperty(obj);
        prop = PropertyUtil.getNakedProperty(prop);
        if (!(prop instanceof SubFunctionProperty)) {
            return false;
        }
        SubFunctionProperty sp = (SubFunctionProperty) prop;

        String filepath = getFilePath(obj);
        String funcname = sp.getValueAsString();
        if (filepath == null || filepath.length() == 0 || funcname == null || funcname.length() == 0) {
            return false;
        }

        try {
            CompositeFunction func = getFunction(filepath, funcname);
            if (func == null) {
                // For path lib/f.xml and function calc, the message text is "[lib/f.xml]calc".
                MessageDialog.showError(2272, ("[" + filepath + "]" + funcname));
                return true;
            } else {
                // アクティブなコンテキストを変更
                Application.getInstance().setCurrentContext(func.getContext());
            }
        } catch (IOException ex) {
            MessageDialog.showError(ex.getMessage());
        } catch (ParseException ex) {
            MessageDialog.showError(ex.getMessage());
        }

        return true;
    }

    /**
     * Returns null when the object has no FilePath property.
     */
    private String getFilePath(BaseObject obj) {
        Property filepathProp = obj.getProperty("FilePath");
        if (filepathProp == null) {
            return null;
        }
        return filepathProp.getValueAsString();
    }

    private CompositeFunction getFunction(String filepath, String funcname) throws IOException, ParseException {
        if (filepath == null || filepath.length() == 0 || funcname == null || funcname.length() == 0) {
            return null;
        }
        Binder binder = AppUtil.getCurrentBinder();
        RootContext rc = null;
        // The path is first tried under the binder's base directory: with base /b and path
        // lib/f.xml, /b/lib/f.xml is used only if the HomeNode file manager reports that it
        // exists, and otherwise the path is used as given.
        if (binder != null && binder.getBaseDirectory() != null) {
            String filepath2 = binder.getBaseDirectory() + "/" + filepath;
            // The binder's root context is kept even when the path is not rewritten, and
            // doGetFunction uses it for locking.
            rc = binder.getBinderContext().getRootContext();
            if (rc instanceof HomeNode) {
                if (((HomeNode) rc).getFileManager().exists(filepath2)) {
                    filepath = filepath2;
                }
            }
        }
        return doGetFunction(filepath, funcname, rc);
    }

    private CompositeFunction doGetFunction(String filepath, String funcname, RootContext rctx) throws IOException, ParseException {
        Application app = Application.getInstance();
        Context context = app.getCurrentContext();
        FunctionLibManager flm = context.getRootContext().getFunctionLibManager();
        FunctionLib lib = null;
        Iterator it = flm.getActiveFunctionLibs();
        while (it.hasNext()) {
            FunctionLib lib2 = (FunctionLib) it.next();
            // Matching uses exact string equality, so the same file named by a different path
            // string is not found here and gets loaded again.
            if (lib2.getFilePath().equals(filepath)) {
                lib = lib2;
                break;
            }
        }
        if (lib == null) {
            boolean bEditable = true;
            if (rctx == null) {
                // Falls back to the current root context when no binder supplied one; with no root
                // context at all, the library stays editable.
                rctx = app.getCurrentRootContext();
            }
            if (rctx != null) {
                // The lock result decides editability: a file that cannot be locked gives the
                // loaded library a read-only context.
                bEditable = rctx.lockFile(filepath);
            }
            lib = flm.loadFunctionLib(filepath);
            if (lib == null) {
                return null;
            }
            // Registering the library lets later calls find it in the active list instead of
            // loading it again.
            flm.addFunctionLib(lib);
            lib.getContext().setReadOnly(!bEditable);
        }
        // May return null when the library has no function by that name.
        return lib.getFunction(funcname);
    }

    @Override
    public void menuPopup(final BaseObjectMenuEvent e) {
        super.menuPopup(e);

        Property prop = getTargetProperty(e.getBaseObject());
        prop = PropertyUtil.getNakedProperty(prop);
        if (!(prop instanceof SubFunctionProperty)) {
            return;
        }
        final SubFunctionProperty sp = (SubFunctionProperty) prop;
        // The name and path are captured when the menu opens, and the action uses those values.
        final String funcname = sp.getValueAsString();
        final String filepath = getFilePath(e.getBaseObject());
        final Context context = e.getBaseHolder().getContext();
        // 再更新アクション
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    CompositeFunction func = getFunction(filepath, funcname);
                    if (func == null) {
                        MessageDialog.showError(2272, ("[" + filepath + "]" + funcname));
                    } else {
                        // The edit is handed straight to the context's undo manager, because no
                        // property event is available to carry it.
                        UndoableEdit undo = sp.setValue(func, true);
                        if (context.getUndoManager() != null) {
                            context.getUndoManager().undoableEditHappened(new UndoableEditEvent(this, undo));
                        }
                    }
                } catch (PropertyException ex) {
                    MessageDialog.showError(ex.getMessage());
                } catch (IOException ex) {
                    MessageDialog.showError(ex.getMessage());
                } catch (ParseException ex) {
                    MessageDialog.showError(ex.getMessage());
                }
            }
        };
        action.putValue(Action.NAME, UI.POPUPMENU_UPDATE_PARAM);
        // The item is disabled for a read-only holder or when the path or the function name is
        // empty, the same inputs getFunction rejects.
        action.setEnabled(e.isBaseHolderEditable() && filepath != null && filepath.length() > 0 && funcname != null && funcname.length() > 0);
        e.addAction(action);
    }

    // --- 以下、関数のMaxInputプロパティとOutputプロパティを監視してコネクタ、ポート数を設定 ------------

    /**
     * プロパティ変更時の処理
     */
    public void propertyChanged(PropertyChangeEvent e) {
        Property prop = e.getProperty();
        Function function = (Function) prop.getOwner();

        // The new value must be a Long. Any property other than MaxInput is treated as Output,
        // since only these two get this listener.
        int cnt = ((Long) e.getNewValue()).intValue();
        if (prop.getName().equals("MaxInput")) {
            setupInput(e, function, cnt);
        } else {
            setupOutput(e, function, cnt);
        }
    }

    public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
    }

    /**
     * 現在Undo処理中か.
     */
    private boolean isUndoProcess() {
        // While the current undo manager reports inProcess, the handlers below make no new
        // structural edits of their own.
        UndoManager um = UndoManager.getCurrentUndoManager();
        return um != null && um.inProcess();
    }

    /**
     * 引数ポートの変更.
     */
    private void setupInput(PropertyChangeEvent e, Function function, int max) {
        ConnectorSet cs = function.getInputConnectorSet();
        Connector con = (cs == null) ? null : cs.getDefaultConnector();

        // During undo or redo only the accepted link count is updated, and nothing is added to the
        // event's undo.
        if (isUndoProcess()) {
            if (con != null) {
                con.setAcceptLinkCount(max);
            }
            return;
        }

        // 現在の引数ポート数よりも小さければ、指定範囲分マッピングを削除
        if (max != -1 && con != null) {
            ArrayList list = new ArrayList();
            for (int i = con.getLinkCount() - 1; i >= max; i--) {
                list.add(con.getLink(i));
            }
            if (list.size() > 0) {
                e.addUndo(CoreUtil.removeLinks(AppUtil.getCurrentMappings(), list));
            }
        }

        // 引数ポートの変更
        if (max == 0) {
            if (cs != null) {
                if (con != null) {
                    con.setAcceptLinkCount(max);
                }
                function.setInputConnectorSet(null);
                function.setupDrawInfo();
                function.fireStateChanged();
                // Undo処理登録
                e.addUndo(new FunctionInputCommand(function, cs, false));
            }
        } else {
            if (cs == null) {
                // With no connector set yet, a new connector with the limit is wrapped in a set
                // and attached before setup is called, and its creation is recorded for undo.
                con = new FunctionInputConnector();
                con.setAcceptLinkCount(max);
                cs = new ConnectorSet(con, 2);
                function.setInputConnectorSet(cs);
                ((FunctionInputConnector) con).setup();
                function.setupDrawInfo();
                function.fireStateChanged();
                // Undo処理登録
                e.addUndo(new FunctionInputCommand(function, cs, true));
            } else {
                // When a set already exists, only the limit changes.
                con.setAcceptLinkCount(max);
                function.fireStateChanged();
            }
        }
    }

    /**
     * 戻り値出力ポートの変更.
     */
    private void setupOutput(PropertyChangeEvent e, Function function, int cnt) {
        // Output port changes are delegated to OutputChangeAction, which is told whether an undo
        // is running. Its edit, when not null, joins the event's undo. The structure-changed event
        // is fired in either case.
        UndoableEdit undo = new SimplePropertyController.OutputChangeAction(cnt).change(function, function, isUndoProcess());
        if (undo != null) {
            e.addUndo(undo);
        }
        function.fireStructureChanged();
    }

}
