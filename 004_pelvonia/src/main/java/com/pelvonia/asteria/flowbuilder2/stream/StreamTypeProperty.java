/*
 * An integer property that holds a stream format mask as a Long and registers its editor and
 * renderer under the "StreamType" type key. Its choice items are the types allowed by both its own
 * accepted mask and a narrower mask taken from the owning stream definition or connector, with
 * "Any" appended when that is permitted. It listens to its own changes. When the owner is a
 * StreamDefinition and the new value is non-zero, it adds the undoable edit returned by
 * streamTypeChanged to the change event. Instances bound to a connector write any change of the
 * defined mask back to that connector.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.property.editor.StreamTypePropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.editor.StreamTypePropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import javax.swing.undo.UndoableEdit;

/**
 * Property class for StreamType.
 */
public class StreamTypeProperty extends IntegerProperty implements ChoiceItemProvider, DisplayNameProvider, PropertyChangeListener {
    public static final String PROPERTY_TYPE = "StreamType";
    public String getType() {
        return PROPERTY_TYPE;
    }

    static {
        // Runs when the class loads, so the editor cache can resolve "StreamType" properties once
        // this class has been used.
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, StreamTypePropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, StreamTypePropertyRenderer.class);
    }

    private ComponentConnector _connector = null;
    /**
     * Defaults to every format; the int constructor replaces it with its argument.
     */
    private int _acceptTypes = StreamType.ALL;
    private boolean _bAllowAny = false;

    /**
     * The accepted mask is copied from the connector once, here. bAllowAny only permits "Any";
     * checkAllowAny still decides whether it is offered.
     */
    public StreamTypeProperty(ComponentConnector con, boolean bAllowAny) {
        super("Format");
        setDisplayName(UI.LABEL_STREAM_TYPE);
        _connector = con;
        _acceptTypes = con.getAcceptStreamFormat();
        _bAllowAny = bAllowAny;
        addPropertyChangeListener(this);
    }

    /**
     * With no connector, getNarrowAcceptStreamFormat returns ALL and checkAllowAny returns false,
     * so only acceptTypes limits the choices.
     */
    public StreamTypeProperty(int acceptTypes) {
            super("Format");
            setDisplayName(UI.LABEL_STREAM_TYPE);
            _acceptTypes = acceptTypes;
            addPropertyChangeListener(this);
    }

    public int getStreamType() {
        Long l = (Long)getValue();
        // A missing value reads as 0, which is UNKNOWN.
        return l == null ? 0 : l.intValue();
    }


    public String getValueAsString() {
        return StreamType.toString(getStreamType());
    }

    public UndoableEdit setValueAsString(String str, boolean canUndo) throws PropertyException {
        try {
            // A null string becomes a null value, which doSetValue ignores without returning an
            // edit. "Any" becomes -1.
            int n = str == null ? 0 : StreamType.strToType(str);
            return setValue(str == null ? null : new Long(n), canUndo);
        } catch(NumberFormatException e) {
            // A NumberFormatException from the name lookup is rethrown as a PropertyException.
            throw new PropertyException(e);
        }
    }

    public boolean isAcceptType(int type) {
        // All bits of type must be accepted. With accepted 0x03, TEXT (0x02) passes, but 0x06
        // fails because HTML is missing. A type of 0 always passes.
        return (getAcceptTypes() & type) == type;
    }

    public int getDefinedAcceptTypes() {
        return _acceptTypes;
    }

    /**
     * Keeps the connector's accepted format equal to this property's defined mask.
     */
    void setDefinedAcceptTypes(int type) {
        _acceptTypes = type;
        if (_connector != null) {
            _connector.setAcceptStreamFormat(type);
        }
    }

    public int getAcceptTypes() {
        // The effective mask is the intersection. For example, defined ALL narrowed to 0x300 gives
        // 0x300, which is XML and JSON.
        return _acceptTypes & getNarrowAcceptStreamFormat();
    }

    public StreamDefinition getStreamDefinition() {
        Object o = getOwner();
        return o instanceof StreamDefinition ? (StreamDefinition)o : null;
    }

    /**
     * A null value is dropped: nothing is set and no undo edit is produced.
     */
    protected UndoableEdit doSetValue(Object value, boolean canUndo) throws PropertyChangeVetoException {
        if (value == null) {
            return null;
        }
        return super.doSetValue(value, canUndo);
    }

    public void propertyChanging(PropertyChangeEvent event) {
    }

    public void propertyChanged(PropertyChangeEvent event) {
        StreamDefinition sd = getStreamDefinition();
        if (sd == null) return;

        Object oldValue = event.getOldValue();
        Object newValue = event.getNewValue();

        int ov = oldValue == null ? 0 : ((Long)oldValue).intValue();
        int nv = newValue == null ? 0 : ((Long)newValue).intValue();

        // A change to 0 is not reported to the stream definition.
        if (nv == 0) return;
        event.addUndo(sd.streamTypeChanged(ov, nv));
    }

    public Object[] getChoiceItems() {
        int n = getAcceptTypes();
        String[] ret = StreamType.toStringArray(n);
        // "Any" goes last. For example, accepted 0x201 with Any permitted gives ["Binary", "JSON",
        // "Any"].
        if (_bAllowAny && checkAllowAny()) {
            String[] temp = new String[ret.length+1];
            System.arraycopy(ret, 0, temp, 0, ret.length);
            temp[temp.length-1] = StreamType.toString(StreamType.ANY);
            ret = temp;
        }
        return ret;
    }

    public boolean isAllowAny() {
        return _bAllowAny;
    }

    public Object clone() {
        StreamTypeProperty ret = (StreamTypeProperty)super.clone();
        // The clone registers itself, so changes to the clone reach the clone's own
        // propertyChanged.
        ret.addPropertyChangeListener(ret);
        return ret;
    }

    public StreamTypeProperty clone(ComponentConnector con) {
        StreamTypeProperty ret = (StreamTypeProperty)clone();
        // Only the connector is replaced; the accepted mask and the Any flag are kept from the
        // original.
        ret._connector = con;
        return ret;
    }

    public ComponentConnector getOwnerConnector() {
        return _connector;
    }
    /**
     * Returns true if StreamType can hold any type of Stream.
     */
    public boolean checkAllowAny() {
        // "Any" is allowed only on a non-input connector none of whose links ends at an input
        // connector that has a stream definition. A connector with no links qualifies.
        if (_connector == null) return false;
        if (_connector.isInputConnector()) return false;

        for (int i = 0; i < _connector.getLinkCount(); i++) {
            ComponentInputConnector con = (ComponentInputConnector)_connector.getLink(i).getEndConnector();
            if (con.getStreamDefinition() != null) {
                return false;
            }
        }
        return true;
    }

    public DisplayNameProvider getChoiceItemDisplayNameProvider() {
        return this;
    }

    public boolean isChoiceOnly() {
        return true;
    }

    public String getDisplayName(Object obj) {
        if (obj instanceof Long) {
            Long n = (Long)obj;
            // Uses ", " as the separator. When the owning definition has a reference id, its
            // parsed name is appended after a space.
            String snm = StreamType.toString(n.intValue(), ", ");
            StreamDefinition sd = getStreamDefinition();
            if (sd != null) {
                return sd.getReferenceId() == null ? snm : snm + " " + Format.parseName(sd.getReferenceId());
            } else {
                return snm;
            }
        }
        return obj == null ? null : obj.toString();
    }

    public Object getRealObject(String displayName) {
        // Display names are converted back through strToType, so "Any" yields -1.
        return new Long(StreamType.strToType(displayName));
    }

    public int getNarrowAcceptStreamFormat() {
        // Without a connector there is no narrowing.
        if (_connector == null) return StreamType.ALL;
        StreamDefinition sd = getStreamDefinition();
        // When the stream definition has a sync definition, its own stream type is the limit
        // instead of the connector-derived one.
        if (sd != null && sd.getSyncDefinition() != null) {
            return sd.getStreamType();
        }
        return ComponentUtil.getNarrowAcceptStreamFormat(_connector);
    }

    public Object getAdapter(Class clazz) {
        if (clazz == ChoiceItemProvider.class)
            return this;
        return super.getAdapter(clazz);
    }
}
