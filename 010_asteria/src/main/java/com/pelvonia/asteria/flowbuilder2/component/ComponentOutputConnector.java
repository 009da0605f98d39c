package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorListener;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

/**
 * Component OutputConnector implementation class.<br>
 */
public class ComponentOutputConnector extends ComponentConnector
{
	/**
	 * Shared by every instance, so changing it affects all output connectors.
	 */
	public static ImageIcon LOOP_ICON = IconConstants.getImageIcon( "looppoint_1.png" );

	private String _passThroughConnector = null;
	private StreamDefinition _streamDef = null;
	private boolean _bLoop = false;
	private boolean _bAllowAny = false;
	private String _refConnector = null;
	private FieldDefinition _streamVariables = null;
	/**
	 * ComponentOutputConnector constructor.
	 * This constructor calls ComponentOutputConnector(String name) with connector name "default".<br>
	 */
	public ComponentOutputConnector()
	{
		this( "default" );
	}
	/**
	 * ComponentOutputConnector constructor.<br>
	 * @param name the connector name.
	 */
	public ComponentOutputConnector(String name)
	{
		super( name );
		// Output connectors get -1 as their accept link count, the same value the parser gives the
		// input of a placeholder component.
		setAcceptLinkCount( -1 );
	}
	/**
	 * Return <tt>true</tt> if an incoming stream of the component associated with this output connector always 
	 * passed through. This method checks if a reference output connector has been set, and the reference output 
	 * connector.
	 * @return a boolean value.
	 */
	public boolean isStreamPassThrough()
	{
		// A reference connector takes precedence: when a reference is set, its pass-through state
		// is used and this connector's own pass-through name is ignored.
		if( _refConnector != null )
		{
			//get reference connector
			ComponentOutputConnector refCon = getReferenceConnector();
			if( refCon != null )
				return refCon.isStreamPassThrough();
		}
		return _passThroughConnector != null;
	}
	/**
	 * getStreamPassThrough
	 * @return
	 */
	String getStreamPassThrough()
	{
		return _passThroughConnector;
	}
	/**
	 * setStreamPassThrough
	 * @param input
	 */
	public void setStreamPassThrough(String input)
	{
		// Acts only on a real change, so null to null or an equal name fires no events and creates
		// no definition.
		if((_passThroughConnector == null && input != null) 
				|| (_passThroughConnector != null && !_passThroughConnector.equals( input )))
		{
			// Captured before the field changes because getStreamDefinition follows the
			// pass-through input and would return the new definition afterwards.
			StreamDefinition oldSd = getStreamDefinition();
			_passThroughConnector = input;
	
			Component c = getOwnerComponent();
			// Clearing pass-through falls back to this connector's own definition, created on
			// first need, and an existing one is kept. The listener lets the owner component react
			// to later stream type changes.
			if( !isStreamPassThrough() && _streamDef == null )
			{
				_streamDef = new StreamDefinition( this,_bAllowAny );
				if( c != null )
					_streamDef.getStreamTypeProperty().addPropertyChangeListener( c.getStreamTypeListener() );
			}
	
			// Without an owner component nothing is notified, not even the connector's own
			// listeners.
			if( c != null )
			{
				c.fireStateChanged();
				c.fireStructureChanged();
				firePassThroughStreamChanged( this, oldSd, getStreamDefinition(), 1 );
			}
		}
	}
	/**
	 * Return <tt>true</tt> if stream definion is a reference stream definition, otherwise <tt>false</tt>
	 * is returned
	 * @return a boolean value.
	 */
	public boolean isReferenceStreamDef()
	{
		return _refConnector != null;
	}
	/**
	 * Return reference connector name.
	 * @return a String object.
	 */
	public String getReferenceConnectorName()
	{
		return _refConnector;
	}
	/**
	 * Set a reference connector name.
	 * @param name an String object.
	 */
	public void setReferenceConnectorName(String name)
	{
		_refConnector = name;
	}
	/**
	 * Return reference connector variables.
	 * @return a FieldDefinition object.
	 */
	public FieldDefinition getStreamVariables()
	{
		return _streamVariables;
	}
	/**
	 * Set reference connector variables.
	 * @param fd a FieldDefinition object.
	 */
	public void setStreamVariables(FieldDefinition fd)
	{
		_streamVariables = fd;
	}
	public void mergeStreamVariables(StreamVariables variables)
	{
		mergeStreamVariables( variables, null );
	}
	/**
	 * Walks upstream through reference and pass-through links, inserting each connector's
	 * variables at the position of preFD, or at 0 when there is no preFD. Variables already
	 * present are not inserted again. A connector without variables passes the previous preFD on,
	 * so the position stays anchored to the nearest downstream connector that has some.
	 */
	private void mergeStreamVariables(StreamVariables variables,FieldDefinition preFD)
	{
		//include after me
		if( _streamVariables != null )
		{
			int idx = variables.indexOfVariables( _streamVariables );
			if( idx == -1 )
			{
				//My self is not in variables
				idx = preFD == null ? 0 : variables.indexOfVariables( preFD );
				variables.insertVariables( _streamVariables, idx );
			}
		}
		//find me before
		preFD = _streamVariables != null ? _streamVariables : preFD;
		if( isReferenceStreamDef() )
		{
			//refer to the connector
			getReferenceConnector().mergeStreamVariables( variables, preFD );
		}
		else if( isStreamPassThrough() )
		{
			//Refer to private connectors which are connected from pass through connector
			ComponentInputConnector con = getPassThroughConnector();
			// Only the first link is followed, and an unlinked pass-through input ends the walk.
			if( con.getLinkCount() > 0 )
			{
				((ComponentOutputConnector)con.getLink( 0 ).getStartConnector()).mergeStreamVariables( variables, preFD );
			}
		}
	}
	/**
	 * Return <tt>ComponentOutputConnector</tt> object refered by this instance. The method return <tt>null</tt>
	 * if this instance doesn't have reference connector.<br>
	 * @return a ComponentOutputConnector object.
	 * @exception <tt>IllegalStateException</tt> may be thrown if the reference connector isn't a valid object.
	 */
	public ComponentOutputConnector getReferenceConnector()
	{
		if( _refConnector == null )
			return null;
		
		ConnectorSet cs = null;
		String name = null;
		// The name is either "set.connector" or a bare name. For example, "error.sub" means
		// connector "sub" in output set "error". A bare name is a set name, whose "default"
		// connector is used, when the owner set holds a single connector. Otherwise it is a
		// connector in the same set as this one.
		int idx = _refConnector.indexOf( '.' );
		if( idx == -1 )
		{
			//finder from all connector set for output component.
			if( getOwner().getConnectorCount() == 1 )
			{
				//target connector has just one out switch
				Component c = getOwnerComponent();
				if( c != null )
				{
					cs = c.getOutputConnectorSet( _refConnector );
					name = "default";
				}
			}
			else
			{
				//find connector in the same connector set as this output
				cs = getOwner();
				name = _refConnector;
			}
		}
		else
		{
			//parse connector set name and connector set.
			name = _refConnector.substring( idx+1 );
			Component c = getOwnerComponent();
			if( c != null )
				cs = c.getOutputConnectorSet( _refConnector.substring( 0, idx ) );
		}
		
		// Throws instead of returning null, so once _refConnector is set, callers get either a
		// connector or an exception.
		if( cs == null )
			throw new IllegalStateException();
		
		// Self-reference is rejected, since following it would recurse in isStreamPassThrough,
		// getStreamType and getStreamDefinition.
		ComponentOutputConnector ret = (ComponentOutputConnector)cs.getConnector( name );
		//check this and reference
		if( ret == null || ret == this )
			throw new IllegalStateException();
		return ret;
	}
	/**
	 * Implements ConnectorSetListener#notifyStateChange.
	 * This method updates reference connector name if reference connector exists.
	 */
	protected void notifyStateChange(ConnectorSet cs,String oldValue,String newValue)
	{
		// Keeps the reference name in step when an output set is renamed. For example, with
		// "error.sub" and error renamed to fault, the name becomes "fault.sub". A bare name is
		// updated only in the single-connector case, where it names a set.
		if( _refConnector == null )
			return;
		
		int idx = _refConnector.indexOf( '.' );
		if( idx == -1 )
		{
			if( getOwner().getConnectorCount() == 1 )
			{
				Component c = getOwnerComponent();
				if( c != null && _refConnector.equals( oldValue ) )
					_refConnector = newValue;
			}
				
		}
		else
		{
			String csName = _refConnector.substring( 0, idx );
			String conName = _refConnector.substring( idx+1 );
			if( csName.equals( oldValue ) )
				_refConnector = newValue + '.' + conName; 
		}
	}
	/**
	 * Return true is this connector is for loop process.<br>
	 * @return a boolean value.<br>
	 */
	public boolean isLoopProcess()
	{
		return _bLoop;
	}
	/**
	 * Set flag value for loop process.<br>
	 * @param loop a boolean value.
	 */
	public void setLoopProcess(boolean loop)
	{
		_bLoop = loop;
	}
	/**
	 * isAllowAny
	 * @return
	 */
	public boolean isAllowAny()
	{
		return _bAllowAny;
	}
	void setAllowAny(boolean allowAny)
	{
		_bAllowAny = allowAny;
	}
	/**
	 * Return connector which passed through stream input.
	 * This method returns null if stream is not pass through.<br>
	 * @return a ComponentInputConnector object.
	 */
	public ComponentInputConnector getPassThroughConnector()
	{
		if( _refConnector != null )
		{
			//get reference connector
			ComponentOutputConnector refCon = getReferenceConnector();
			if( refCon != null )
				return refCon.getPassThroughConnector();
		}
		//check a stream is passed through
		if( _passThroughConnector == null )
			return null;
		// An input name not found in the input set falls back to the default input connector.
		Component c = getOwnerComponent();
		ConnectorSet cs = c.getInputConnectorSet();
		Connector ret = cs.getConnector( _passThroughConnector );
		if( ret == null )
			ret = cs.getDefaultConnector();
		return (ComponentInputConnector)ret;
	}

	public boolean isInputConnector()
	{
		return false;
	}
	/**
	 * Can accepts a link between this output connector and <tt>con</tt>.
	 * @param con a Connector object.
	 * @return a boolean value. Always true.
	 */
	protected boolean doIsAccept(Connector con,boolean bCheckAcceptLinkCount)
	{
		// No restriction on the other end, and the link count flag is ignored.
		return true;
	}
	public ImageIcon getImageIcon()
	{
		return isDefaultConnector() ? IMAGE_OUTPUT : IMAGE_SUB;
	}
	/**
	 * Return stream type of this connector.
	 * This method uses when a component does not have output stream information at design time,
	 * for instant warnig or drop link to component design time.<br>
	 * It is because either of input strema or public stream is undefined.<br>
	 * return a StreamType.XXXType.
	 */
	public int getStreamType()
	{
		// A reference connector that resolves to pass-through is handled in this first branch,
		// because isStreamPassThrough follows the reference. When the input has no definition, an
		// unlinked input gives its accepted format and a linked one gives the type of the output
		// on its first link.
		if( isStreamPassThrough() )
		{
			ComponentInputConnector con = getPassThroughConnector();
			if( con.getStreamDefinition() != null )
			{
				int ret = con.getStreamDefinition().getStreamType();
				return ret;
			}
			else if( con.getLinkCount() == 0 )
				return con.getAcceptStreamFormat();
			else
				return ((ComponentOutputConnector)con.getLink( 0 ).getStartConnector()).getStreamType();
		}
		else if( isReferenceStreamDef() )
		{
			return getReferenceConnector().getStreamType();
		}
		else
		{
			// Relies on doSetup having created the definition for connectors that are neither
			// pass-through nor reference.
			return _streamDef.getStreamType();
		}
	}
	/**
	 * Return icon of stream format type.
	 * @return a ImageIcon object.
	 */
	public ImageIcon getFormatIcon()
	{
		int type = getStreamType();
		// A type of 0 means no stream type is set, so no icon is shown.
		if( type == 0 )
			return null;
		StreamMetaData meta = StreamMetaData.getInstance( type );
		return meta == null ? null : meta.getIcon();
	}
	/**
	 * Return stream definition. The definition is used only output connector in component meta data.
	 * <i>This method is internal use.</i>
	 * @return a StreamDefinition object.
	 */
	public StreamDefinition getDefinedStreamDefinition()
	{
		return _streamDef;
	}
	/**
	 * setDefinedStreamDefinition
	 * @param sd
	 */
	void setDefinedStreamDefinition(StreamDefinition sd)
	{
		_streamDef = sd;
	}
	/**
	 * isStreamDefined
	 * @return
	 */
	public boolean isStreamDefined()
	{
		// Only a connector with its own definition counts as defined.
		if( isStreamPassThrough() )
			return false;
		else if( isReferenceStreamDef() )
			return false;
		return true;
	}
	/**
	 * Return stream definition in component instance.
	 * @return StreamDefinition object.
	 */
	public StreamDefinition getStreamDefinition()
	{
		// Resolution order matches getStreamType, except that an unlinked input without its own
		// stream gives null here.
		if( isStreamPassThrough() )
		{
			ComponentInputConnector con = getPassThroughConnector();
			if( con.isDefineStream() ) 
				return con.getStreamDefinition();
			else if( con.getLinkCount() == 0 )
				return null;
			else
				return ((ComponentOutputConnector)con.getLink( 0 ).getStartConnector()).getStreamDefinition();
		}
		else if( isReferenceStreamDef() )
		{
			return getReferenceConnector().getStreamDefinition();
		}
		else
		{
			return _streamDef;
		}
	}

	void doSetup()
	{
		// A default definition is created only when no reference, pass-through or loaded
		// definition supplies the stream.
		if( _refConnector != null 
				|| _passThroughConnector != null 
				|| _streamDef != null )
		{
			/* 
			 * reference connector,stream pass through connector and user defined stream
			 * don't need any initializes.
			 */
		}
		else
		{
			_streamDef = new StreamDefinition( this, _bAllowAny );
		}
		//Check stream type property has changed to call component refresh
		if ( _streamDef != null )
		{
			Component c = getOwnerComponent();
			if( c != null )
				_streamDef.getStreamTypeProperty().addPropertyChangeListener( c.getStreamTypeListener() );
		}
	}
	/**
	 * Return display name. The naming rule is below.
	 * 	Component have 1 output state ; badge + name
	 * 	Component have more outuput than one ; badge + set name + name
	 */
	public String getDisplayName()
	{
		// An alias overrides the naming rule. For example, with several output sets, state "error"
		// and connector "sub" give "error(sub)".
		if( getAlias() != null )
			return getAlias();
		
		Component c = getOwnerComponent();
		ConnectorSet cs = getOwner();
		StringBuffer buf = new StringBuffer( 64 );
		
		if( c.getOutputConnectorSetCount() == 1 )
		{
			if( isDefaultConnector() )
				buf.append( "Output" );
			else
				buf.append( getName() );
		}
		else
		{
			if( cs.isDefaultState() )
				buf.append( "Output" );
			else
				buf.append( cs.getState() );
			if( !isDefaultConnector() )
				buf.append( '(' ).append( getName() ).append( ')' );
		}

		return buf.toString();
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( getName() ).append(": ");
		if( isStreamPassThrough() )
			buf.append("StreamPassThrough=").append(_passThroughConnector);
		else
			buf.append(StreamType.toString(getAcceptStreamFormat()));
		return buf.toString();
	}
	public Object clone()
	{
		// The definition is cloned against the clone so it belongs to the new connector. Variables
		// are copied because the inherited clone would otherwise share them.
		ComponentOutputConnector ret = (ComponentOutputConnector)super.clone();
		//StreamDefinition clone
		if( _streamDef != null )
			ret._streamDef = _streamDef.clone( ret );
		if( _streamVariables != null )
			ret._streamVariables = (FieldDefinition)_streamVariables.clone();
		return ret;
	}
	/**
	 * Adds listener to listener list. 
	 * @param l listener implements ComponentOutputConnectorListener interface.
	 * @see ComponentOutputConnectorListener
	 */
	public void addComponentOutputConnectorListener(ComponentOutputConnectorListener l)
	{
		// The list is created on first registration, so firing events with no listeners does
		// nothing.
		if( _listenerList == null )
			_listenerList = new EventListenerList();
		_listenerList.add( ComponentOutputConnectorListener.class, l );		
	}
	/**
	 * Removes listener from listener list. 
	 * @param l listener implements ComponentOutputConnectorListener interface.
	 * @see ComponentOutputConnectorListener
	 */
	public void removeComponentOutputConnectorListener(ComponentOutputConnectorListener l)
	{
		if( _listenerList != null )
			_listenerList.remove( ComponentOutputConnectorListener.class, l );		
	}
	/**
	 * firePassThroughStreamChanged
	 * @param eventSource
	 */
	void firePassThroughStreamChanged(ComponentOutputConnector eventSource,StreamDefinition oldSd,StreamDefinition newSd,int eventId)
	{
		// Notifies this connector's listeners, then continues downstream. Each output of a linked
		// component whose pass-through input is the linked input fires again, with the original
		// eventSource kept. The cast assumes that every linked end belongs to a Component.
		if( _listenerList != null )
		{
			ComponentOutputConnectorListener ls[] = _listenerList.getListeners( ComponentOutputConnectorListener.class );
			if( ls != null && ls.length > 0 )
			{
				ComponentOutputConnectorEvent e = new ComponentOutputConnectorEvent( this, eventSource, oldSd, newSd, eventId );
				for( int i = 0; i < ls.length; i++ )
					ls[i].passThroughStreamChanged( e );
			}
		}
		//Fire event for link connectors;
		for( int i = 0; i < getLinkCount(); i++ )
		{
			Connector icon = getLink( i ).getEndConnector();
			Component c = (Component)icon.getOwnerObject();
			for( int j = 0; j < c.getOutputConnectorSetCount(); j++ )
			{
				ConnectorSet cs = c.getOutputConnectorSet( j );
				Connector cons[] = cs.getConnectors();
				for( int k = 0; k < cons.length; k++ )
				{
					ComponentOutputConnector ocon = (ComponentOutputConnector)cons[k];
					if( ocon.getPassThroughConnector() == icon )
						ocon.firePassThroughStreamChanged( eventSource, oldSd, newSd, eventId );
				}
			}
		}
	}
}
