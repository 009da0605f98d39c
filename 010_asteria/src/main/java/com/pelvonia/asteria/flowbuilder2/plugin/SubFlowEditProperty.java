/*
 * Double-clicking a sub-flow object makes the flow it names the application's current context.
 * When the target property is not a SubFlowProperty, or it holds no flow name, the inherited
 * double-click behaviour runs instead.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.io.IOException;

/**
 * Sub Flow編集カスタムプロパティ
 * 
 */
public class SubFlowEditProperty extends EditProperty {

    @Override
    public void onDoubleClick(BaseObjectUndoableEvent e) {
        // サブルーチン実行オブジェクトの場合は、サブルーチンのフローを開く
        if (!openFlowAction(e.getBaseHolder(), e.getBaseObject())) {
            // The default edit also runs after the not-found error below, because openFlowAction
            // returns false in that case.
            super.onDoubleClick(e);
        }

    }

    /**
     * Returns true when the double-click was handled here, and false when default editing should
     * go ahead. A load failure shows its message but still returns true, while a flow that cannot
     * be found returns false.
     */
    private boolean openFlowAction(BaseHolder holder, BaseObject obj) {
        Property prop = getTargetProperty(obj);
        prop = PropertyUtil.getNakedProperty(prop);
        if (!(prop instanceof SubFlowProperty)) {
            return false;
        }
        SubFlowProperty sp = (SubFlowProperty) prop;
        String flowname = sp.getValueAsString();
        if (flowname == null || flowname.length() == 0) {
            return false;
        }
        try {
            Flow flow = sp.getRelatedFlow(holder.getContext(), flowname);
            if (flow == null) {
                // Error 2257 shows the flow name with each tab replaced by a dot.
                MessageDialog.showError(2257, flowname.replace('\t', '.'));
                return false;
            }
            FlowContext flowContext = flow.getFlowContext();
            // フローのコンテキストをカレントにする
            Application app = Application.getInstance();
            // The flow's own FlowContext becomes current, so the editor switches to that flow.
            app.setCurrentContext(flowContext);
        } catch (IOException ex) {
            MessageDialog.showError(ex.getMessage());
        } catch (ParseException ex) {
            MessageDialog.showError(ex.getMessage());
        }
        return true;
    }

}
