/*
 * Registers a copy of a component or function as a template in a formula file, as a menu action.
 * The action sets up a FormulaFile for the held object and shows a RegisterTemplateDialog. On
 * confirmation it clones the object and applies the entered name and description to the clone. It
 * then serializes the clone into the file's document through serializeObject, adds it under the
 * chosen holder and saves the file.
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
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.description.Description;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddFormulaAction extends AbstractAction
{
    /**
     * Object the template is taken from; only its clone is renamed, so the dialog's values never
     * change this object.
     */
    private BaseObject _obj;

    public AddFormulaAction(BaseObject obj)
    {
        _obj = obj;
        // The mnemonic key also appears in the label, so VK_T gives the suffix "(T)".
        int key = KeyEvent.VK_T;
        putValue(NAME, UI.LABEL_REGISTER_TEMPLATE + "(" + (char)key + ")");
        putValue(MNEMONIC_KEY, new Integer(key));
    }

    public void actionPerformed(ActionEvent e)
    {
        FormulaFile file = new FormulaFile(_obj);
        file.setup();

        DesignerApp app = (DesignerApp)Application.getInstance();
        RegisterTemplateDialog dlg = new RegisterTemplateDialog(
            app.getMainFrame(), file);
        try
        {
            UIUtil.showWindowFitOntoScreen(dlg);
            // Cancelling leaves the file unsaved, but the finally block still disposes the dialog.
            if(!dlg.isOK()) return;

            BaseObject obj = (BaseObject)_obj.clone();
            obj.setName(dlg.getName());
            Description desc = null;
            // A null or empty description clears the clone's description instead of storing an
            // empty one.
            if(dlg.getDescription() !=null && dlg.getDescription().length() > 0)
            {
                desc = new Description(dlg.getDescription());
            }
            obj.setDescription(desc);

            Element el = serializeObject(file.getDocument(), obj);
            file.addTarget(dlg.getHolderName(), el, dlg.isDefault());
            // The default mark goes into the clone's metadata only after its element has been
            // added to the file.
            if(dlg.isDefault()) obj.getMetaData().setDefaultFormula(obj);

            file.save();
        }
        catch(IOException exp)
        {
            MessageDialog.showError(exp);
        }
        finally
        {
            dlg.dispose();
        }
    }

    private Element serializeObject(Document doc, BaseObject obj)
    {
        BaseObjectSerializer ser = null;
        // Components get a ComponentSerializer built with false as its flag; any other object is
        // serialized as a function.
        if(obj instanceof Component)
        {
            ser = new ComponentSerializer(doc, false);
        }
        else
        {
            ser = new FunctionSerializer(doc);
        }
        return ser.serialize(obj);
    }
}
