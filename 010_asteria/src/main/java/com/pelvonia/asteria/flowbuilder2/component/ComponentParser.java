package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectParser;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowParser;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ComponentParser class parses component subtree in a flow XML.<br>
 */
public class ComponentParser extends BaseObjectParser implements FlowConstants
{
	private FlowParser _flowParser;

	/**
	 * Constructs a ComponentParser.
	 */
	public ComponentParser()
	{
		this(null,null);
	}
	/**
	 * Constructs a ComponentParser.
	 * @param parser a FlowParser object.
	 * @param flow a Flow object.
	 */
	public ComponentParser(FlowParser parser,Flow flow)
	{
		// The flow engine namespace that component elements are matched against.
		super( "http://www.pelvonia.com/asteria/flowengine", flow );
		_flowParser = parser;
	}
	/**
	 * Returns parsing target Flow object.
	 * @return target Flow object.
	 */
	public Flow getFlow()
	{
		return (Flow)getBaseHolder();
	}
	/**
	 * Sets parsing target Flow object.
	 * @param flow target Flow object.
	 */
	public void setFlow(Flow flow)
	{
		setBaseHolder( flow );
	}
	/**
	 * createBaseObject
	 * @param type component type
	 * @param name component name
	 * @return
	 */
	protected BaseObject createBaseObject(String type,String name)
	{
		ComponentManager cm = ComponentManager.getInstance();
		Component c = cm == null ? null : cm.newInstance( type );
		// An unknown type is reported and replaced by a placeholder built from fresh metadata, so
		// the rest of the flow still loads. The placeholder is read-only so it is not written
		// back.
		if( c == null )
		{
			processError( 2011, type );
			//Create fake component
			ComponentMetaData meta = new ComponentMetaData();
			
			ComponentInputConnector icon =  new ComponentInputConnector();
			icon.setAcceptStreamFormat( 511 );
			icon.setAcceptLinkCount( -1 );
			meta.setInputConnectorSet( new ConnectorSet( icon, 1 ) );
			ComponentOutputConnector ocon = new ComponentOutputConnector();
			ocon.setAcceptStreamFormat( 511 );
			meta.addOutputConnectorSet( new ConnectorSet( ocon, 3 ) );
			
			meta.setName( type );
			c = (Component)meta.newInstance();
			c.init();
			//Should not serialize. it only have meta data.
			c.setReadOnly( true );
		}
		return c;
	}
	/**
	 * processOtherElement
	 * Component has no element other than Input,Ouput and Log.
	 */
	protected void processOtherElement(Element el,BaseObject obj)
	{
		if( isTarget( el, "Output" ) )
			processOutput( el, obj );
		else if( isTarget( el, "Input" ) )
			processInput( el, obj );
		else if( isTarget( el, "Log" ) )
			processLog( el, obj );
	}
	/**
	 * processInput
	 * @param el element connector
	 */
	private void processInput(Element el,BaseObject obj)
	{
		Component c = (Component)obj;
		ConnectorSet cs = c.getInputConnectorSet();
		if( cs == null )
		{
			processError( 2006, obj.getName() );
			return;
		}
		
		String name = el.getAttribute( "name" );
		// DOM returns "" for a missing attribute, so both absent and empty mean the default
		// connector.
		if( name.length() == 0 )
			name = cs.getDefaultConnector().getName();
		
		ComponentInputConnector con = (ComponentInputConnector)cs.getConnector( name );
		if( con == null )
		{
			processError( 2006, obj.getName() );
			return;
		}
		// Checked by node so that an explicitly empty alias is still applied.
		if (el.getAttributeNode( "alias" ) != null)
         	con.setAlias( el.getAttribute( "alias" ) );
		
		//load links
		InputConnectorHelper helper = con.getHelper();
		if( helper == null )
		{
			helper = new InputConnectorHelper( con, con.getAcceptLinkCount() );
			con.setHelper( helper );
		}
		// idx counts only Item elements, so link positions are 0-based among Items.
		helper.beginParsing();
		Node node = el.getFirstChild();
		for( int idx = 0; node != null; node = node.getNextSibling() )
		{
			if( isTarget( node, "Item" ) )
			{
				String value = DOMUtil.getChildText( (Element)node );
				helper.addLinkName( value, idx++ );
			}
			else if( isTarget( node, "Stream" ) )
			{
				// A Stream under Input is loaded only for an input that defines its own stream,
				// and SyncDef is the reverse: it is an error on such an input.
				if( !con.isDefineStream() )
				{
					processWarning( 2012, c.getName(),getBaseHolder().getName() );
				}
				else
				{
					processStream( (Element)node, con.getStreamDefinition(), c );
				}
			}
			else if( isTarget( node, "SyncDef" ) )
			{
				if( con.isDefineStream() )
					processError( 2019,c.getName() );
				else if( _flowParser != null )
					_flowParser.addSyncConnector(con, (Element)node );
			}
		}
	}
	
	/**
	 * processOutput
	 * @param el output element
	 */
	private void processOutput(Element el,BaseObject obj)
	{
		Component c = (Component)obj;
		//look object
		String state = el.getAttribute( "state" );
		if( state.length() == 0 )
			state = ConnectorSet.STATE_DEFAULT;
		String name = el.getAttribute( "name" );
		if( name.length() == 0 )
			name = "default";
		
		ConnectorSet cs = c.getOutputConnectorSet( state );
		if( cs == null )
		{
			processError( 2006, obj.getName() );
			return;
		}
		
		ComponentOutputConnector con = (ComponentOutputConnector)cs.getConnector( name );
		if( con == null )
		{
			processError( 2006, obj.getName() );
			return;
		}
		if (el.getAttributeNode( "alias" ) != null)
         con.setAlias( el.getAttribute( "alias" ) );

		// Loads into whatever definition the connector resolves to, which for pass-through or
		// reference connectors is not its own.
		StreamDefinition sd = con.getStreamDefinition();
		
		if( sd == null )
		{
			//no stream definition to load into, e.g. a pass through connector
			processWarning( 2012, obj.getName(),getBaseHolder().getName() );
			return;
		}
		//stream definition written directly on the Output element
		if( el.getAttributeNode("format")!=null )
			processStream( el, sd, c );
		else
		{
			Node node = el.getFirstChild();
			for( ; node != null; node = node.getNextSibling() )
			{
				if( isTarget( node, "Stream" ) )
					processStream( (Element)node, sd, c );
				else if( isTarget( node, "SyncDef" ) )
				{
					if( _flowParser != null )
						_flowParser.addSyncConnector(con, (Element)node );
				}
			}
		}
	}
	/**
	 * processStream
	 * @param el element contains stream
	 * @param sd Stream Definition
	 * @param c component. this is used for re-create StreamTypeProperty.this component do not create
	 * until parse of topology ends.
	 */
	private void processStream(Element el,StreamDefinition sd,Component c)
	{
		String strType = el.getAttribute( "format" );				
        if(el.hasAttribute("definitionid")){
        	// The reference id is the definition name and the definition id joined by a tab.
        	sd.setReferenceId(el.getAttribute("definitionname") + "\t" +	el.getAttribute("definitionid"));
        }
		int type = StreamType.strToType( strType );
		// An unknown format string gives -1. It is accepted and stored as the type only when the
		// definition allows any type.
		if( type == -1 ) 
		{
			if( !sd.getStreamTypeProperty().isAllowAny() )
			{
				processError( 2013, c.getName(), strType );
				return;
			}
		}
		//check stream type including output connector
		else if( !sd.isAcceptType( type ) )
		{
			processError( 2013, c.getName(), strType );
			return;
		}
		sd.setStreamType( type );
		// Defaults are applied before the Property children so that loaded values override them.
		sd.applyLoadingDefault();
		
		Node node = el.getFirstChild();
		for( ; node != null; node = node.getNextSibling() )
		{
			if( isTarget( node, "Property" ) )
			{
				processStreamProperty( (Element)node, sd );
			}
			else if( isTarget( node, "FieldDef" ) )
			{
				FieldDefinition fd = sd.getFieldDefinition();
				fd.assign( (Element)node );
				try
				{
					// FieldCount is kept in step with the loaded fields. A rejected value is
					// ignored and leaves the old count.
					Property p = sd.getProperty( "FieldCount" );
					if( p != null )
						p.setValue( Integer.valueOf( fd.size() ), false );
		        }
		        catch (PropertyException e)
		        {
		        }
			}
		}
	}
	/**
	 * processStreamProperty
	 * @param el element included stream property.
	 * @param sd target stream definition
	 */
	private void processStreamProperty(Element el,StreamDefinition sd)
	{
		String name = el.getAttribute( "name" );
		if( name.length() == 0 )
			return;
		super.processProperty( el, sd );
		//this properties should not call by any event listener.
		//because event actions are set when properties are completely loaded.
		if( sd.getStreamType() == 32
				&& name.equals( "Separator" )
				&& "<none>".equals(sd.getProperty( name ).getValueAsString()) )
		{
			try
			{
				sd.getProperty( "ReadTrim" ).setValue( Boolean.FALSE, false );
			}
			catch( PropertyException ex )
			{
				
			}
		}
	}
	/**
	 * processProperty
	 * @param el
	 * @param holder
	 */
	protected void processProperty(Element el, PropertyHolder holder)
	{
		String name = el.getAttribute( "name" );
		if( name.length() == 0 )
			return;
		
		Property prop = holder.getProperty( name );
		// Mapping properties are handed to the flow parser for later processing, and are dropped
		// when there is no flow parser or no non-empty Mappings element.
		if( prop != null && prop.getType().equals( "mapping" ) )
		{
			//Mapping property should not parse unless mapping elements exist.
			Element elMap = DOMUtil.getChildNS( el, "http://www.pelvonia.com/asteria/mapper", "Mappings" );
			if( elMap == null || !elMap.hasChildNodes() )
				return;
			
			// Decorators are unwrapped so the cast reaches the underlying MappingProperty.
			while( prop instanceof PropertyDecorator )
				prop = ((PropertyDecorator)prop).getWrappedProperty();
			
			if( _flowParser!= null )
				_flowParser.addMappingProperty( (Component)holder,(MappingProperty)prop, elMap );
			return;
		}
		
		super.processProperty( el, holder );
	}
	/**
	 * processLog
	 * @param el
	 * @param obj
	 */
	private void processLog(Element el,BaseObject obj)
	{
		Component c = (Component)obj;
		LogItem item = new LogItem();
		if( el.getAttributeNode( "name" ) != null )
			item.setName( el.getAttribute( "name" ) );
		if( el.getAttributeNode( "category" ) != null )
			item.setCategory( el.getAttribute( "category" ) );
		if( el.getAttributeNode( "priority" ) != null )
			item.setLogLevel( LogItem.strToLogLevel( el.getAttribute( "priority" ) ) );
		if( el.getAttributeNode( "enabled" ) != null )
			item.setEnabled( Boolean.valueOf( el.getAttribute( "enabled" ) ) );
		
		item.setMessage( DOMUtil.getChildText( el ));
		c.setLogItem( item );
	}
	protected FlowProperty createUnknownPropertyWrapper(Property prop)
	{
		return new ComponentProperty( prop );
	}
	protected void validateObject(Element el,BaseObject obj)
	{
		Component c = (Component)obj;
		ComponentManager cm = ComponentManager.getInstance();
		// For a placeholder component whose default output has type 0, the output passes the
		// default input through. Nothing is checked when there is no ComponentManager.
		if( cm != null && !cm.exists( c.getMetaData().getName() ) )
		{
			//unknown component: make the output pass through when no stream type is set
			ComponentOutputConnector ocon = (ComponentOutputConnector)c.getDefaultOutputConnector();
			StreamDefinition sd = ocon.getStreamDefinition();
			if( sd != null && sd.getStreamType() == 0 )
			{
				ocon.setStreamPassThrough( "default" );
			}
		}
	}
}
