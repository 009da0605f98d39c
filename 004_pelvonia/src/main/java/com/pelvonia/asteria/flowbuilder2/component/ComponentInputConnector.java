/*
 * Input side of a component connector that decides whether an upstream output connector may be
 * linked, and how their stream definitions must be reconciled. In copy mode (see isCopyStreamDef)
 * this connector owns a definition that it pushes upstream: into every pass-through input along
 * the chain on insertLink, and as the sync definition of the last output. removeLink undoes this.
 * Otherwise the accepted format is matched against the upstream stream type. When the first link
 * changes through insert, remove or sort, every owner output that passes this input through is
 * told the old and new first-link definitions. doPrepareLink produces the undoable edit that makes
 * an accepted link consistent before it is attached.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class ComponentInputConnector extends ComponentConnector
{
    public static final int ACCEPT_OK            = 1;
    public static final int ACCEPT_CHANGE_PROPERTY = 2;
    public static final int ACCEPT_CHANGE_FIELD  = 3;
    public static final int ACCEPT_CHANGE_STREAM = 4;
    public static final int ACCEPT_NG            = 5;

    /**
     * When true, this input defines its own stream. doSetup and doSetDefineStream create a
     * definition for it.
     */
    private boolean _bDefineStream = false;

    /**
     * The definition this input owns or was handed by a downstream input along a pass-through
     * chain. When it is non-null, it may switch the connector into copy mode.
     */
    private StreamDefinition _streamDef = null;

    public ComponentInputConnector()
    {
        this("default");
    }

    public ComponentInputConnector(String name)
    {
        super(name);
    }

    public boolean isInputConnector()
    {
        return true;
    }

    public ImageIcon getImageIcon()
    {
        return isDefaultConnector() ? IMAGE_INPUT : IMAGE_SUB;
    }

    public boolean isDefineStream()
    {
        return _bDefineStream;
    }

    public void setDefineStream(boolean define)
    {
        _bDefineStream = define;
    }

    public StreamDefinition getStreamDefinition()
    {
        return _streamDef;
    }

    public void setStreamDefinition(StreamDefinition sd)
    {
        _streamDef = sd;
    }

    /**
     * setupHelper runs first. A definition that already exists, for example one set or cloned
     * before setup, only gets the owner's stream-type listener and is not replaced.
     */
    void doSetup()
    {
        setupHelper();

        if (_bDefineStream && _streamDef == null) {
            _streamDef = createStreamDefinition();
        } else if(_streamDef != null) {
            addListenerToStreamDefinition(_streamDef);
        }
    }

    private StreamDefinition createStreamDefinition()
    {
        StreamDefinition streamDef = new StreamDefinition(this, false);
        addListenerToStreamDefinition(streamDef);
        return streamDef;
    }

    /**
     * Without an owner component no listener is added, so stream-type changes on that definition
     * go unreported to any component.
     */
    private void addListenerToStreamDefinition(StreamDefinition streamDef)
    {
        Component c = getOwnerComponent();
        if (c != null) {
            streamDef.getStreamTypeProperty().addPropertyChangeListener(c.getStreamTypeListener());
        }
    }

    /**
     * The definition is cloned against the copy rather than shared. Because the superclass clears
     * the setup flag, the copy's doSetup adds the listener for the new definition.
     */
    public Object clone()
    {
        ComponentInputConnector ret = (ComponentInputConnector)super.clone();
        if (_streamDef != null) {
            ret._streamDef = _streamDef.clone(ret);
        }
        return ret;
    }

    /**
     * The alias wins when set. Otherwise a default connector shows "Input", and a connector named
     * "sub1" shows "Input(sub1)".
     */
    public String getDisplayName()
    {
        if (getAlias() != null) {
            return getAlias();
        } else {
            StringBuffer buf = new StringBuffer(64);
            buf.append("Input");
            if (!isDefaultConnector()) {
                buf.append('(').append(getName()).append(')');
            }
            return buf.toString();
        }
    }

    /**
     * In copy mode this walks upstream before the link is attached. Each output that passes a
     * stream through gives its pass-through input this definition. The walk then follows that
     * input's first link, and stops at a non-pass-through output or an input with no links. The
     * output reached last gets this definition as its sync definition.
     */
    protected void insertLink(Link link, int idx, int helperIdx)
    {
        if (isCopyStreamDef()) {
            ComponentOutputConnector ocon
                = (ComponentOutputConnector)link.getStartConnector();
            while (ocon.isStreamPassThrough()) {
                ComponentInputConnector icon = ocon.getPassThroughConnector();
                icon.setStreamDefinition(_streamDef);
                if (icon.getLinkCount() <= 0) {
                    break;
                }
                ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
            }
            StreamDefinition sd = ocon.getStreamDefinition();
            if (sd != null) {
                sd.setSyncDefinition(_streamDef);
            }
        }

        super.insertLink(link, idx, helperIdx);

        // A link inserted at index 0 becomes the first link. The previous first link is now at
        // index 1, so its output's definition is the old one reported with change code 2.
        if (!isCopyStreamDef() && idx == 0) {
            StreamDefinition oldSd = null;
            if (getLinkCount() > 1) {
                ComponentOutputConnector ocon = (ComponentOutputConnector)getLink(1).getStartConnector();
                oldSd = ocon.getStreamDefinition();
            }

            StreamDefinition newSd =
                ((ComponentOutputConnector)link.getStartConnector()).getStreamDefinition();

            Iterator it = getPassThroughConnectors();
            while (it.hasNext()) {
                ComponentOutputConnector ocon = (ComponentOutputConnector)it.next();
                ocon.firePassThroughStreamChanged(ocon, oldSd, newSd, 2);
            }
        }
    }

    /**
     * The index is read before super.removeLink, since afterwards the link is no longer found.
     */
    protected void removeLink(Link link)
    {
        int idx = indexOf(link);

        super.removeLink(link);

        // This clears what insertLink set along the same upstream pass-through chain, only where
        // the chain holds this definition.
        if (_streamDef != null) {
            ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
            while (ocon.isStreamPassThrough()
                    && ocon.getPassThroughConnector().getStreamDefinition() == _streamDef) {
                ComponentInputConnector icon = ocon.getPassThroughConnector();
                icon.setStreamDefinition(null);
                if (icon.getLinkCount() <= 0) {
                    break;
                }
                ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
            }
            StreamDefinition sd = ocon.getStreamDefinition();
            if (sd != null && sd.getSyncDefinition() == _streamDef) {
                sd.setSyncDefinition(null);
            }
        }

        // The removed link was the first one. The new first link is whatever moved to index 0, or
        // null when none remain, and change code 3 is reported.
        if (idx == 0) {
            StreamDefinition oldSd =
                ((ComponentOutputConnector)link.getStartConnector()).getStreamDefinition();

            StreamDefinition newSd = null;
            if (getLinkCount() > 0) {
                ComponentOutputConnector ocon =
                    (ComponentOutputConnector)getLink(0).getStartConnector();
                newSd = ocon.getStreamDefinition();
            }

            Iterator it = getPassThroughConnectors();
            while (it.hasNext()) {
                ComponentOutputConnector ocon = (ComponentOutputConnector)it.next();
                ocon.firePassThroughStreamChanged(ocon, oldSd, newSd, 3);
            }
        }
    }

    /**
     * Only output connectors can link here, and any accept type other than ACCEPT_NG allows the
     * link.
     */
    protected boolean doIsAccept(Connector con, boolean bCheckAcceptLinkCount)
    {
        if (!(con instanceof ComponentOutputConnector)) {
            return false;
        }

        return (getAcceptType((ComponentOutputConnector)con) != ACCEPT_NG);
    }

    /**
     * Copy mode intersects what the upstream can take from this definition with its stream type.
     * With no upstream definition that is enough. Otherwise the ComponentUtil comparison result 1
     * to 4 picks OK, change stream, change field or change property, and any other result throws.
     */
    public int getAcceptType(ComponentOutputConnector con)
    {
        if (isCopyStreamDef()) {
            int n = canCopyStreamDef(con) & _streamDef.getStreamType();
            if (n == 0) {
                return ACCEPT_NG;
            } else {
                StreamDefinition sd = con.getStreamDefinition();
                if (sd == null) {
                    return ACCEPT_OK;
                } else {
                    n = ComponentUtil.compareStreamDefinition(_streamDef, sd);
                    switch(n) {
                    case 1:
                        return ACCEPT_OK;
                    case 2:
                        return ACCEPT_CHANGE_STREAM;
                    case 3:
                        return ACCEPT_CHANGE_FIELD;
                    case 4:
                        return ACCEPT_CHANGE_PROPERTY;
                    default:
                        throw new IllegalStateException();
                    }
                }
            }
        } else {
            // Non-copy mode needs the two narrowed format masks to overlap. For example ia 6 and
            // oa 3 share 2, so the check continues. An upstream type of 1 fits oa and is OK. A
            // type of 4 does not, and becomes a stream change only if canCopyStreamDef still
            // leaves a bit in oa.
            int ia = ComponentUtil.getNarrowAcceptStreamFormat(con);

            int oa = getAcceptStreamFormat();
            if (getLinkCount() == 0) {
                // このコネクタにリンクがはられるまでは
                // oa = getAcceptStreamFormat()ではなく、↓とする。
                oa = ComponentUtil.getNarrowAcceptStreamFormat(this);
            }            

            if ((ia & oa) == 0) {
                return ACCEPT_NG;
            }

            int it = con.getStreamType();
            // A stream type of -1 is accepted outright, without checking it against oa.
            if (it == -1) {
                return ACCEPT_OK;
            }

            if ((it & oa) != 0) {
                return ACCEPT_OK;
            }

            int n = canCopyStreamDef(con) & oa;
            return (n != 0) ? ACCEPT_CHANGE_STREAM : ACCEPT_NG;
        }
    }

    /**
     * Returns 0, meaning nothing can be copied, when the upstream definition is read-only or
     * already synced to another one. It also returns 0 when any pass-through input up the chain
     * already holds a definition. Otherwise it returns the narrowed format of the directly linked
     * output, taken before the loop moves con upstream.
     */
    private int canCopyStreamDef(ComponentOutputConnector con)
    {
        StreamDefinition sd = con.getStreamDefinition();
        if (sd != null && (sd.isReadOnly() || sd.getSyncDefinition() != null)) {
            return 0;
        }

        int ret = ComponentUtil.getNarrowAcceptStreamFormat(con);

        while (con.isStreamPassThrough()) {
            ComponentInputConnector icon = con.getPassThroughConnector();
            if (icon.getStreamDefinition() != null) {
                return 0;
            }
            if (icon.getLinkCount() <= 0) {
                break;
            }
            con = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
        }
        return ret;
    }

    /**
     * Copy mode needs a definition plus either the define-stream flag or no links yet. So a
     * handed-down definition stops counting once this input is linked, unless the flag is set.
     */
    public boolean isCopyStreamDef()
    {
        if (_streamDef == null) {
            return false;
        } else if (isDefineStream()) {
            return true;
        } else if (getLinkCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the flag is unchanged. Otherwise the old definition is dropped, or
     * replaced by a new listened-to one when turning on, and the edit remembers both for undo.
     */
    public UndoableEdit doSetDefineStream(boolean newDefineStream)
    {
        boolean oldDefineStream = isDefineStream();
        if (newDefineStream != oldDefineStream) {
            setDefineStream(newDefineStream);

            StreamDefinition oldStreamDefinition = getStreamDefinition();
            StreamDefinition newStreamDefinition = null;
            if (newDefineStream) {
                newStreamDefinition = createStreamDefinition();
            }
            setStreamDefinition(newStreamDefinition);

            return new DefineStreamChangeCommand(newDefineStream,
                                                 newStreamDefinition,
                                                 oldStreamDefinition);
        }
        return null;
    }

    /**
     * Built only when the flag actually changed, so negating the stored flag in undo restores the
     * previous value.
     */
    private class DefineStreamChangeCommand extends AbstractUndoableEdit
    {
        private boolean          _isDefineStream;
        private StreamDefinition _newDefinition;
        private StreamDefinition _oldDefinition;

        public DefineStreamChangeCommand(boolean isDefineStream, StreamDefinition newDefinition,
                                         StreamDefinition oldDefinition)
        {
            _isDefineStream = isDefineStream;
            _newDefinition  = newDefinition;
            _oldDefinition  = oldDefinition;
        }

        public void undo() throws CannotUndoException
        {
            super.undo();

            ComponentInputConnector.this.setDefineStream(!_isDefineStream);
            ComponentInputConnector.this.setStreamDefinition(_oldDefinition);
        }

        public void redo() throws CannotRedoException
        {
            super.redo();

            ComponentInputConnector.this.setDefineStream(_isDefineStream);
            ComponentInputConnector.this.setStreamDefinition(_newDefinition);
        }
    }

    /**
     * In copy mode no edit is needed without an upstream definition or when the comparison gives
     * 1. Otherwise the upstream definition imports this one. In non-copy mode an upstream type
     * already within oa needs nothing; else the upstream definition's type is changed.
     */
    protected UndoableEdit doPrepareLink(Connector con)
    {
        ComponentOutputConnector ocon = (ComponentOutputConnector)con;

        if (isCopyStreamDef()) {
            StreamDefinition sd = ocon.getStreamDefinition();
            if (sd == null) {
                return null;
            } else {
                int n = ComponentUtil.compareStreamDefinition(_streamDef, sd);
                if (n == 1) {
                    return null;
                } else {
                    return sd.importStreamDefinition(_streamDef);
                }
            }

        } else {
            int it = ocon.getStreamType();

            int oa = getAcceptStreamFormat();
            if (getLinkCount() == 0) {
                // このコネクタにリンクがはられるまでは
                // oa = getAcceptStreamFormat()ではなく、↓とする。
                oa = ComponentUtil.getNarrowAcceptStreamFormat(this);
            }

            if ((it & oa) != 0) {
                return null;
            }

            StreamDefinition sd = ocon.getStreamDefinition();

            int ia  = ComponentUtil.getNarrowAcceptStreamFormat(ocon);

            // The default format is used if the upstream can narrow to it. Otherwise the first
            // type named in ia & oa is chosen, which relies on ia & oa being nonzero, as
            // getAcceptType requires before reporting anything but ACCEPT_NG.
            int ot = getDefaultStreamFormat();
            if ((ia & ot) == 0) {
                String[] typeArray = StreamType.toStringArray(ia & oa);
                ot = StreamType.strToType(typeArray[0]);
            }

            return sd.setStreamType(ot);
        }
    }

    /**
     * With fewer than two entries nothing is sorted and null is returned. Listeners are told only
     * when sorting changed which link is first, using change code 4.
     */
    public UndoableEdit sortLink(List list)
    {
        if (list == null || list.size() < 2) {
            return null;
        }

        Link oldFirst = getLink(0);

        UndoableEdit ret = super.sortLink(list);

        Link newFirst = getLink(0);

        if (oldFirst == newFirst) {
            return ret;
        }

        StreamDefinition oldSd =
            ((ComponentOutputConnector)oldFirst.getStartConnector()).getStreamDefinition();

        StreamDefinition newSd =
            ((ComponentOutputConnector)newFirst.getStartConnector()).getStreamDefinition();

        Iterator it = getPassThroughConnectors();
        while (it.hasNext()) {
            ComponentOutputConnector con = (ComponentOutputConnector)it.next();
            con.firePassThroughStreamChanged(con, oldSd, newSd, 4);
        }

        return ret;
    }

    /**
     * Scans every output connector in every output set of the owner and collects those whose
     * pass-through input is this connector. Without an owner, or with no match, it returns an
     * empty iterator.
     */
    public Iterator getPassThroughConnectors()
    {
        Component c = (Component)getOwnerObject();
        if (c == null) {
            return Collections.EMPTY_LIST.iterator();
        }

        List list = null;

        for (int i = 0; i < c.getOutputConnectorSetCount(); i++) {
            Connector[] cons = c.getOutputConnectorSet(i).getConnectors();
            for (int j = 0; j < cons.length; j++) {
                ComponentOutputConnector con = (ComponentOutputConnector)cons[j];
                if (con.getPassThroughConnector() == this) {
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(con);
                }
            }
        }
        if (list == null) {
            list = Collections.EMPTY_LIST;
        }

        return list.iterator();
    }
}
