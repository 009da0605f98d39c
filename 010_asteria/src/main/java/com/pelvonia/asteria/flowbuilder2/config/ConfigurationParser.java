/*
 * Loads a FlowBuilder configuration XML file into tables the rest of the builder reads back
 * through the getters: choice items, stream formats, named property lists, system variables,
 * macros, a tree model and a user profile. parse builds a DOM and hands the root to processRoot,
 * where an anonymous UserProfileParser walks the document and routes each recognized child element
 * to one private handler. The stream-format parser and property factory are created on first use
 * and given _choiceItemMap itself, the same map that ChoiceItem elements keep filling. Calling
 * parse again adds to the same tables and merges into the same profile.
 */
package com.pelvonia.asteria.flowbuilder2.config;

import com.pelvonia.asteria.filechooser.AFileView;
import com.pelvonia.asteria.filechooser.IconMapParser;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItem;
import com.pelvonia.asteria.flowbuilder2.macro.MacroItemParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceItemInfo;
import com.pelvonia.asteria.flowbuilder2.property.DefaultPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.stream.StreamFormatParser;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.TreeParser;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.namedef.NameDefList;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationParser extends ParserBase implements DefinitionConstants {

  // Members
  private File _confDir;

  /**
   * Keyed by the ChoiceItem name attribute; a later item with the same name replaces the earlier
   * one.
   */
  private Map  _choiceItemMap    = new HashMap();
  private Map  _streamMap        = new HashMap();
  /**
   * Keyed by the Properties name attribute; each value is a list mixing Property objects and
   * Pair(target, listener) entries in document order.
   */
  private Map  _propertiesMap    = new HashMap();
  private FlowTreeModel _treeModel     = null;
  private UserProfile   _profile       = new UserProfile();
  private DefaultPropertyFactory _propFactory   = null;
  private NameDefList    _sysVarDef    = new NameDefList();
  private StreamFormatParser _streamFormatParser = null;
  private MacroItemParser   _macroParser        = null;
  private List              _macroList          = null;

  /**
   * The superclass is given the definition namespace, which getTargetNamespace later hands to the
   * nested parsers.
   */
  public ConfigurationParser( File confDir ) {
    super( "http://www.pelvonia.com/asteria/flowengine/definition" );

    _confDir = confDir;
  }

  public Map getChoiceItemMap() {
    return _choiceItemMap;
  }

  public Map getStreamMap() {
    return _streamMap;
  }

  public FlowTreeModel getTreeModel() {
    return _treeModel;
  }

  public NameDefList getSystemVarDef() {
    return _sysVarDef;
  }

  public UserProfile getUserProfile() {
    return _profile;
  }

  /**
   * Returns null rather than an empty array when no macros were read; otherwise the macros in the
   * order they appeared.
   */
  public MacroItem[] getMacroItems() {
    if ( _macroList == null || _macroList.size() == 0 )
      return null;

    MacroItem[] ret = new MacroItem[ _macroList.size() ];
    return (MacroItem[])_macroList.toArray( ret );
  }

  /**
   * Either list may be null when the configuration had no non-empty Properties section of that
   * name.
   */
  public BinderMetaData getProjectMetaData() {
    List projectProps = (List)_propertiesMap.get( "Project" );
    List flowProps = (List)_propertiesMap.get( "Flow" );
    return new BinderMetaData( projectProps, flowProps );
  }

  public BinderMetaData getFunctionLibMetaData() {
    List functionLibProps = (List)_propertiesMap.get( "FunctionLib" );
    List functionProps = (List)_propertiesMap.get( "Function" );
    return new BinderMetaData( functionLibProps, functionProps );
  }

  public void parse( File f )
    throws IOException, ParseException {
    // DOM failures arrive as ProcessorException and are rewrapped, so callers only deal with
    // IOException and ParseException.
    try {
      Document doc = DOMUtil.newInstance().parse( f );
      processRoot( doc.getDocumentElement() );
    }
    catch ( ProcessorException e ) {
      throw new ParseException( e );
    }
  }

  protected void processRoot( Element el )
    throws ParseException {
    // The root has to be a FlowBuilder element; otherwise the ParseException carries the actual
    // node name.
    if ( !isTarget( el, "FlowBuilder" ) ) {
      throw new ParseException( el.getNodeName() );
    }

    UserProfileParser parser = new UserProfileParser( getTargetNamespace() ) {
      // Dispatches by element name to this object's handlers; a name matching none of these seven
      // is ignored.
      protected void processOtherElement( Element el ) {
        if ( isTarget( el, "ChoiceItem" ) ) {
          ConfigurationParser.this.processChoiceItem( el );
        }
        else if ( isTarget( el, "StreamFormat" ) ) {
          ConfigurationParser.this.processStreamFormat( el );
        }
        else if ( isTarget( el, "Properties" ) ) {
          ConfigurationParser.this.processProperties( el );
        }
        else if ( isTarget( el, "SystemVariables" ) ) {
          ConfigurationParser.this.processSystemVariables( el );
        }
        else if ( isTarget( el, "FileIcon" ) ) {
          ConfigurationParser.this.processFileIcon( el );
        }
        else if ( isTarget( el, "Macro" ) ) {
          ConfigurationParser.this.processMacro( el );
        }
        else if ( isTarget( el, "Setting" ) ) {
          ConfigurationParser.this.processSetting( el );
        }
      }

      // The profile argument is unused; the tree goes to this parser's _treeModel, so the last
      // Tree element handled wins.
      protected void processTree( UserProfile profile, Element el ) {
        ConfigurationParser.this.processTree( el );
      }
    };// ~UserProfileParser

    UserProfile profile = parser.parse( el );
    // Merged rather than assigned, so settings from several parse calls accumulate in one profile.
    _profile.merge( profile );
  }

  private void processChoiceItem( Element el ) {
    String name = el.getAttribute( "name" );
    ChoiceItemInfo cii = new ChoiceItemInfo( el );
    
    // Choice items with no entries are dropped, so a lookup by that name finds nothing.
    if ( cii.size() > 0 ) {
      _choiceItemMap.put( name, cii );
    }
  }

  private void processStreamFormat( Element el ) {
    if ( _streamFormatParser == null ) {
      _streamFormatParser = new StreamFormatParser( _choiceItemMap );
    }

    try {
      StreamMetaData metadata = _streamFormatParser.parse( el );
      // Keyed by type, so a second format with the same type replaces the first; a failing one is
      // reported through processError and gets no entry.
      _streamMap.put( new Integer( metadata.getType() ), metadata );
    }
    catch ( ParseException e ) {
      processError( e );
    }
  }

  private void processMacro( Element el ) {
    if ( _macroParser == null ) {
      _macroParser = new MacroItemParser( getTargetNamespace() );
    }

    MacroItem macro = _macroParser.parse( el );
    
    if ( macro != null ) {
      if ( _macroList == null ) {
        _macroList = new ArrayList();
      }
      _macroList.add( macro );
    }
  }

  // Root Element ( FlowBuilder ) <- Tree ( Flow )
  private void processTree( Element el ) {
    TreeParser parser = new TreeParser( getTargetNamespace() );
    _treeModel = parser.parse( el );
  }

  private void processProperties( Element el ) {
    if ( _propFactory == null ) {
      _propFactory = new DefaultPropertyFactory( _choiceItemMap );
    }

    String name = el.getAttribute( "name" );
    List list = new ArrayList();

    // Children are handled in document order, so each listener Pair lands in the list after the
    // properties written before it.
    for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling() ) {
      if ( isTarget( node, "Property" ) ) {
        try {
          Property prop = _propFactory.getProperty( (Element)node );

          if ( prop != null ) {
            list.add( prop );
          }
        }
        catch ( PropertyException e ) {
          processError( new ParseException( e ) );
        }
      }
      else if ( isTarget( node, "PropertyListener" ) ) {
        processPropertyListener( list, (Element)node );
      }
    }

    // Empty sections are not stored, so a lookup by that name returns null.
    if ( list.size() > 0 ) {
      _propertiesMap.put( name, list );
    }
  }

  private void processPropertyListener( List list, Element el ) {
    String clazz = el.getAttribute( "class" );
    String target = el.getAttribute( "target" );

    // DOM getAttribute gives an empty string for a missing attribute, so this covers both absent
    // and empty values; each failure reports code 2014 with the element and attribute names and
    // adds nothing.
    if ( clazz.length() == 0 ) {
      processError( 2014, el.getNodeName(), "class" );
      return;
    }

    if ( target.length() == 0 ) {
      processError( 2014, el.getNodeName(), "target" );
      return;
    }

    // The class is instantiated by name as a PropertyChangeListener; a null result is reported
    // with code 2256 and the class name.
    PropertyChangeListener listener = (PropertyChangeListener)ClassUtil.newInstance( clazz, PropertyChangeListener.class );
    
    if ( listener == null ) {
      processError( 2256, el.getNodeName(), clazz );
      return;
    }

    // Listeners that also implement MetaData read their own settings from this element before
    // being stored.
    if ( listener instanceof MetaData ) {
      ( (MetaData)listener ).setup( el );
    }

    list.add( new Pair( target, listener ) );
  }

  // Root Element ( FlowBuilder ) <- SystemVariables
  private void processSystemVariables( Element el ) {
    // Only Category children are read; each contributes its Variable children under the category's
    // name.
    for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling() ) {
      if ( isTarget( node, "Category" ) ) {
        processSystemVariablesCategory( (Element)node );
      }
    }
  }

  private void processSystemVariablesCategory( Element el ) {
    String cat = el.getAttribute( "name" );

    for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling() ) {
      if ( isTarget( node, "Variable" ) ) {
        Element child = (Element)node;
        String name = child.getAttribute( "name" );
        NameDef nd = new NameDef( name );
        String displayName = child.getAttribute( "displayName" );

        if ( displayName != null && displayName.length() > 0 ) {
          nd.setDisplayName( displayName );
        }

        // The Description child is looked up in the definition namespace, and its text becomes the
        // variable's description.
        Element desc = DOMUtil.getChildNS( child, "http://www.pelvonia.com/asteria/flowengine/definition", "Description" );

        if ( desc != null ) {
          nd.setDescription( DOMUtil.getChildText( desc ) );
        }

        _sysVarDef.add( cat, nd );
      }
    }
  }

  private void processFileIcon( Element el ) {
    // Icon files are resolved in the sysicons folder under the configuration directory given to
    // the constructor.
    IconMapParser parser = new IconMapParser( new File( _confDir, "sysicons" ), el.getNamespaceURI() );
    Map map = parser.parse( el );
    // The map is installed through a static method on AFileView instead of being kept in this
    // parser.
    AFileView.setIconMap( map );
  }

  private void processSetting( Element el ) {
    try {
      // A missing or non-numeric defaultPort throws NumberFormatException, which is swallowed, so
      // setDefaultPort is never called; "8080" sets 8080.
      int port = Integer.parseInt( el.getAttribute( "defaultPort" ) );
      LoginUtil.setDefaultPort( port );
    }
    catch ( NumberFormatException ex ) {
    }
  }
}
