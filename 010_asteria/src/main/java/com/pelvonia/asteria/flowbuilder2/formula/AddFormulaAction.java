/*
 * Registers a copy of an object as a named template in the template file for its type and name.
 * The action loads or prepares the file, shows a registration dialog, and on OK clones the object,
 * gives the clone the entered name and description, serializes it into the file under the chosen
 * group and saves. A failed save or a refused save after a failed load is reported as an error,
 * and the dialog is disposed on every path.
 */
package com.pelvonia.asteria.flowbuilder2.formula;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentSerializer;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.RegisterTemplateDialog;
import com.pelvonia.asteria.flowbuilder2.function.FunctionSerializer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.description.Description;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddFormulaAction extends AbstractAction {

    private BaseObject _obj;
    
    /**
     * @param obj テンプレートとして登録するオブジェクト
     */
    public AddFormulaAction(BaseObject obj) {
        _obj = obj;
        // The same character is both the label suffix and the mnemonic; an uppercase letter's char
        // value equals its KeyEvent key code, so 'T' works as VK_T.
        int n = 'T';
        putValue(Action.NAME, UI.LABEL_REGISTER_TEMPLATE + "(" + (char)n + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        
        FormulaFile file = new FormulaFile(_obj);
        file.setup();
        
        DesignerApp app = (DesignerApp)Application.getInstance();
        RegisterTemplateDialog dlg = new RegisterTemplateDialog(app.getMainFrame(), file);
        try {
            // ダイアログ表示
            dlg.setVisible(true);
            
            // Cancelling returns before anything is changed; the finally block still disposes the
            // dialog.
            if (!dlg.isOK()) return;
            // コンポーネントの作成
            BaseObject obj = (BaseObject)_obj.clone();
            // The clone, not _obj, receives the entered name and description.
            obj.setName(dlg.getName());
            
            Description desc = null;
            // A null or empty description is stored as null rather than as an empty Description.
            if (dlg.getDescription() != null && dlg.getDescription().length() > 0) {
                desc = new Description(dlg.getDescription());
            }
            obj.setDescription(desc);
            
            // コンポーネントをファイルに登録
            Element el = serializeObject(file.getDocument(), obj);
            // An existing template with the same name in the chosen group is replaced, and the
            // file's default entry is set when the flag is on.
            file.addTarget(dlg.getHolderName(), el, dlg.isDefault());
            
            // 既定値の指定
            if (dlg.isDefault()) {
                obj.getMetaData().setDefaultFormula(obj);
            }
            
            // Throws IOException when the earlier load of an existing file failed, which lands in
            // the error dialog below.
            file.save();
            
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        } finally {
            dlg.dispose();
        }
    }
    
    /**
     * Component objects use ComponentSerializer, all others FunctionSerializer, the same split
     * FormulaFile.getType uses.
     */
    private Element serializeObject(Document doc, BaseObject obj) {
        BaseObjectSerializer ser = null;
        if (obj instanceof Component) {
            ser = new ComponentSerializer(doc, false);
        } else {
            ser = new FunctionSerializer(doc);
        }
        return ser.serialize(obj);
    }

}
