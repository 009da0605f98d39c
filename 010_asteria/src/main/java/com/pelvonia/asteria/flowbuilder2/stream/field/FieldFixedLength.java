/*
 * A field laid out by fixed position, carrying a start position, a length and a fraction length.
 * Each setter returns null when the value is unchanged. Otherwise it stores the new value and
 * builds a FieldChangeCommand from the old and new values. If the field has an owner, it routes
 * that command through the owner's fireEvent and returns whatever edit the owner hands back.
 * assign and assignTo move the three values to and from XML attributes, while equalsIgnoreId and
 * getString extend the base comparison and property lookup.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.command.FieldChangeCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class FieldFixedLength extends Field {
    private static final String STR_START_POSITION = "startPosition";
    private static final String STR_LENGTH = "length";
    private static final String STR_FRACTION_LENGTH = "fractionLength";

    /**
     * All three default to 0, and the Field copy constructor leaves them there.
     */
    private int _spos = 0;
    private int _length = 0;
    private int _fractionLength = 0;

    public FieldFixedLength(String name, FieldType type, int spos, int length, int fractionLength) {
        super(name, type);
        _spos = spos;
        _length = length;
        _fractionLength = fractionLength;
    }

    public FieldFixedLength(Field f) {
        super(f);
    }

    public int getStartPos() {
        return _spos;
    }

    /**
     * Returning null for an unchanged value lets callers such as
     * FieldTableModel.fireUndoableEditHappened record nothing.
     */
    public UndoableEdit setStartPos(int startPos) {
        if (_spos == startPos) {
            return null;
        }

        int old = _spos;
        _spos = startPos;
        UndoableEdit undo = new FieldChangeCommand(this, 3, old, startPos);
        // Without an owner no event is fired, but the command is still returned so it can be
        // undone.
        if (_owner != null) {
            undo = _owner.fireEvent(11, this, undo, Integer.valueOf(old));
        }
        return undo;
    }

    public int getLength() {
        return _length;
    }

    /**
     * Follows the same pattern as setStartPos, with its own command code and event id.
     */
    public UndoableEdit setLength(int length) {
        if (_length == length) {
            return null;
        }

        int old = _length;
        _length = length;
        UndoableEdit undo = new FieldChangeCommand(this, 4, old, length);
        if (_owner != null) {
            undo = _owner.fireEvent(12, this, undo, Integer.valueOf(old));
        }
        return undo;
    }

    public int getFractionLength() {
        return _fractionLength;
    }

    /**
     * Follows the same pattern as setStartPos, with its own command code and event id.
     */
    public UndoableEdit setFractionLength(int fractionLength) {
        if (_fractionLength == fractionLength) {
            return null;
        }

        int old = _fractionLength;
        _fractionLength = fractionLength;
        UndoableEdit undo = new FieldChangeCommand(this, 5, old, fractionLength);
        if (_owner != null) {
            undo = _owner.fireEvent(13, this, undo, Integer.valueOf(old));
        }
        return undo;
    }

    @Override
    public void assignTo(Element el) {
        super.assignTo(el);
        // Values are written as decimal strings, so a start position of 10 becomes
        // startPosition="10".
        el.setAttribute(STR_START_POSITION, Integer.toString(_spos));
        el.setAttribute(STR_LENGTH, Integer.toString(_length));
        el.setAttribute(STR_FRACTION_LENGTH, Integer.toString(_fractionLength));
    }

    @Override
    public void assign(Element el) {
        super.assign(el);
        // Each attribute is parsed separately. A missing attribute makes getAttribute return an
        // empty string, which fails to parse, so only that value keeps what it held before.
        try {
            _spos = Integer.parseInt(el.getAttribute(STR_START_POSITION));
        } catch (NumberFormatException ignore) {
        }
        try {
            _length = Integer.parseInt(el.getAttribute(STR_LENGTH));
        } catch (NumberFormatException ignore) {
        }
        try {
            _fractionLength = Integer.parseInt(el.getAttribute(STR_FRACTION_LENGTH));
        } catch (NumberFormatException ignore) {
        }
    }

    @Override
    public boolean equalsIgnoreId(Field f) {
        if (!super.equalsIgnoreId(f)) {
            return false;
        }

        // Besides the base comparison, a match needs all three layout values to be equal.
        FieldFixedLength ffl = (FieldFixedLength) f;
        return _spos == ffl.getStartPos()
            && _length == ffl.getLength()
            && _fractionLength == ffl.getFractionLength();
    }

    @Override
    public String getString(String name) {
        // The property names are capitalised, unlike the XML attribute names. Any other name falls
        // through to the base class.
        if ("StartPosition".equals(name)) {
            return Integer.toString(getStartPos());
        } else if ("Length".equals(name)) {
            return Integer.toString(getLength());
        } else if ("FractionLength".equals(name)) {
            return Integer.toString(getFractionLength());
        }
        return super.getString(name);
    }

}
