/*
 * A boolean property that, when true, makes one output connector of its owning Component pass
 * through a named input connector. setup() reads the output state, output name and input name from
 * XML, giving each a default. Before a change, propertyChanging() works out the stream type the
 * output would carry, and check() walks every linked downstream input, following further
 * pass-through outputs, and vetoes with an error dialog on any conflict. After the change,
 * propertyChanged() switches the connector, saving and later restoring its accept format, and
 * updates the owner's pass-through icon.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.w3c.dom.Element;

public class StreamPassThroughProperty
	extends BooleanProperty
	implements PropertyChangeListener

{
	static public final String			PROPERTY_TYPE = "streamPassThrough";
	@Override 
	public String			getType()
	{
		return PROPERTY_TYPE;
	}
	
	private static final String TARGET_OUTPUT_STATE = "outputState";
	private static final String TARGET_OUTPUT_NAME = "outputName";
	private static final String TARGET_INPUT_NAME = "inputName";

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE,ChoicePropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,ChoicePropertyRenderer.class);
	}

	private String _outputState = null;
	private String _outputName = null;
	private String _inputName = null;
	/**
	 * Accept format the output had before pass-through was turned on. A value of 0 means none was
	 * saved, and then turning pass-through off leaves the format as it is.
	 */
	private int _originalStreamFormat = 0;
	
	public StreamPassThroughProperty(PropertyHolder owner,String name)
	{
		super(owner,name);
		this.addPropertyChangeListener(this);
	}

	public StreamPassThroughProperty(String name)
	{
		super(name);
		this.addPropertyChangeListener(this);
	}
	
	@Override 
	public void setup(Element el)
	{
		super.setup(el);

		// getAttribute gives an empty string for a missing attribute, so each of the three names
		// falls back to a default.
		String state = el.getAttribute(TARGET_OUTPUT_STATE);
		if (state.length() == 0) {
			state = ConnectorSet.STATE_DEFAULT;
		}
		String outputName = el.getAttribute(TARGET_OUTPUT_NAME);
		if (outputName.length() == 0) {
			outputName = "default";
		}
		String inputName = el.getAttribute(TARGET_INPUT_NAME);
		if (inputName.length() == 0) {
			inputName = "default";
		}
		_outputState = state;
		_outputName = outputName;
		_inputName = inputName;
	}
	
	public String getOutputState()
	{
		return _outputState;
	}
	
	public String getOutputName()
	{
		return _outputName;
	}
	
	public String getInputName()
	{
		return _inputName;
	}

	/**
	 * Null means the owner is not a Component or the output state has no connector set; both
	 * change handlers then do nothing.
	 */
	private ComponentOutputConnector getTargetConnector()
	{
		if (!(this.getOwner() instanceof Component)) {
			return null;
		}

		Component c = (Component) this.getOwner();
		ConnectorSet cs = c.getOutputConnectorSet(_outputState);
		if (cs == null) {
			return null;
		}
		
		return (ComponentOutputConnector) cs.getConnector(_outputName);
	}

	public void propertyChanged(PropertyChangeEvent event)
	{
		
		ComponentOutputConnector con = getTargetConnector();
		
		if(con == null) return;
		
		// Reads the value already set, unlike propertyChanging, which sees only the event's new
		// value.
		boolean b = this.booleanValue();

		// Skipping when the connector already agrees keeps a repeated event from overwriting the
		// saved format.
		if(b == con.isStreamPassThrough())
			return;
		
		if(b)
		{
			// Saved before switching, because the connector then takes the input's format.
			_originalStreamFormat = con.getAcceptStreamFormat();
			con.setStreamPassThrough(_inputName);
			
			ComponentInputConnector icon = con.getPassThroughConnector();
			if(icon != null)
			{
				con.setAcceptStreamFormat(icon.getAcceptStreamFormat()); 
			}
		}
		else
		{
			if(_originalStreamFormat != 0)
				con.setAcceptStreamFormat(_originalStreamFormat);
			con.setStreamPassThrough(null);
		}

		((Component)this.getOwner()).setDrawStreamPassThroughIcon(b);
		
		return;
	}

	public void propertyChanging(PropertyChangeEvent event)
		throws PropertyChangeVetoException
	{
		// Stays -1 when no input connector is found. Since -1 has every bit set, check() then
		// flags only downstream inputs that define a stream or accept format 0.
		int st = -1;

		ComponentOutputConnector con = getTargetConnector();
		if (con == null) {
			return;
		}
		Component c = (Component) this.getOwner();

		boolean b = ((Boolean) event.getNewValue()).booleanValue();
		if(b)
		{
			ConnectorSet cs = c.getInputConnectorSet();
			ComponentInputConnector icon = (cs != null) ? (ComponentInputConnector)cs.getConnector(_inputName) : null;
			if(icon != null)
			{
				st = ComponentUtil.getInputConnectorStreamFormat(icon);
			}
		}
		else
		{
			// Turning pass-through off means the output carries its own stream: the defined
			// stream's type if there is one, otherwise its default format.
			StreamDefinition sd = con.getDefinedStreamDefinition();
			if(sd != null)
			{
				st = sd.getStreamType();
			}
			else
			{
				st = con.getDefaultStreamFormat();
			}
		}

		check(con,st,getDisplayName());

		return;
	}

	static public void check(ComponentOutputConnector con,int streamType)
		throws PropertyChangeVetoException
	{
		check(con,streamType,"StreamPassThrough");
	}

	/**
	 * Gathers all conflicting inputs first, then reports the first one and throws the veto, so the
	 * value does not change. A conflict is an input that defines its own stream or shares no bit
	 * with the type: accept 0b0110 with type 0b0010 gives 0b0010 and passes, while type 0b1000
	 * gives 0 and fails.
	 */
	static public void check(ComponentOutputConnector con,int streamType,String propName)
		throws PropertyChangeVetoException
	{
		ComponentInputConnector icon;
		Component c;
		List list = new ArrayList();
		for(int i=0;i<con.getLinkCount();i++)
		{
			icon = (ComponentInputConnector) con.getLink(i).getEndConnector();
			buildCheckList(icon,streamType,list);
		}

		for(int i=0;i<list.size();i++)
		{
			icon = (ComponentInputConnector) list.get(i);

			if(icon.isDefineStream())
			{
				c = (Component) icon.getOwnerObject();
				MessageDialog.showError(2289,c.getMetaData().getDisplayName(),
					propName);
				throw new PropertyChangeVetoException();
			}
			else if((icon.getAcceptStreamFormat() & streamType) == 0)
			{
				c = (Component) icon.getOwnerObject();
				MessageDialog.showError(2289,c.getMetaData().getDisplayName(),
					propName);
				throw new PropertyChangeVetoException();
			}
		}
	}

	// Collects downstream input connectors that conflict with the stream type, following pass-through outputs
	static private void buildCheckList(ComponentInputConnector icon,int streamType,List list)
	{
		ComponentInputConnector icon2;
		ComponentOutputConnector ocon;
		Component c;

		if(icon.isDefineStream())
		{
			list.add(icon);
			return;
		}

		if((icon.getAcceptStreamFormat() & streamType) == 0)
		{
			list.add(icon);
			return;
		}

		// Only outputs whose pass-through source is this very input carry the stream on, so only
		// their links are followed; the component's other outputs are ignored.
		c = (Component) icon.getOwnerObject();
		for(Iterator it=c.getOutputConnectors();it.hasNext();)
		{
			ocon = (ComponentOutputConnector) it.next();
			if(ocon.getPassThroughConnector() == icon)
			{
				for(int i=0;i<ocon.getLinkCount();i++)
				{
					icon2 = (ComponentInputConnector) ocon.getLink(i).getEndConnector();
					buildCheckList(icon2,streamType,list);
				}
			}
		}
	}

	@SneakyThrows
	public Object clone()
	{
		StreamPassThroughProperty ret = (StreamPassThroughProperty) super.clone();
		// Makes the copy listen to its own changes, as the constructors do.
		ret.addPropertyChangeListener(ret);
		return ret;
	}

	@Override public void assign(Element el) 
	{		
		try {
			String s = DOMUtil.getChildText(el);
			// Missing text gives false. Boolean(String) is true only for "true" ignoring case, so
			// any other text also gives false.
			Boolean b = s == null ? Boolean.FALSE : new Boolean(s);
			
			// A PropertyException from setValue is printed, not rethrown, so assign() never fails
			// its caller.
			this.setValue(b);
		} catch (PropertyException e) {
			e.printStackTrace();
		}
	}
	


}
