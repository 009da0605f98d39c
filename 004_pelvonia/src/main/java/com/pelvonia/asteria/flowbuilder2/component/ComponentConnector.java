/*
 * Abstract connector that keeps two stream-format masks, runs its subclass setup at most once, and
 * renames its stream through the alias while returning an undoable command. setup() guards
 * doSetup() with a flag that clone() clears, so each copy is set up again on its own.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorAliasChangeCommand;

import javax.swing.undo.UndoableEdit;

public abstract class ComponentConnector extends Connector
{
    private int  _acceptFormat = 1023;
    private int  _defaultStreamFormat = 0;
    private boolean _bSetuped = false;

    public ComponentConnector()
    {
        this("default");
    }

    public ComponentConnector(String name)
    {
        super(name);
    }

    public int getAcceptStreamFormat()
    {
        return _acceptFormat;
    }

    public void setAcceptStreamFormat(int type)
    {
        _acceptFormat = type;
    }

    public int getDefaultStreamFormat()
    {
        return _defaultStreamFormat;
    }

    public void setDefaultStreamFormat(int format)
    {
        _defaultStreamFormat = format;
    }

    public Component getOwnerComponent()
    {
        return (Component)getOwnerObject();
    }

    public abstract String getDisplayName();

    /**
     * Calls doSetup only on the first call. Later calls return at once, so a subclass can put
     * non-repeatable work there, such as adding listeners.
     */
    public void setup()
    {
        if (_bSetuped) {
            return;
        }
        doSetup();
        _bSetuped = true;
    }
    abstract void doSetup();

    public Object clone()
    {
        ComponentConnector ret = (ComponentConnector)super.clone();
        // The copy starts unset, so its own setup() runs doSetup again for the copy.
        ret._bSetuped = false;
        return ret;
    }

    public String getStreamName()
    {
        return getAlias();
    }

    /**
     * Returns null and changes nothing when the new name equals the current alias, including both
     * being null. Otherwise it sets the alias first and returns a command holding both names.
     */
    public UndoableEdit setStreamName(String name)
    {
        String oldName = getAlias();
        if (oldName == null) {
            if (name == null) {
                return null;
            }
        } else {
            if (oldName.equals(name)) {
                return null;
            }
        }

        setAlias(name);

        Component c = getOwnerComponent();
        ConnectorSet cs = getOwner();
        return new ConnectorAliasChangeCommand(c, cs, this, oldName, name);
    }

}
