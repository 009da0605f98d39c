/*
 * Represents one named, typed entry of a FieldDefinition, with an id and an optional description.
 * setName, setType and setDescription change the value first, then return an UndoableEdit. When
 * the field is attached, the owning definition may replace that edit through fireEvent, and an
 * unchanged value returns null. assignTo and assign write and read the same XML attributes, while
 * clone and the copy constructor give detached copies.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldChangeCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * フィールド
 */
public class Field implements Cloneable, MappingItem {
    /**
     * Shared by all fields in the process; generateIdStatic is synchronized, so two fields created
     * at once never get the same number. After init the next ids are Field1, Field2 and so on.
     */
    private static long ID_INDEX = 0;
    public static void init() {
        ID_INDEX = 0;
    }
    private synchronized static String generateIdStatic() {
        return "Field" + (++ID_INDEX);
    }
    protected FieldDefinition _owner = null;
    private String _name;
    protected FieldType _type;
    protected String _id;
    private String _desc = null;

    /**
     * Takes the next id from the shared counter.
     */
    public Field(String name, FieldType type) {
        _name = name;
        _type = type;
        _id = generateId();
    }

    /**
     * Keeps the given id and leaves the counter unchanged.
     */
    protected Field(String name, FieldType type, String id) {
        _name = name;
        _type = type;
        _id = id;
    }

    /**
     * Copies the id too, but not the owner, so the copy is detached yet equals the original.
     */
    public Field(Field f) {
        _name = f.getName();
        _type = f.getType();
        _id = f.getId();
        _desc = f.getDescription();
    }

    public boolean isVisible() {
        return true;
    }

    public String getName() {
        return _name;
    }

    public String getDisplayName() {
        return getName();
    }

    public int getMappingType() {
        return 3;
    }

    /**
     * name must not be null. The field already holds the new name when the owner is notified, and
     * the old name travels with the event.
     */
    public UndoableEdit setName(String name) {
        if (name.equals(_name)) {
            return null;
        }
        String old = _name;
        _name = name;
        UndoableEdit undo = new FieldChangeCommand(this, old, name);

        if (_owner != null) {
            undo = _owner.fireEvent(1, this, undo, old);
        }

        return undo;
    }

    public FieldType getType() {
        return _type;
    }

    /**
     * type must not be null; the flow is the same as in setName.
     */
    public UndoableEdit setType(FieldType type) {
        if (type.equals(_type)) {
            return null;
        }
        FieldType old = _type;
        _type = type;
        UndoableEdit undo = new FieldChangeCommand(this, old, type);

        if (_owner != null) {
            undo = _owner.fireEvent(2, this, undo, old);
        }

        return undo;
    }

    public String getId() {
        return _id;
    }

    /**
     * The constructor calls this, so an override runs before the subclass's own fields are
     * initialised.
     */
    protected String generateId() {
        return generateIdStatic();
    }

    public String toString() {
        return _name;
    }

    /**
     * XMLノードへ出力
     */
    public void assignTo(Element el) {
        // Description is written only when non-empty and id only when the owner asks for it, so a
        // detached field never writes an id.
        el.setAttribute("name", getName());
        el.setAttribute("type", getType().toString());

        if (_desc != null && _desc.length() > 0) {
            el.setAttribute("description", _desc);
        }

        if (_owner != null && _owner.isSerializeFieldId()) {
            el.setAttribute("id", getId());
        }
    }

    /**
     * XMLノードから復元
     */
    public void assign(Element el) {
        // Going through setName and setType means an attached field fires owner events here, and
        // the returned edits are dropped; id and description are set directly without events.
        setName(el.getAttribute("name"));

        FieldType ft = FieldType.strToType(el.getAttribute("type"));
        // An unknown type string falls back to STRING.
        if (ft == null) {
            ft = FieldType.STRING;
        }
        setType(ft);

        // Missing id or description attributes leave the current values in place.
        if (el.getAttributeNode("id") != null) {
            _id = el.getAttribute("id");
        }
        if (el.getAttributeNode("description") != null) {
            _desc = el.getAttribute("description");
        }
    }

    /**
     * Object.clone makes a shallow copy; the clone is detached from any owner and gets a fresh id
     * unless keepId is true.
     */
    public Object clone(boolean keepId) {
        try {
            Field ret = (Field) super.clone();
            ret._owner = null;
            if (!keepId) {
                ret._id = generateId();
            }
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    public Object clone() {
        // The fresh id means clone() never equals this field, though equalsIgnoreId still returns
        // true for it.
        return clone(false);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof Field) {
            Field f = (Field) o;
            return equalsIgnoreId(f) && f.getId().equals(_id);
        } else {
            return false;
        }
    }

    public boolean equalsIgnoreId(Field f) {
        if (f == this) {
            return true;
        }

        // The runtime class must match exactly, so a subclass instance never equals a plain Field.
        if (f.getClass().equals(this.getClass()) == false) {
            return false;
        }

        // Descriptions match when both are null or equal; f must not be null.
        return _name.equals(f.getName())
                && _type.equals(f.getType())
                && ((_desc == null && f._desc == null) || (_desc != null && _desc.equals(f._desc)));
    }

    /**
     * このフィールドが加えられているフィールド定義。
     */
    FieldDefinition getOwner() {
        return _owner;
    }

    /**
     * このフィールドが所属するフィールド定義を設定する。
     */
    void setOwner(FieldDefinition owner) {
        _owner = owner;
    }

    /**
     * このフィールドがシリアライズ対象外かどうかを取得します。
     * @return 常にfalse
     */
    public boolean isIgnoreSerialize() {
        return false;
    }

    /**
     * このフィールドがツリーなどに表示されるアイコンを取得します。
     */
    public Icon getIcon() {
        // Null while detached; otherwise the icon comes from the owner.
        return (_owner == null) ? null : _owner.getFieldIcon();
    }

    /**
     * フィールドの説明を取得
     */
    public String getDescription() {
        return _desc;
    }

    public UndoableEdit setDescription(String desc) {
        // Unlike setName, null is accepted; a change from null to text or back still records an
        // edit.
        if (_desc == null) {
            if (desc == null) {
                return null;
            }
        } else {
            if (_desc.equals(desc)) {
                return null;
            }
        }

        String old = _desc;
        _desc = desc;
        UndoableEdit undo = new FieldChangeCommand(this, 10, old, desc);

        if (_owner != null) {
            undo = _owner.fireEvent(41, this, undo, old);
        }
        return undo;
    }

    /**
     * このフィールドの正規名を取得します。
     */
    public String getCanonicalName() {
        return getName();
    }

    /**
     * 指定されたプロパティ名の値を文字列で取得します。
     */
    public String getString(String name) {
        // An unknown property name returns null, as does Description when none is set.
        if ("Name".equals(name)) {
            return getName();
        } else if ("Type".equals(name)) {
            return getType().toString();
        } else if ("Description".equals(name)) {
            return getDescription();
        } else {
            return null;
        }
    }
}
