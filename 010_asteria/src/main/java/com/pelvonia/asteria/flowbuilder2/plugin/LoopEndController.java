/*
 * When a property of a loop end component changes, asks the current context's flow panel to fire
 * its loop start change notification.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

public class LoopEndController
    implements PropertyChangeListener, CommonMark
{
    public void propertyChanged(PropertyChangeEvent e){
        Component obj = (Component)e.getProperty().getOwner();
        // Changes made while the component is still loading are ignored, as are properties that
        // have no owner.
        if(obj == null || obj.isLoading())
            return;

        Context context = Application.getInstance().getCurrentContext();
        // Nothing happens when there is no current context, when it has no frame content, or when
        // the content has no panel.
        if(context != null && context.hasFrameContent()){
            FlowPanel panel = (FlowPanel)context.getFrameContent().getPanel();
            if(panel == null)
                return;

            // LoopStart コンポーネント側に変更を促す
            panel.fireLoopStartChange();
        }
    }

    /**
     * Accepts every change, so this listener never vetoes.
     */
    public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
    }
    public boolean isCommon(){
        return true;
    }

}
