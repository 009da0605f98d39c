/*
 * Holds a library of composite functions as a Binder whose children are CompositeFunction objects,
 * and acts as its own single property holder. New libraries take the class-wide metadata in META,
 * with either a fresh UUID or a given id. Functions are made with createFunction and then attached
 * with addFunction or insertFunction, which set the owner library and return the Binder's
 * UndoableEdit. Lookups by index or name cast the Binder's children. Child names must pass both
 * the Binder's checks and CompositeFunction's name rule.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import javax.swing.undo.UndoableEdit;

public class FunctionLib extends Binder implements PropertyHolder
{
    /**
     * Shared by all libraries; constructors pass whatever it holds at that moment, so
     * setDefaultMetaData is to be called before any library is built.
     */
    private static BinderMetaData META;

    public static void setDefaultMetaData(BinderMetaData meta)
    {
        META = meta;
    }

    public static BinderMetaData getDefaultMetaData()
    {
        return META;
    }

    private final static String FUNCTION_PREFIX = "Function";

    private final static String[] CATEGORY_NAMES =
    {
        "FunctionLib Properties",
    };

    public static boolean isValidFunctionLibName(String name)
    {
        return BaseUtil.isValidName(name);
    }

    public FunctionLib(String name, String filepath)
    {
        super(META, name, filepath, new UUID().toString());
    }

    FunctionLib(String name, String filepath, String id)
    {
        super(META, name, filepath, id);
    }

    public String[] getCategoryNames()
    {
        return CATEGORY_NAMES;
    }

    public PropertyHolder getPropertyHolder(String name)
    {
        // Only the one category name returns this library; any other name gives null.
        return (name.equals(CATEGORY_NAMES[0])?this:null);
    }

    public String generateFunctionName()
    {
        String name;
        int idx = 1;
        while(true)
        {
            name = FUNCTION_PREFIX + idx;
            if(getFunction(name) == null) break;
            idx++;
        }
        return name;
    }

    protected String getIdPrefix()
    {
        return FUNCTION_PREFIX;
    }

    public CompositeFunction createFunction(String funcname, VariableDefinition vd)
    {
        // The function gets the next id and is prepared, then initialized, but it is not added
        // here; callers still pass it to addFunction or insertFunction.
        CompositeFunction ret =
            new CompositeFunction(this, getNextId(), funcname, vd);
        ret.prepareTable();
        ret.init();
        return ret;
    }

    public int getIdSeq()
    {
        return super.getIdSeq();
    }

    public int getFunctionCount()
    {
        return getChildCount();
    }

    public CompositeFunction getFunction(int idx)
    {
        return (CompositeFunction)getChild(idx);
    }

    public CompositeFunction getFunction(String name)
    {
        return (CompositeFunction)getChild(name);
    }

    public boolean existsFunction(String name)
    {
        return (getFunction(name) != null);
    }

    public FunctionLibContext getContext()
    {
        return (FunctionLibContext)getBinderContext();
    }

    public UndoableEdit addFunction(CompositeFunction func)
    {
        // Appending uses the current child count as index, e.g. index 3 for a library of three
        // functions.
        return insertFunction(func, getChildCount());
    }

    public UndoableEdit insertFunction(CompositeFunction func, int idx)
    {
        // The owner is set before insertion, so the function already points at this library when
        // the Binder adds it.
        func.setOwnerLib(this);
        return insertChild(func, idx);
    }

    public UndoableEdit removeFunction(CompositeFunction func)
    {
        return removeChild(func);
    }

    public UndoableEdit removeFunction(int idx)
    {
        return removeChild(idx);
    }

    protected void checkChildName(String name) throws PropertyChangeVetoException
    {
        super.checkChildName(name);
        // After the Binder's own checks, a name that fails CompositeFunction's rule is vetoed with
        // a message formatted from the label and the name.
        if(!CompositeFunction.isValidFunctionName(name))
        {
            BuilderInfo bi = BuilderInfo.getInstance();
            String msg = bi.getFormatString(
                2000,
                UI.LABEL_COMPOSITE_FUNCTION, name);
            throw new PropertyChangeVetoException(msg);
        }
    }

}
