/*
 * Holds a connector's stream format as a Long value and offers it as a choice list limited to the
 * formats the connector may accept. The offered formats are the defined accept mask ANDed with a
 * narrower mask taken from the owning stream definition or the connector's links. When the
 * property is owned by a StreamDefinition, each nonzero change of value is reported to that
 * definition and the returned edit is attached to the change event for undo. The property listens
 * to its own changes, so each instance, clones included, must register itself.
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

public class StreamTypeProperty extends IntegerProperty implements ChoiceItemProvider, DisplayNameProvider, PropertyChangeListener
{
	@Override
	public String getType(){ return PROPERTY_TYPE; }

	public static final String PROPERTY_TYPE = "StreamType";

	private ComponentConnector _connector = null;
	/**
	 * Bit mask of accepted formats; the connector constructor replaces it with the connector's own
	 * mask.
	 */
	private int _acceptTypes = 511;
	private boolean _bAllowAny = false;

	static
	{
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, StreamTypePropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, StreamTypePropertyRenderer.class);
	}

	/**
	 * The accept mask is read from the connector at construction, and only setDefinedAcceptTypes
	 * copies later changes back to it.
	 */
	public StreamTypeProperty(ComponentConnector con, boolean bAllowAny)
	{
		super("Format");
		this.setDisplayName(UI.LABEL_STREAM_TYPE);

		_connector = con;
		_acceptTypes = con.getAcceptStreamFormat();
		_bAllowAny = bAllowAny;

		this.addPropertyChangeListener(this);
	}

	/**
	 * Without a connector, checkAllowAny is always false and the narrow mask is always 511.
	 */
	public StreamTypeProperty(int acceptTypes)
	{
		super("Format");
		this.setDisplayName(UI.LABEL_STREAM_TYPE);
		_acceptTypes = acceptTypes;

		this.addPropertyChangeListener(this);
	}

	public int getStreamType()
	{
		// An unset value reads as 0.
		Long l = (Long) getValue();
		return l == null ? 0 : l.intValue();
	}

	@Override
	public String getValueAsString()
	{
		return StreamType.toString(getStreamType());
	}

	@Override
	public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException
	{
		try
		{
			int n = StreamType.strToType(o);
			// Any NumberFormatException from strToType is wrapped below; a null string passes
			// null, which doSetValue drops without change.
			return setValue(o == null ? null : new Long(n), canUndo);
		}
		catch (NumberFormatException e)
		{
			throw new PropertyException(e);
		}
	}

	public boolean isAcceptType(int type)
	{
		// Every bit of type must be in the mask: with mask 0b0110, type 0b0010 is accepted but
		// 0b0011 is not.
		return (this.getAcceptTypes() & type) == type;
	}

	public int getDefinedAcceptTypes(){ return _acceptTypes; }

	void setDefinedAcceptTypes(int type)
	{
		_acceptTypes = type;

		// Keeps the connector's own mask in step so the constructor picks it up again for a new
		// property on that connector.
		if (_connector != null)
			_connector.setAcceptStreamFormat(type);
	}

	public int getAcceptTypes()
	{
		// Intersection of the defined mask and the narrow mask, so formats excluded by either are
		// never offered.
		return _acceptTypes & getNarrowAcceptStreamFormat();
	}


	public StreamDefinition getStreamDefinition()
	{
		Object o = this.getOwner();
		return (o instanceof StreamDefinition) ? (StreamDefinition) o : null;
	}
	@Override
	protected UndoableEdit doSetValue(Object o, boolean canUndo) throws PropertyChangeVetoException
	{
		// A null value is ignored and yields no undo edit, so this path can never clear a stored
		// format.
		if (o == null)
			return null;

		return super.doSetValue(o, canUndo);
	}

	public void propertyChanging(PropertyChangeEvent event)
	{}

	public void propertyChanged(PropertyChangeEvent event)
	{
		StreamDefinition sd = getStreamDefinition();
		if (sd == null)
			return;

		Object oldValue = event.getOldValue();
		Object newValue = event.getNewValue();
		int ov = oldValue == null ? 0 : ((Long)oldValue).intValue();
		int nv = newValue == null ? 0 : ((Long)newValue).intValue();

		// A change to an unset or zero format is not reported to the stream definition.
		if (nv == 0)
			return;

		event.addUndo(sd.streamTypeChanged(ov, nv));
	}

	public Object[] getChoiceItems()
	{
		int n = this.getAcceptTypes();

		String[] ret = StreamType.toStringArray(n);

		if (_bAllowAny && checkAllowAny())
		{
			String[] temp = new String[ret.length + 1];
			System.arraycopy(ret, 0, temp, 0, ret.length);

			// The extra entry is the name StreamType gives to -1, appended after all real formats.
			temp[temp.length - 1] = StreamType.toString(-1);
			ret = temp;
		}

		return ret;
	}

	public boolean isAllowAny()
	{
		return _bAllowAny;
	}

	@Override
	public Object clone()
	{
		StreamTypeProperty ret = (StreamTypeProperty) super.clone();

		// Registers the copy as its own listener, so its changes reach the copy's own
		// propertyChanged.
		ret.addPropertyChangeListener(ret);
		return ret;
	}
	public StreamTypeProperty clone(ComponentConnector con)
	{
		StreamTypeProperty ret = (StreamTypeProperty) this.clone();
		// Set after clone so the copy reports to the new connector, while the accept mask stays
		// the one copied from this instance.
		ret._connector = con;
		return ret;
	}

	public ComponentConnector getOwnerConnector()
	{
		return _connector;
	}
	public boolean checkAllowAny()
	{
		if (_connector == null)
		{
			return false;
		}

		// Input connectors never offer the extra entry.
		if (_connector.isInputConnector())
		{
			return false;
		}

		for (int i=0; i < _connector.getLinkCount(); i++)
		{
			// Each link's end is cast to an input connector, and any linked end that already has a
			// stream definition rules the extra entry out.
			ComponentInputConnector con = (ComponentInputConnector) _connector.getLink(i).getEndConnector();
			if (con.getStreamDefinition() != null)
			{
				return false;
			}
		}

		return true;
	}

	public DisplayNameProvider getChoiceItemDisplayNameProvider(){ return this; }
	public boolean isChoiceOnly(){ return true; }
	public String getDisplayName(Object obj)
	{
		if (obj instanceof Long)
		{
			Long n = (Long)obj;
			String snm = StreamType.toString(n.intValue(), ", ");

			StreamDefinition sd = getStreamDefinition();
			// The reference id, parsed by Format, follows the comma-joined format names only when
			// the owning definition has one.
			return sd == null ? snm : sd.getReferenceId() == null ? snm : (snm + " " + Format.parseName(sd.getReferenceId()));
		}

		return obj == null ? null : obj.toString();
	}
	public Object getRealObject(String displayName)
	{
		return new Long(StreamType.strToType(displayName));
	}

	public int getNarrowAcceptStreamFormat()
	{
		if (_connector == null)
			return 511;

		StreamDefinition sd = getStreamDefinition();
		// A definition with a sync definition pins the choice to its own current stream type.
		if (sd != null && sd.getSyncDefinition() != null)
			return sd.getStreamType();

		return ComponentUtil.getNarrowAcceptStreamFormat(_connector);
	}

	public Object getAdapter(Class clazz)
	{
		if (clazz == ChoiceItemProvider.class)
			return this;

		return super.getAdapter(clazz);
	}
}
