/*
 * A message tied to a place in a design: a binder, a holder inside it and an object inside that
 * holder, any of which may be null. Missing parts can be found later from a params array of names,
 * tried in order against binder children, holder objects and object properties. setParams uses
 * that lookup to replace a property name in the text with its display name. doubleClick uses it to
 * make the holder's context current, scroll to and select the object and, in the designer, focus
 * the matching inspector entry.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.gui.property.Property;

import java.awt.event.MouseEvent;

public class ObjectRelatedMessage extends Message
{
    /**
     * Starting point for every name lookup; without it, neither checkParams nor doubleClick does
     * anything.
     */
    private Binder _binder = null;
    private BaseHolder _holder = null;
    private BaseObject _object = null;
    /**
     * Names set through setParams and tried in order against holders, objects and properties; null
     * means no lookup by name.
     */
    private String[] _params = null;

    public ObjectRelatedMessage(String msg, Binder binder, BaseHolder holder, BaseObject obj)
    {
        this(msg, binder, holder, obj, Message.INFO);
    }

    public ObjectRelatedMessage(String msg, Binder binder, BaseHolder holder, BaseObject obj, int type)
    {
        super(msg, type);

        _binder = binder;
        _holder = holder;
        _object = obj;

        // If the object carries a Mappings attribute, the message points at that mappings holder
        // and the object is dropped. A jump then lands on the mappings, and any object must be
        // found by name.
        if (obj != null)
        {
            // change holder to mappings
            Mappings mappings = (Mappings)obj.getAttribute(Mappings.KEY);
            if (mappings != null)
            {
                _holder = mappings;
                _object = null;
            }
        }
    }

    public boolean canJump()
    {
        // Only the holder is checked; the binder and the object do not affect whether the jump
        // icon is shown.
        return _holder != null && !_holder.isReleased();
    }

    public String[] getParams()
    {
        return _params;
    }

    public void setParams(String[] params)
    {
        // The params are stored before the check, and the check may rewrite the message text.
        _params = params;
        checkParams(params);
    }

    /**
     * Walks params left to right and consumes names as it goes. For example, with no holder and
     * params {"a", "b", "c"}: if binder child "a" exists, the object search starts at "b"; if
     * object "b" exists, the property search starts at "c". Any step that finds nothing ends the
     * method without changing the text.
     */
    private void checkParams(String[] params)
    {
        if (params == null)
        {
            return;
        }

        if (_binder == null)
        {
            return;
        }

        if (_binder.isReleased())
        {
            return;
        }

        Binder binder = _binder;
        BaseHolder holder = _holder;
        BaseObject object = _object;

        if (holder != null && holder.isReleased())
        {
            return;
        }

        int spos = 0;
        // find correct holder
        if (holder == null)
        {
            for (int i = spos; i < params.length; i++)
            {
                String param = params[i];
                holder = binder.getChild(param);
                if (holder != null)
                {
                    spos = i + 1;
                    break;
                }
            }
        }
        if (holder == null)
        {
            return;
        }

        // find correct object
        if (object == null)
        {
            for (int i = spos; i < params.length; i++)
            {
                String param = params[i];
                object = holder.getObject(param);
                if (object != null)
                {
                    spos = i + 1;
                    break;
                }
            }
        }
        if (object == null)
        {
            return;
        }

        Property prop = null;
        AdditionalPropertyInterface addProp = null;
        // Ordinary properties are searched first over the remaining names; additional properties
        // are searched only if none matched.
        for (int i = spos; i < params.length; i++)
        {
            prop = object.getProperty(params[i]);
            if (prop != null)
            {
                break;
            }
        }

        if (prop == null)
        {
            for (int i = spos; i < params.length; i++)
            {
                addProp = object.getAdditionalProperty(params[i]);
                if (addProp != null)
                {
                    break;
                }
            }
        }

        if (prop == null && addProp == null)
        {
            return;
        }

        String name = prop != null ? prop.getName() : addProp.getName();
        String displayName = prop != null ? prop.getDisplayName() : addProp.getDisplayName();

        // replaceAll treats name as a regular expression and replaces every match. For example,
        // the text "width is 0" with name "width" and display name "Width" becomes "Width is 0".
        if (!name.equals(displayName))
        {
            setMessage(getMessage().replaceAll(name, displayName));
        }
    }

    //------------------------------------------------------------------------
    // Override Operations
    //------------------------------------------------------------------------

    public void doubleClick(MouseEvent e)
    {
        // A jump needs a live binder and, when one is set, a live holder. The event itself is not
        // read, so the null passed on the Enter key path works the same way.
        if (_binder == null)
        {
            return;
        }

        if (_binder.isReleased())
        {
            return;
        }

        Binder binder = _binder;
        BaseHolder holder = _holder;
        BaseObject object = _object;

        if (holder != null && holder.isReleased())
        {
            return;
        }

        // bProp becomes true only when both holder and object were already known and params exist;
        // the params then name a property to show in the inspector.
        boolean bProp = false;

        // find correct holder
        if (holder == null)
        {
            // Unlike checkParams, each search here starts from the first name and fills in only
            // one level. Finding a holder leaves object null, so that jump only switches the
            // context.
            if (_params != null)
            {
                for (int i = 0; i < _params.length; i++)
                {
                    String param = _params[i];
                    holder = binder.getChild(param);
                    if (holder != null)
                    {
                        break;
                    }
                }
            }
        }
        else if (object == null)
        {
            // find correct object
            if (_params != null)
            {
                for (int i = 0; i < _params.length; i++)
                {
                    String param = _params[i];
                    object = holder.getObject(param);
                    if (object != null)
                    {
                        break;
                    }
                }
            }
        }
        else 
        {
            bProp = _params != null;
        }

        if (holder == null)
        {
            return;
        }

        // The holder's context becomes the application's current context even when no object is
        // found to select.
        Context context = holder.getContext();

        Application app = Application.getInstance();
        app.setCurrentContext(context);

        if (object != null)
        {
            if (context.hasFrameContent())
            {
                Selection sel = context.getFrameContent().getSelection();
                if (sel != null)
                {
                    // confirm the object still exists in the holder
                    if (holder.indexOfObject(object) != -1)
                    {
                        GridPanel panel = context.getFrameContent().getPanel();

                        // scroll to object rect
                        panel.scrollRectToVisible(object);

                        // select object
                        sel.beginUpdate();
                        // endUpdate in the finally block pairs with beginUpdate even if clearing
                        // or adding throws.
                        try
                        {
                            sel.clear();
                            sel.addObject(object);
                        }
                        finally
                        {
                            sel.endUpdate();
                        }

                        // The inspector is only reachable from a DesignerApp. An ordinary property
                        // is selected directly; otherwise an additional property is shown by
                        // selecting the inspector tab titled with its display name, where -1 from
                        // indexOfTab means there is no such tab.
                        if (bProp && app instanceof DesignerApp)
                        {
                            InspectorPane pane = ((DesignerApp)app).getInspectorPane();
                            Property prop = getProperty(object, _params);
                            if (prop != null)
                            {
                                pane.setSelectedProperty(prop);
                                pane.requestFocus2();
                            }
                            else
                            {
                                AdditionalPropertyInterface ap = getAdditionalProperty(object, _params);
                                if (ap != null)
                                {
                                    int idx = pane.indexOfTab(ap.getDisplayName());
                                    if (idx != -1)
                                    {
                                        pane.setSelectedIndex(idx);
                                        pane.requestFocus2();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------
    // Private Operations
    //------------------------------------------------------------------------

    private static Property getProperty(BaseObject o, String[] params)
    {
        // Returns the first property matched by any name in params, scanning from the start.
        // params must not be null, which bProp ensures for the one caller.
        for (int i = 0; i < params.length; i++)
        {
            Property prop = o.getProperty(params[i]);
            if (prop != null)
            {
                return prop;
            }
        }
        
        return null;
    }

    private static AdditionalPropertyInterface getAdditionalProperty(BaseObject o, String[] params)
    {
        // Same scan for additional properties, used only when no ordinary property matched.
        for (int i = 0; i < params.length; i++)
        {
            AdditionalPropertyInterface prop = o.getAdditionalProperty(params[i]);
            if (prop != null)
            {
                return prop;
            }
        }
        
        return null;
    }

}
