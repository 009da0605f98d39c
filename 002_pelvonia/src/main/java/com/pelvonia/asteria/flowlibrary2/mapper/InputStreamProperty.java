/*
 * Supplies a mapper input from a named stream variable on an input component's output connector.
 * The component, state and connector names are set first. init resolves the connector through the
 * mapper and keeps the mapper for record-index lookups. getValue reads the variable from the
 * connector's current stream, choosing a record for container streams, and falls back to a null
 * string value. term drops both references, so getValue needs init first.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

/**
 * 컴포넌트나 컨넥터의 스트림 변수를 입력으로 사용하기 위한 클래스
 *
 */
class InputStreamProperty extends InputItem implements ComponentMapping
{
    private String _componentName;
    private String _state;
    private String _conName;

    /**
     * Resolved in init from the three names. getValue uses it without a null check.
     */
    private OutputConnector _connector = null;
    /**
     * Kept because getValue needs the mapper's current record index and its numbering base.
     */
    private MapperComponent _mapper = null;

    public InputStreamProperty(String name)
    {
        super(8, name);
    }

    public void setComponentName(String name)
    {
        _componentName = name;
    }

    public String getComponentName()
    {
        return _componentName;
    }

    public void setStateName(String state)
    {
        _state = state;
    }

    public String getStateName()
    {
        return _state;
    }

    public void setConnectorName(String conName)
    {
        _conName = conName;
    }

    public String getConnectorName()
    {
        return _conName;
    }

    public void init(MapperComponent mapper, ExecuteContext context) throws MapperException
    {
        _mapper = mapper;
        _connector = mapper.getInputComponentConnector(_componentName,
            _state, _conName);
    }

    public void term(MapperComponent mapper, ExecuteContext context)
    {
        _mapper = null;
        _connector = null;
    }

    public Value getValue()
    {
        final StreamDataObject stream = _connector.getStream();
        // When the connector has no stream yet, the result is the null string value, not an error.
        if (stream == null)
            return ImmutableValue.NULL_STRING;
        Value v = null;
        // A container stream holds variables per record, so the current record index picks the
        // slot. For example, with 1-based numbering and record index 3, slot 2 is read.
        if (stream instanceof StreamDataContainer)
        {
            int idx = _mapper.getRecordIndex();
            if (! _mapper.isRecordNoZeroBase()) // 1-base이면
                idx--; // 0-base로 변환

            v = ((StreamDataContainer)stream).getStreamVariable(getName(), idx);
        }
        else
            v = stream.getStreamVariable(getName());

        // A variable that is missing is also reported as the null string value.
        return (v == null) ? ImmutableValue.NULL_STRING : v;
    }

    public void beginMapping()
    {
    }

    public void endMapping()
    {
    }

    // MappingItem 구현
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o instanceof InputStreamProperty)
        {
            InputStreamProperty mi = (InputStreamProperty)o;
            if (!compare(_componentName, mi._componentName))
                return false;

            if (!compare(_state, mi._state))
                return false;

            if (!compare(_conName, mi._conName))
                return false;

            return (mi.getType() == getType() &&
                mi.getName().equals(getName()));
        }
        else
            return false;
    }

    /**
     * Ties from the base ordering are broken by component, then state, then connector name. A null
     * name sorts after any name for component but before any name for state and connector.
     */
    public int compareTo(MappingItem o)
    {
        final int ret = super.compareTo(o);
        if (ret != 0)
            return ret;

        if (o instanceof InputStreamProperty)
        {
            final InputStreamProperty mi = (InputStreamProperty)o;
            // For example, component A against B gives A.compareTo(B), which is negative, and A
            // against a null component gives -1.
            if (_componentName != null)
            {
                if (!_componentName.equals(mi._componentName))
                    return (mi._componentName == null) ? -1 :
                        _componentName.compareTo(mi._componentName);
            }
            else if (mi._componentName != null)
                return 1;

            if (_state != null)
            {
                if (!_state.equals(mi._state))
                    return (mi._state == null) ? 1 : _state.compareTo(mi._state);
            }
            else if (mi._state != null)
                return -1;

            if (_conName != null)
            {
                if (!_conName.equals(mi._conName))
                    return (mi._conName == null) ? 1 : _conName.compareTo(mi._conName);
            }
            else if (mi._conName != null)
                return -1;
        }

        // Reached when every name matched or the other item is a different class. ret is zero
        // here.
        return ret;
    }

    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append(getComponentName());
        if (_state != null)
            buf.append(".").append(_state);

        if (_conName != null)
            buf.append("(").append(_conName).append(")");

        buf.append('/').append(getName()).append('(').append(typeToString(getType())).append(')');

        return buf.toString();
    }
}
