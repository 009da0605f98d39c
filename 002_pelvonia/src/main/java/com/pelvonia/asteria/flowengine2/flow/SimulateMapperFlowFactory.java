/*
 * Builds a small runnable flow around one mapper component so the mapper can be simulated on its
 * own. The main path is the request-based constructor followed by build(). build runs the mapper's
 * compiler pre-compile, then createFlow, then compile and post-compile, and finally copies the
 * collected mapper variables into the mapper. createFlow reads the request's input tree, or its
 * output tree as a fallback, to set flow, external and mapper variables. It then places stream
 * output components before the mapper and property holder components after it. Links share one
 * name counter, and compiler errors and warnings are gathered as strings through the ErrorHandler
 * callbacks.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.component.simulate.ComponentPropertyHolderComponent;
import com.pelvonia.asteria.flowlibrary2.component.simulate.StreamOutputComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.property.simulate.ComponentValueCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.simulate.ComponentValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SimulateMapperFlowFactory implements ErrorHandler {

	/**
	 * The mapper being simulated; build uses its compiler, and createFlow links every input-side
	 * component into it.
	 */
	private MapperComponent	component = null;
	private Project			project = null;
	private Flow			flow = null;
	private MappingRequest	request = null;
	private Element			mapperElement = null;
	/**
	 * Messages from onError and onWarning, kept in arrival order; the warning level is not stored.
	 */
	private List<String>	messages = new ArrayList<String>();
	/**
	 * Counter shared by connect and connectSub, so links are named Link1, Link2, … in creation
	 * order.
	 */
	private int				linkCounter = 1;    
	/**
	 * Variables of the real flow; a flow variable read from a sheet takes the type of the
	 * same-named variable here.
	 */
	private VariableList   _originalFlowVariables = null;

	/**
	 * Wires a fixed Start → mapper → End flow with no request or mapper element, renaming the
	 * mapper to a constant name and registering the flow with the project.
	 */
	public SimulateMapperFlowFactory( MapperComponent mc , Flow f , Project project )
	{
		this.component = mc;
		mc.setName("SimulateMapper");
		mc.setOwnerFlow(f);
		this.project = project;
		this.flow = f;
		StartComponent sc = new StartComponent();
		sc.setName("___Start1");
		sc.setOwnerFlow(f);
 
		EndComponent   end = new EndComponent();
		end.setName("___end1");
		end.setOwnerFlow(f);
		
		flow.addComponent(sc);
		flow.addComponent(mc);
		
		connect( sc , mc );
		
		flow.addComponent(end);
		connect( mc , end );
		
		// Marking the flow compiled makes getFlow return a clone instead of null.
		flow.setCompiled(true);
		project.addFlow(flow);
	}
	
	/**
	 * Sets up only the start component and the mapper, named from the element's "name" attribute.
	 * The End component and all links are added later by createFlow, which build calls.
	 */
	public SimulateMapperFlowFactory( MappingRequest request , MapperComponent mc , Flow f , Project project , Element el , VariableList originalFlowVariables )
	{
		this.component = mc;
		mc.setName(el.getAttribute("name"));
		mc.setOwnerFlow(f);
		this.project = project;
		this.flow = f;
		this.request = request;
		StartComponent sc = new StartComponent();
		sc.setName("___Start1");
		sc.setOwnerFlow(f);
		flow.addComponent(sc);
		flow.addComponent(mc);
		
		mapperElement = el;
		
		_originalFlowVariables = originalFlowVariables;
	}

	/**
	 * The cast assumes the mapper is also a Component, which is where its compiler comes from.
	 */
	public ComponentCompiler getComponentCompiler()
	{
		return ((Component) component).getCompiler();
	}
	
	/**
	 * The order matters: preCompile runs on the bare start and mapper, createFlow then adds the
	 * stream, holder and end components, and only then do compile and postCompile (with an empty
	 * map) run. Mapper variables are written last, after postCompile. Returns the compiler's error
	 * count; the messages themselves are read through getMessages.
	 */
	public int build() throws CompileException, StreamException, IOException
	{
		ComponentCompiler c = getComponentCompiler();
		c.setProject(project);
		c.setFlow(flow);
		c.setErrorHandler(this);
		c.preCompile( mapperElement );
		
		createFlow();
		
		c.compile( mapperElement );
		
		c.postCompile( Collections.emptyMap() );
		if( mapperVars != null && !mapperVars.isEmpty()  )
		{
			VariableList vl = component.getMapperVariables();
			Iterator<String> nms = mapperVars.keySet().iterator();
			while( nms.hasNext() )
			{
				String nm = nms.next();
				vl.putValue( nm , mapperVars.get(nm) );
			}
		}
		return c.getErrorCount();
	}
	
	/**
	 * Stays null until a variable child of type 103 is read; build skips the copy when it is null
	 * or empty.
	 */
	private Map<String, Value> mapperVars = null;
	public Flow createFlow() throws CompileException, StreamException, IOException
	{
		CellItem root = request.getInputCellItem();
		int len = root != null ? root.countChild() : 0;

		boolean useOutput = false;
		// Falls back to the output tree when the input tree is missing or has no children. If both
		// are missing or empty, it throws CompileException 1021 with the flow name. useOutput
		// records the fallback so the same tree is not scanned twice for variables.
		if( root == null || len == 0 )
		{
			root = request.getOutputCellItem();
			len = root != null ? root.countChild() : 0;
			if( root == null || len == 0 )
			{
				throw new CompileException(1021, flow.getName() );
			}
			useOutput = true;
		}

		VariableList flowVars = flow.getVariables();
		
		// Read mapper, external and flow variables from the input sheet;
		// a kind already read there is not read again from the output sheet.
		VariableStatus variableStatus = new VariableStatus();
		variableStatus = Variables( root , flowVars , variableStatus );
		
		/**
		 * if needVariableSetting is true then read the output sheet
		 * for the variable worksheets not found yet...
		 */
		if( !useOutput && variableStatus.needVariableSetting() )
		{
			CellItem rootOut = request.getOutputCellItem();
			int lenOut = rootOut != null ? rootOut.countChild() : 0; 
			if( rootOut != null && lenOut != 0 )
			{
				Variables( rootOut , flowVars , variableStatus );
			}
		}
        
        // Keyed by group name. The first group with a name creates its StreamOutputComponent, and
        // a later group with the same name reuses it as a sub connector.
        HashMap<String,StreamOutputComponent> componentMap = new HashMap<String,StreamOutputComponent>();
		
		StartComponent start = flow.getStartComponent();
		for(int i = 0 ;i < len ; i++)
		{
			CellItem cmp = root.getChild(i);
			// Only top-level children of type 1001 or 1003 produce components; the variable sheets
			// read above are skipped here.
			if( cmp.getType() == 1001 || cmp.getType() == 1003 )
			{
			    StreamOutputComponent soc = null;
			    int cmpCount = cmp.countChild();
			    
			    for( int j = 0 ; j < cmpCount ; j++ )
			    {
    			    CellItem   grp = cmp.getChild(j);
    		        
    			    String componentName = grp.getName();
    			    
    			    boolean subConnector = false;
                    
    			    soc = componentMap.get( componentName );
    	    		// A new component is linked Start → component → mapper, so each distinct group
    	    		// name adds two links.
    	    		if( soc == null )
    	    		{
    	    		    soc = new StreamOutputComponent();
        				soc.setName(componentName);
        				soc.setOwnerFlow(flow);
        				flow.addComponent( soc );
        				connect( start , soc );
        				connect( soc , component );
    	    			componentMap.put( componentName , soc );
    	    								
    	    			// With several top-level children, a type-1001 group gets an empty type-2
    	    			// stream. With exactly one, the group's own stream is built below instead.
    	    			// For example, len 2 gives an empty stream, while len 1 calls createStream
    	    			// on the group.
    	    			if( 1001 == grp.getType() && len != 1 )
    	    			{
    	    				StreamFactory sf = StreamFactory.getInstance( 2 );
    	    				StreamDataObject stream = sf.createEmptyStream();
    	    				ComponentExit exit = soc.getComponentExit( "default" );
    	    				soc.embedStream(stream);
    	    				exit.getDefaultConnector().setStream(stream);
    	    				exit.getDefaultConnector().setStreamFactory(sf);
    	    			}
    	    		}
    	    		else
    	    		{
    	    		    subConnector = true;
    	    		}
    	    		
    				if( 1001 == grp.getType() )
    				{
    					setComponentProperty( grp , soc );
    					
    					if( len == 1 )
    					{
    						StreamFactory sf = createStreamFactory( grp );
    	    				StreamDataObject stream = createStream( grp , sf );
    	    				ComponentExit exit = soc.getComponentExit( "default" );
    	    				soc.embedStream(stream);
    	    				exit.getDefaultConnector().setStream(stream);
    	    				exit.getDefaultConnector().setStreamFactory(sf);
    					}
    				}
    				else if( 1003 ==  grp.getType() )
    				{
    					StreamFactory sf = createStreamFactory( grp );
    					StreamDataObject stream = createStream( grp , sf );
    					ComponentExit exit = soc.getComponentExit( "default" );
    					// A repeated type-1003 name adds a named sub connector carrying its own
    					// stream, linked separately to the mapper. The first occurrence fills the
    					// default connector instead.
    					if( subConnector )
    					{
    					    String subConName = ((CellItem.StreamCellItem)grp).getConnectorName();
        					OutputConnector subcon = new OutputConnector( sf.getType() , true );
        					subcon.setStream( stream );
        					subcon.setStreamFactory( sf );
        					exit.addSub( subConName , subcon );
        					connectSub( subcon , component );
        					soc.putSubOutputStream( subConName ,  stream );
    					}
    					else
    					{
        					soc.embedStream(stream);
        					exit.getDefaultConnector().setStream(stream);
        					exit.getDefaultConnector().setStreamFactory(sf);
    					}
    					
    				}
			    }
			}
		}
		
		// If no stream component was linked from the start exit for the start state, Start is
		// linked straight to the mapper so the mapper still has an entry.
		if( start.getComponentExit( start.getState() ).getDefaultConnector().getLinkCount() == 0 )
		{
			connect( start , component );
		}
		
		EndComponent   end = new EndComponent();
		end.setName("___end1");
		end.setOwnerFlow(flow);
		flow.addComponent(end);
		
		// With no output-side holders, the mapper links directly to End. Otherwise each holder
		// sits between mapper and End. Holders are linked in HashMap iteration order, which sets
		// their link numbers.
		Map<String,ComponentPropertyHolderComponent> outputMap = createOutputSideComponent();
		if( outputMap.isEmpty() )
		{
			connect( component , end );
		}
		else
		{
			Iterator<ComponentPropertyHolderComponent> itr = outputMap.values().iterator();
			while(itr.hasNext())
			{
				ComponentPropertyHolderComponent c = itr.next();
				flow.addComponent( c );
				connect( component , c );
				connect( c , end );
			}
		}
		
		flow.setCompiled(true);
		project.addFlow(flow);
		
		return flow;
	}
	
	/**
	 * Tracks which of the three variable kinds have been read, so the output tree is scanned only
	 * for the kinds the input tree lacked.
	 */
	private class VariableStatus
	{
		boolean _readMapperVar = false;
		boolean _readExternalVar = false;
		boolean _readFlowVar = false;
		
		public VariableStatus()
		{}
		
		public void setMapperVariables()   { _readMapperVar = true; }
		public void setExternalVariables() { _readExternalVar = true; }
		public void setFlowVariables()     { _readFlowVar = true; }
		
		public boolean needMapperVariables()
		{
			return !_readMapperVar;
		}
		public boolean needExternalVariables()
		{
			return !_readExternalVar;
		}
		public boolean needFlowVariables()
		{
			return !_readFlowVar;
		}
		public boolean needVariableSetting()
		{
			return !_readMapperVar || !_readExternalVar || !_readFlowVar;
		}
	}
	
	/**
	 * Scans only the top-level children. For each kind, the first child of matching type is read
	 * and its flag set, so a later child of the same type is ignored. The same status object is
	 * returned, after being updated in place.
	 */
	private VariableStatus Variables( CellItem rootOut , VariableList flowVars , VariableStatus variableStatus ) throws CompileException , IOException
	{
		int lenOut = rootOut.countChild();
		
		for( int i = 0 ; i < lenOut ; i++ )
		{
			CellItem variable = rootOut.getChild(i);
			if( variableStatus.needMapperVariables() && variable.getType() == 103  )
			{
				// Created lazily and kept across both scans; a repeated name overwrites the
				// earlier value.
				if( mapperVars == null )
				{
					mapperVars = new HashMap<String,Value>();
				}
				for( int k = 0 ; k < variable.countChild() ; k++ )
				{
					CellItem mvar = variable.getChild(k);
					mapperVars.put( mvar.getName() , mvar.getValue() );
				}
				variableStatus.setMapperVariables();
			}
			else if( variableStatus.needExternalVariables()  && variable.getType() == 104  )
			{
				for( int k = 0 ; k < variable.countChild() ; k++ )
				{
					CellItem.ExvarItem exvar = (CellItem.ExvarItem)variable.getChild(k);
					// Each external-variable file is loaded and then instantiated per session for
					// the simulator. The session comes from the request's session id, or a new one
					// is created when none is found.
					ExternalVariables ex = FlowEngine.getExternalVariablesManager().getVariables( project.getOwner() , project.getOwner().getHomeDirectory() , exvar.getFilePath() );
					FlowSession session = null;
					session = (FlowSession)FlowEngine.getSessionManager().getSession( request.getSessionId() );
					if( session == null )
					{
					    session = (FlowSession)FlowEngine.getSessionManager().createSession();
					}
					ExternalVariables clonedEx = ex.newInstanceForMapperSimulator( session );
					
					// The session-bound copy is registered both in the project under its file path
					// and on the flow.
					project.addExternalVariables( exvar.getFilePath() , clonedEx );
					
					flow.addExternalVariables( clonedEx );
					if( exvar.countChild() > 0 )
					{
						int itemCount = exvar.countChild();
						for( int e = 0 ; e < itemCount ; e++ )
						{
							CellItem item = exvar.getChild(e);
							String name = item.getName();
							// Only the part after the first '/' is looked up; for example
							// "grp/count" becomes "count". Names with no matching variable or
							// value are skipped without error.
							int idx = name.indexOf('/');
							if( idx != -1 ) name = name.substring(idx + 1);
							
							Mapable mapable = clonedEx._getVariablesByName(name);
							if( mapable != null )
							{
								Value v = mapable.getValue(name);
								if( v != null )
								{
									v.setValue( item.getValue() );
								}
							}
						}
					}
				}
				variableStatus.setExternalVariables();
			}
			else if( variableStatus.needFlowVariables() && variable.getType() == 4  )
			{
				for( int k = 0 ; k < variable.countChild() ; k++ )
				{
					CellItem fvar      = variable.getChild(k);

					String   fvarName  = fvar.getName();
					Value    fvarValue = fvar.getValue();
					Value    v = null;
					
					// When the original flow has a variable of this name, a new Value of the
					// original type is filled from the sheet value so the type is kept. Otherwise
					// the sheet's Value is stored as is.
					if( _originalFlowVariables != null )
					{
						Value originalValue = _originalFlowVariables.getValue( fvarName );
						if( originalValue != null )
						{
							v = new Value( originalValue.getType() );
							v.setValue( fvarValue );
						}
					}
					
					if( v != null )
					{
						flowVars.putValue( fvarName , v );
					}
					else
					{
						flowVars.putValue( fvarName , fvarValue );
					}
				}
				variableStatus.setFlowVariables();
			}
		}
		return variableStatus;
	}
	
	/**
	 * Walks the whole group subtree depth-first. Type 1010 becomes a single-value property and
	 * 1002 a category property. The recursion goes into every child whatever its type, so nested
	 * items are registered too.
	 */
	private void setComponentProperty( CellItem grp , StreamOutputComponent soc )
	{
		int propCount = grp.countChild();
		for( int p = 0 ; p < propCount ; p++ )
		{
			CellItem  child = grp.getChild(p);
			if( child.getType() == 1010 )
			{
				registerComponentProperties( soc , child );
			}
			else if( child.getType() == 1002 )
			{
				registerCategoryProperty( soc , child );
			}
			setComponentProperty( child , soc );
		}
		
	}
	
	/**
	 * Builds holders from the output tree's type-1001 children. Direct 1010 and 1002 items attach
	 * to a holder named after the group. Nested 1001 items get a holder named after themselves,
	 * filled recursively. Holders are only collected here; createFlow adds them to the flow.
	 */
	protected Map<String,ComponentPropertyHolderComponent> createOutputSideComponent()
	{
		Map<String,ComponentPropertyHolderComponent> outputMap = new HashMap<String,ComponentPropertyHolderComponent>();
		
		CellItem outputItemRoot = request.getOutputCellItem();
		
		if( outputItemRoot == null )
		{
			return outputMap;
		}
		
		int len = outputItemRoot.countChild();
		for( int i = 0 ; i < len ; i++ )
		{
			CellItem itm = outputItemRoot.getChild(i);
			
			if( itm.getType() == 1001 )
			{
				int max = itm.countChild();
				
				for( int ii = 0 ; ii < max ; ii++ )
				{
					CellItem child = itm.getChild(ii);
					if( child.getType() == 1010 )
					{
						registerComponentProperties( createComponentPropertyHolderComponent( itm.getName() , outputMap ) , child );
					}
					else if( child.getType() == 1002 )
					{
						ComponentPropertyHolderComponent cphc = createComponentPropertyHolderComponent( itm.getName() , outputMap );
						registerCategoryProperty( cphc , child );
					}
					else if( child.getType() == 1001 )
					{
						buildOutputComponentProperty( child , createComponentPropertyHolderComponent( child.getName() , outputMap ) );
					}	
				}
			}
		}
		
		return outputMap;
	}
	
	/**
	 * Get-or-create by name, so items that name the same holder accumulate their properties on one
	 * component.
	 */
	protected ComponentPropertyHolderComponent createComponentPropertyHolderComponent( String name , Map<String,ComponentPropertyHolderComponent> outputMap )
	{
		ComponentPropertyHolderComponent out = outputMap.get( name );
		if( out == null )
		{
			out = new ComponentPropertyHolderComponent();
			out.setName( name );
			out.setOwnerFlow( flow );
			outputMap.put( name , out );
		}
		return out;
	}

	/**
	 * Unlike setComponentProperty, recursion happens only when a child has children of its own.
	 */
	protected void buildOutputComponentProperty( CellItem propItems , ComponentPropertyHolderComponent out )
	{
		int max = propItems.countChild();
		for( int ii = 0 ; ii < max ; ii++ )
		{
			CellItem child = propItems.getChild(ii);
			if( child.getType() == 1010 )
			{
				registerComponentProperties( out , child );
			}
			else if( child.getType() == 1002 )
			{
				registerCategoryProperty( out , child );
			}
			if( child.countChild() > 0 )
			{
				buildOutputComponentProperty( child , out );
			}
		}
	}
	
	/**
	 * Missing item values are replaced by a Value holding a null string, so every registered entry
	 * has a Value object.
	 */
	protected void registerCategoryProperty( Component target , CellItem child )
	{
		ComponentValueCategoryProperty prop = new ComponentValueCategoryProperty( child.getName() );
		int len = child.countChild();
		for( int i = 0 ; i < len ; i++ )
		{
			CellItem itm = child.getChild(i);
			Value value = itm.getValue();
			if( value == null )
			{
				value = new Value( (String)null );
			}
			prop.registerValue( itm.getName() , value );
		}
		target.registerProperty( prop );
	}
	
	/**
	 * Same null handling as registerCategoryProperty, for a single named value.
	 */
	protected void registerComponentProperties( Component target , CellItem itm )
	{
		Value value = itm.getValue();
		if( value == null )
		{
			value = new Value( (String)null );
		}
		target.registerProperty( new ComponentValueProperty( itm.getName() , value ) );
	}
	public Flow getFlow()
	{
		// Returns null until the flow has been marked compiled.
		return flow.isCompiled() ? flow.cloneFlow() : null;
	}

	/**
	 * Non-stream cells keep stream type 0. Types 8, 16, 32, 64, 256 and 512 map to factory 16, and
	 * every other type maps to factory 2.
	 */
	protected StreamFactory createStreamFactory( CellItem stream )
	{
		StreamFactory sf = null;
		int streamType = 0;
		
		if( stream instanceof CellItem.StreamCellItem )
		{
			streamType = ((CellItem.StreamCellItem)stream).getStreamType();
		}
		switch( streamType )
		{
    	    case 8   :
    	    case 16  :
    	    case 32  :
    	    case 64  :
    	    case 256 :
    	    case 512 :
    	    	sf = StreamFactory.getInstance( 16 );
				break;
    	    default:
    	    	sf = StreamFactory.getInstance( 2 );
    	    	break;
		}
		return sf;
	}
	/**
	 * Takes the last type-1003 child as the field list and the last type-1011 child as the stream
	 * variables, since later matches overwrite earlier ones.
	 */
	protected  StreamDataObject createStream( CellItem stream  , StreamFactory factory ) throws StreamException
	{
		CellItem fields = null;
		CellItem vars   = null;
		int sLen = stream.countChild();
		if( sLen > 0 )
		{
			for( int s = 0 ; s < sLen ; s++ )
			{
				CellItem child = stream.getChild(s);
				if( child.getType() == 1003 )
				{
					fields = child;
				}
				else if( child.getType() == 1011 )
				{
					vars = child;
				}
			}
		}
		StreamDataObject ret = null;
		
		switch( factory.getType() )
		{
		    // Byte and text factories use only the first type-1012 field's value to create the
		    // stream.
		    case 1   :
		    case 128 :
		    	if( fields != null )
				{
					sLen = fields.countChild();
					for( int s = 0 ; s < sLen ; s++ )
					{
						CellItem val = fields.getChild(s);
						if( val.getType() == 1012 )
						{
							ret = factory.create( val.getValue().byteValue() );
							break;
						}
					}
				}
		    	break;
		    case 2 :
		    case 4 :
		    	if( fields != null )
				{
					sLen = fields.countChild();
					for( int s = 0 ; s < sLen ; s++ )
					{
						CellItem val = fields.getChild(s);
						if( val.getType() == 1012 )
						{
							ret = ((StreamFactoryText)factory).create( val.getValue().strValue() );
							break;
						}
					}
				}
		    	break;
		    case 8   :
		    case 16  :
		    case 32  :
		    case 64  :
		    case 256 :
		    case 512 :
				// Record factories build a field definition and exactly one record, with values in
				// the same order as the fields.
				if( fields != null )
				{
					sLen = fields.countChild();
					FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
					List<Value> record = new ArrayList<Value>( sLen );
					for( int s = 0 ; s < sLen ; s++ )
					{
						CellItem  val = fields.getChild(s);
						if( val.getType() == 1012 )
						{
							Value value = val.getValue();
							builder.addField( val.getName() , FieldType.strToType( value.getType().toString() ) );
							record.add( value );
							// Nested children become path-named fields right after their parent.
							// For example, field "a" with children "b" and "c" yields fields a,
							// a/b, a/c.
							if( val.countChild() > 0 )
							{
								addFieldRecursively( builder , val.getName() , val , record );
							}
						}
					}
					factory.setFieldDefinition( builder.getDefinition() );
					List<Value[]> list = new ArrayList<Value[]>();
					list.add( record.toArray(new Value[record.size()]) );
					ret = new StreamDataRecordByList( list , factory.getFieldDefinition() );
				}
		    	break;
		    default:
		    	break;
		}
		
		// Falls back to an empty stream when no fields were found or no type-1012 field matched.
		if( ret == null )
		{
			ret = factory.createEmptyStream();
		}
		if( vars != null )
		{
			sLen = vars.countChild(); 
			for( int s = 0 ; s < sLen ; s++ )
			{
				CellItem val = vars.getChild(s);
				// Only children of type 1011 become stream variables.
				if( val.getType() == 1011 )
				{
					ret.putStreamVariable( val.getName() , val.getValue() );
				}
			}

		}
	
		return ret;
	}
	
	/**
	 * Depth-first walk that keeps the definition and the record aligned: each child adds one field
	 * and one value. Paths grow by '/', for example "a/b/c". Every child must have a Value,
	 * because its type is read without a null check.
	 */
	protected void addFieldRecursively( FieldDefinitionBuilder builder , String pathString , CellItem parent , List<Value> record  )
	{
		int len = parent.countChild();
		for( int i = 0 ; i < len ; i++ )
		{
			CellItem child = parent.getChild(i);
			Value    v = child.getValue();
			String path = pathString + '/' + child.getName();
			builder.addField( path , FieldType.strToType( v.getType().toString() ) );
			record.add( v );
			if( child.countChild() > 0 )
			{
				addFieldRecursively( builder , path , child , record );
			}
		}
	}
	
	/**
	 * Always links from's "default" exit through its default connector to to's default entrance.
	 * The third link made by this factory is named "Link3". A CompileException from the entrance
	 * becomes IllegalStateException, and the link joins the flow only after both ends are set.
	 */
	protected void connect( Component from , Component to )
	{
		ComponentLink     link = new ComponentLink( "Link" + linkCounter++  );
		ComponentExit     exit = from.getComponentExit( "default" );
		OutputConnector out = exit.getDefaultConnector();
		out.addLink(link);
		link.setEntryConnector( out );
		ComponentEntrance ent = to.getComponentEntrance();
		InputConnector    in  = ent.getDefaultConnector();
		try {
			in.addLink(link);
			link.setExitConnector(in);
		} catch (CompileException e) {
			throw new IllegalStateException();
		}
		flow.addLink(link);
	}
	
	/**
	 * Like connect, but starts from the given sub connector and adds the link to the flow inside
	 * the try block; it shares the same link counter.
	 */
	protected void connectSub( OutputConnector sub , Component to )
	{
		ComponentEntrance ent = to.getComponentEntrance();
		InputConnector    in  = ent.getDefaultConnector();
		ComponentLink  link = new ComponentLink( "Link" + linkCounter++  );
		sub.addLink(link);
		link.setEntryConnector( sub );
		try {
			in.addLink(link);
			link.setExitConnector(in);
			flow.addLink(link);
		} catch (CompileException e) {
			throw new IllegalStateException();
		}
	}
	
	
	
	@Override
	public void completeCompile(String owner, String holder, boolean bOK)
			{}

	@Override
	public void onError(ErrorInfo info) {
		messages.add( info.getMessage() );
	}

	@Override
	public void onWarning(ErrorInfo info, int level) {
		messages.add( info.getMessage() );

	}

	public int getMessageCount()
	{
		return messages.size();
	}
	
	/**
	 * Returns the live list, so later compiler callbacks show up in it.
	 */
	public List<String>getMessages()
	{
		return messages;
	}
}
