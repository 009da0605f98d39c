/*
 * Builds a tree of named cells, each holding a Value and an int type code. addChild links parent
 * and child both ways, and countAllChildren walks the tree recursively. Static helpers make a
 * default Value for each value type and decide which type codes count as value items. Two nested
 * subclasses fix the type code and add a file path, or a stream type and connector name.
 */
package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CellItem implements Serializable {

    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_ROOT = 1000;
    public static final int TYPE_COMPONENT = 1001;
    public static final int TYPE_ADDITINAL_PROPERTY = 1002;
    public static final int TYPE_STREAM = 1003;

    public static final int TYPE_PROPERTY = 1010;
    public static final int TYPE_VARIABLE = 1011;
    public static final int TYPE_VALUE = 1012;

    
    public static final int TYPE_FLOWVAR = 0x0004;
    public static final int TYPE_MAPPERVAR = 0x0067;
    public static final int TYPE_EXTERNALVAR = 0x0068;
    public static final int TYPE_SYSTEMVAR = 0x0007;
    public static final int TYPE_FUNCLIB_INPUT = 0x00c9;
    public static final int TYPE_FUNCLIB_PROPERTY = 0x00ca;
    public static final int TYPE_FUNCLIB_OUTPUT = 0x00cb;
    
    public static final int TYPE_FUNCLIB_FUNCTION = 0x0bb8;
    public static final int TYPE_FUNCLIB_LINKCOUNT = 0x012e;
    public static final int TYPE_FUNCLIB_STATUS = 0x012d;
    public static final int TYPE_RECORD_NO = 0x0065;
    public static final int TYPE_RECORD_COUNT = 0x0066;
    public static final int TYPE_EXVAR_CONST = 0x044d;
    public static final int TYPE_EXVAR_REQUEST = 0x044e;
    public static final int TYPE_EXVAR_SESSION = 0x044f;
    public static final int TYPE_EXVAR_APPLICATION = 0x0450;

    private String name = null;
    private int type = TYPE_VALUE;
    private Value value = null;
    private CellItem parent = null;
    /**
     * Stays null until the first addChild, so countChild and getChild must treat null as an empty
     * list.
     */
    private List<CellItem> children = null;
    static final long serialVersionUID = 5178137777117173350L;

    public CellItem(String name) {
        this(name, new Value((String)null));
    }

    public CellItem(String name, Value value) {
        this(name, value ,TYPE_VALUE);
    }

    public CellItem(String name, Value value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }
    
    public String getName() {
        return name;
    }
    
    public int getType() {
        return type;
    }
    
    public Value getValue() {
        return value;
    }

    /**
     * Copies newValue into the existing Value object instead of replacing the reference, so anyone
     * who holds the object from getValue sees the change; the current value must be non-null.
     */
    public void setValue(Value newValue) throws ValueConvertException {
        value.assign(newValue);
    }

    public void setValueObject(Object newValue) throws ValueConvertException {
        // Like setValue, this changes the held Value object in place rather than swapping it.
        value.setValue(newValue);
    }
    
    /**
     * The list is created on first use, then the child's parent pointer is set to this node; the
     * child is not removed from any earlier parent's list.
     */
    public void addChild(CellItem child) {
        if (children == null) {
            children = new ArrayList<CellItem>();
        }

        children.add(child);
        child.setParent(this);
    }

    void setParent(CellItem parent) {
        this.parent = parent;
    }

    public int countChild() {
        return (children == null) ? 0 : children.size();
    }

    /**
     * Returns null while no child was ever added; otherwise a bad index throws
     * IndexOutOfBoundsException from the list.
     */
    public CellItem getChild(int index) {
    	if (children == null) return null;
        return children.get(index);
    }

    /**
     * Counts this node plus every descendant, so a leaf gives 1; a root with two children, one of
     * which has a child, gives 1 + 1 + (1 + 1) = 4.
     */
    public int countAllChildren() {
        int ret = 1;
        int cnt = countChild();
        if (cnt > 0) {
            for (int cc = 0; cc < cnt; cc++) {
                CellItem child = getChild(cc);
                ret += child.countAllChildren();
            }
        }

        return ret;
    }
    
    /**
     * Converts the field type to a Value.Type first, then uses the switch below.
     */
    public static Value getDefaultValue(FieldType type) {
        return getDefaultValue(FieldType.toValueType(type));
    }
    
    /**
     * Indexes 1 to 7 give true, 0, 0.0, BigDecimal zero, an empty string, the date at call time
     * and an empty byte array; a null type or any other index gives null.
     */
    public static Value getDefaultValue(Value.Type type) {
        if(type == null) return  null;        
        switch (type.getIndex())  {
            case 1:
                return new Value(true);
            case 2:
                return new Value(0);
            case 3:
                return new Value(0.0d);
            case 4:
                return new Value(new BigDecimal(0));
            case 5:
                return new Value("");
            case 6:
                return new Value(new Date());
            case 7:
                return new Value(new byte[0]);
        }
        return  null;        
    }

    /**
     * Always carries TYPE_EXTERNALVAR, together with the file path passed in.
     */
    public static class ExvarItem extends CellItem {
        private String filepath = null;
        static final long serialVersionUID = 2198712409547974473L;

        public ExvarItem(String name, Value value, String filePath) {
            super(name, value, TYPE_EXTERNALVAR);
            this.filepath = filePath;
        }

        public String getFilePath() {
            return filepath;
        }
    }

    /**
     * Always carries TYPE_STREAM and a null value, so setValue and setValueObject need a Value
     * first; the two-argument constructor leaves connectorName null.
     */
    public static class StreamCellItem extends CellItem {
        private int streamType = 0;
        private String connectorName = null;
        static final long serialVersionUID = 9036911198336284512L;

        public StreamCellItem(String name, int streamType) {
            this(name, streamType, null);
        }

        public StreamCellItem(String name, int streamType, String connectorName) {
            super(name, null, TYPE_STREAM);
            this.streamType = streamType;
            this.connectorName = connectorName;
        }

        public int getStreamType() {
            return streamType;
        }
        public String getConnectorName() {
            return connectorName;
        }
    }
    
    /**
     * The range takes codes 1010 through 1100, which covers TYPE_PROPERTY, TYPE_VARIABLE and
     * TYPE_VALUE but not TYPE_EXVAR_CONST (1101) or TYPE_FUNCLIB_FUNCTION (3000). So 1012 gives
     * true, while TYPE_ROOT (1000) and TYPE_EXTERNALVAR give false.
     */
    public static boolean isValueItem(int type) {
        if((TYPE_PROPERTY <= type && type < TYPE_EXVAR_CONST)
                    || type == TYPE_FLOWVAR
                    || type == TYPE_MAPPERVAR
                    || type == TYPE_SYSTEMVAR
                    || type == TYPE_FUNCLIB_INPUT
                    || type == TYPE_FUNCLIB_PROPERTY ) 
            return true;
        
        return false;
    }

}
