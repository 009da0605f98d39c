/*
 * Supplies the value of a variable from a named group of external variables as a mapping input.
 * The item name holds both parts, separated by the first '/'. init looks up the group in the
 * execution context and stores the list that holds the variable. beginMapping then builds a new
 * Value from that variable, which getValue returns until the next pass.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.value.Value;

/**
 * Implementation of an external-variable as an input-item.<p>
 */
class InputExternalVariable extends InputMapable {

    private String _variableName;
    private Value _value;

    public InputExternalVariable(String name) {
        super(104, name);
    }

    @Override
    public void init(MapperComponent mapper, ExecuteContext context)
            throws MapperException {
        // the name has the form "<external-variables>/<variable>"
        String name = getName();
        int idx = name.indexOf('/');
        // For example, "ext/var" gives the group name "ext" and the variable name "var"; any later
        // '/' stays in the variable name.
        String externalName = name.substring(0, idx);
        _variableName = name.substring(idx + 1);

        ExternalVariables ev = context.getExternalVariables(externalName);
        if (ev == null) {
            throw new MapperException(2077, toString());
        }

        // Stored in the inherited list field, so the inherited term clears it.
        _list = ev._getVariablesByName(_variableName);
        if (_list == null) {
            throw new MapperException(2077, toString());
        }
    }

    @Override
    public void beginMapping() throws MapperException {
        // getValue returns this object rather than reading the list live as the inherited version
        // does, so it is null until the first beginMapping.
        _value = new Value(_list.getValue(_variableName));
    }

    @Override
    public Value getValue() {
        return _value;
    }
}
