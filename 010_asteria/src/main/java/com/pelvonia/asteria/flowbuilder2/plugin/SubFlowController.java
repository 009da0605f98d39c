/*
 * Adds a popup-menu action to sub-flow objects that loads the referenced flow again and copies its
 * flow variables and output stream into the object's SubFlowProperty. Both replacements are added
 * as undoable edits on the menu event, and the event is then committed. The action is added only
 * when the target property is a SubFlowProperty with a parameter property or an output connector.
 * It is greyed out when the holder is not editable. Double-click handling comes from
 * SubFlowEditProperty.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Sub Flow用コントローラ
 *
 */
public class SubFlowController extends SubFlowEditProperty {

    /**
     * The property is unwrapped before the type check so that a wrapped SubFlowProperty still
     * matches; any other type gives null.
     */
    private SubFlowProperty getSubFlowProperty(BaseObjectEvent e) {
        Property prop = getTargetProperty(e.getBaseObject());
        prop = PropertyUtil.getNakedProperty(prop);
        if (prop instanceof SubFlowProperty)
            return (SubFlowProperty) prop;
        else
            return null;
    }

    @Override
    public void menuPopup(final BaseObjectMenuEvent e) {
        // The inherited menu items are added first, so the update action comes after them.
        super.menuPopup(e);

        final SubFlowProperty sp = getSubFlowProperty(e);
        if (sp == null) {
            return;
        }

        CategoryProperty paramProp = sp.getParamProperty();
        ComponentOutputConnector con = sp.getConnector();
        // With neither parameters nor an output connector there is nothing to refresh, so no
        // action is added.
        if (paramProp == null && con == null) {
            return;
        }

        // The context is captured now because the action runs later, when the menu item is chosen.
        final Context context = e.getBaseHolder().getContext();

        // 再更新アクション
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    // The flow name is read when the action runs, so it reflects the property's
                    // value at that moment.
                    Flow flow = sp.getRelatedFlow(context, sp.getValueAsString());
                    if (flow != null) {
                        e.addUndo(sp.replaceParam(flow.getFlowVariables(), true));
                        e.addUndo(sp.replaceStream(flow.getOutputStream()));
                    }
                    // commit is reached even when no flow was found; an IOException or
                    // ParseException skips it and shows the message instead.
                    e.commit();
                } catch (IOException ex) {
                    MessageDialog.showError(ex.getMessage());
                } catch (ParseException ex) {
                    MessageDialog.showError(ex.getMessage());
                }
            }
        };
        // The caption reads as a parameter update when there is no connector, and as a sub-flow
        // update otherwise.
        String caption = (con == null) ? UI.POPUPMENU_UPDATE_PARAM : UI.POPUPMENU_UPDATE_SUBFLOW;
        action.putValue(Action.NAME, caption);
        action.setEnabled(e.isBaseHolderEditable());
        e.addAction(action);
    }

}
