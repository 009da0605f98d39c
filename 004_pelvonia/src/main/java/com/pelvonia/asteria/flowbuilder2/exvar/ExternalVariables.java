/*
 * Holds a named set of variables tied to a file path and exposes the name as a string property for
 * a property inspector. The name property and the wrapped VariableDefinition are kept in step by a
 * listener that rejects empty names and copies each accepted name into the definition. Variables
 * can be filtered by kind. A per-kind expand state is kept in a map keyed by the kind's string
 * form. clone and assign copy state between instances while keeping each instance's property wired
 * to its own definition.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalVariables extends AbstractPropertyEditable implements DescriptionHolder, Cloneable {

    /**
     * Delegates entirely to BaseUtil.isValidName and adds no rule of its own.
     */
    public static boolean isValidExvarName(String name) {
        return BaseUtil.isValidName(name);
    }

    private StringProperty _nameProp;
    private String _filepath;

    private VariableDefinition _variables;

    /**
     * Keys are Variable.kindToStr(kind) and values are Boolean; a kind with no key counts as
     * expanded.
     */
    private Map _expandMap = new HashMap();
    private Description _description = null;

    private boolean _bFileMissing = false;

    public ExternalVariables(String filepath, String name) {
        _filepath = filepath;
        _variables = new VariableDefinition();
        _variables.setUseAccessSpecifier(false);
        _variables.setSerializeFieldId(true);
        _variables.setName(name);

        _nameProp = new StringProperty("Name");
        // The value is set before initNameProperty installs the veto listener, so a null or empty
        // constructor name is not rejected here, and any PropertyException is ignored.
        try {
            _nameProp.setValue(name);
        } catch (PropertyException e) {
        }
        _nameProp.setDisplayName(UI.LABEL_NAME);
        initNameProperty(_nameProp);
        addProperty(_nameProp);

        setReadOnly(true);
    }

    /**
     * propertyChanging vetoes a null or empty value, so the definition's name cannot be emptied
     * through the property; propertyChanged copies each accepted value into _variables. The
     * listener reads _variables from the instance it was installed for, which is why clone
     * installs it again on the copy.
     */
    private void initNameProperty(StringProperty nameProp) {
        nameProp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
                String value = (String) e.getNewValue();
                if (value == null || value.length() == 0) {
                    throw new PropertyChangeVetoException();
                }
            }
            public void propertyChanged(PropertyChangeEvent e) {
                _variables.setName((String) e.getNewValue());
            }
        });
    }

    public VariableDefinition getVariables() {
        return _variables;
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     * Every field is cast to Variable. Example: fields with kinds 1, 2, 1 and kind 1 give a list
     * of the first and third fields.
     */
    public List getVariables(int kind) {
        List ret = null;
        for (int i=0; i<_variables.size(); i++) {
            Variable v = (Variable)_variables.getField(i);
            if (v.getKind() == kind) {
                if (ret == null) ret = new ArrayList();
                ret.add(v);
            }
        }
        return ret;
    }

    public String getName() {
        return _nameProp.getValueAsString();
    }

    public boolean isFileMissing(){
        return _bFileMissing;
    }

    public void setFileMissing(boolean b) {
        _bFileMissing = b;
    }

    public StringProperty getNameProperty() {
        return _nameProp;
    }

    public String getFilePath() {
        return _filepath;
    }

    void setFilePath(String filepath) {
        _filepath = filepath;
    }

    public String[] getCategoryNames() {
        String[] ret = {
                "Properties"
        };
        return ret;
    }

    public PropertyHolder getPropertyHolder(String name) {
        return this;
    }

    public String getDisplayCategoryName(String name) {
        return "";
    }

    public void addFieldDefinitionListener(FieldDefinitionListener l) {
        _variables.addFieldDefinitionListener(l);
    }

    public void removeFieldDefinitionListener(FieldDefinitionListener l) {
        _variables.removeFieldDefinitionListener(l);
    }

    public Description getDescription() {
        return _description;
    }

    public void setDescription(Description desc) {
        _description = desc;
    }

    public boolean isDescriptionVisible() {
        return false;
    }

    public boolean canDescriptionVisible() {
        return false;
    }

    public void setDescriptionVisible(boolean b) {
    }

    public void setDescriptionLocationToDefault() {
    }

    public boolean isDescriptionOrderable() {
        return false;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean compare(Object o1, Object o2) {
        return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }

    /**
     * Only the path, the name value, the variable definition and the description take part; the
     * expand map and the file-missing flag do not.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ExternalVariables)) return false;
        ExternalVariables that = (ExternalVariables)obj;
        return compare(_filepath, that._filepath)
                && compare(_nameProp.getValueAsString(), that._nameProp.getValueAsString())
                && compare(_variables, that._variables)
                && compare(_description, that._description);
    }

    /**
     * The name property is looked up on the copy by name and given a fresh listener. That listener
     * then writes to the copy's own cloned definition, so renaming the copy leaves this instance's
     * definition unchanged.
     */
    public Object clone() {
        try {
            ExternalVariables ret = (ExternalVariables)super.clone(true);
            ret._nameProp = (StringProperty)ret.getProperty(_nameProp.getName());
            ret.initNameProperty(ret._nameProp);
            ret._variables = (VariableDefinition)_variables.clone();
            if (_description != null) {
                ret._description = (Description)_description.clone();
            }
            return ret;
        } catch (CloneNotSupportedException e) {
            // The checked clone failure is turned into an unchecked exception, so callers need no
            // try block.
            throw new IllegalStateException();
        }
    }

    /**
     * The old name is read before renaming because importFieldDefinition receives it. The rename
     * goes through the property, so the veto and the sync listener both run, and a vetoed rename
     * is silently ignored. The description is cloned, not shared. The expand map is copied. The
     * file path and the file-missing flag are left as they are.
     */
    public void assign(ExternalVariables ev, boolean keepVariableId) {
        String oldName = getName();
        try {
            _nameProp.setValue(ev.getName());
        } catch (PropertyException e) {
        }
        if (ev.getDescription() != null) {
            setDescription((Description)ev.getDescription().clone());
        } else {
            setDescription(null);
        }

        _variables.importFieldDefinition(ev.getVariables(), keepVariableId, oldName);

        _expandMap = new HashMap(ev._expandMap);
    }

    /**
     * Kinds never set default to true, so new kinds start expanded.
     */
    public boolean isExpand(int kind) {
        Boolean b = (Boolean)_expandMap.get(Variable.kindToStr(kind));
        return b == null ? true : b.booleanValue();
    }

    public void setExpand(int kind, boolean b) {
        _expandMap.put(Variable.kindToStr(kind), b);
    }

}
