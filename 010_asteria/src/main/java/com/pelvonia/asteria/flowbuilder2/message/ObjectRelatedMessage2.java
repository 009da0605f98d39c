/*
 * A message tied to a single object with no stored location. On a double click it searches the
 * current root context for the holder that contains the object and jumps there. Active projects
 * are searched before active function libraries, and the first binder with a matching child holder
 * wins. The jump makes that holder's context current, scrolls to the object and selects only it.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;

import java.awt.event.MouseEvent;
import java.util.Iterator;

public class ObjectRelatedMessage2 extends Message
{
    private BaseObject _object = null;

    public ObjectRelatedMessage2(String msg, BaseObject obj)
    {
        this(msg, obj, Message.INFO);
    }

    public ObjectRelatedMessage2(String msg, BaseObject obj, int type)
    {
        super(msg, type);

        _object = obj;
    }

    /**
     * Always reports that it can jump, so the renderer shows the jump icon even if the later
     * search finds nothing.
     */
    public boolean canJump()
    {
        return true;
    }

    public void doubleClick(MouseEvent e)
    {
        // Without a current root context there is nowhere to search, so the double click does
        // nothing.
        RootContext rootContext = Application.getInstance().getCurrentRootContext();
        if (rootContext == null)
        {
            return;
        }

        ProjectManager projectManager = rootContext.getProjectManager();
        if (projectManager != null)
        {
            Iterator it = projectManager.getActiveProjects();
            while (it.hasNext())
            {
                if (processBinder((Binder)it.next()))
                {
                    return;
                }
            }
        }

        FunctionLibManager functionLibManager = rootContext.getFunctionLibManager();
        if (functionLibManager != null)
        {
            Iterator it = functionLibManager.getActiveFunctionLibs();
            while (it.hasNext())
            {
                if (processBinder((Binder)it.next()))
                {
                    return;
                }
            }
        }
    }

    /**
     * Checks each child holder of the binder by index and jumps to the first one that contains the
     * object. It then returns true so the caller stops searching.
     */
    private boolean processBinder(Binder binder)
    {
        for (int i = 0; i < binder.getChildCount(); i++)
        {
            BaseHolder holder = binder.getChild(i);
            if (holder.containsObject(_object))
            {
                doJump(holder, _object);
                return true;
            }
        }

        return false;
    }

    private void doJump(BaseHolder holder, BaseObject object)
    {
        Context context = holder.getContext();

        Application app = Application.getInstance();
        app.setCurrentContext(context);

        // If the context has no frame content or no selection, only the context switch takes
        // place.
        if (context.hasFrameContent())
        {
            Selection sel = context.getFrameContent().getSelection();
            if (sel != null)
            {
                GridPanel panel = context.getFrameContent().getPanel();

                // scroll to object rect
                panel.scrollRectToVisible(object);

                // select object
                sel.selectSingleObject(object);
            }
        }
    }

}
