/*
 * Reads the FlowBuilder configuration XML into in-memory tables. parse(File) loads a DOM and
 * processRoot requires a "FlowBuilder" root element, then hands that element to an anonymous
 * UserProfileParser. That parser's processOtherElement callback routes each recognised child
 * element to one private handler, and its processTree callback builds the tree model. Handlers
 * fill shared fields: choice items, stream formats, named property lists, system variables,
 * macros, the file icon map and the default HTTP port. The same _choiceItemMap object is handed to
 * the stream-format parser and the property factory, so choice items parsed before a StreamFormat
 * or Properties element are present when it is read. The getters return the live fields, not
 * copies.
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

/**
 * FlowBuilderのコンフィグレーションファイルのパーサーです。
 *
 */
public class ConfigurationParser extends ParserBase
implements DefinitionConstants {

	/**
	 * Configuration directory given at construction; it is read only to locate the "sysicons"
	 * folder for file icons.
	 */
	private File _confDir;
	
	/** 読み込み結果 */
    private Map _choiceItemMap = new HashMap();
    /**
     * Stream metadata keyed by the Integer from StreamMetaData.getType(); a later format with the
     * same type replaces the earlier one.
     */
    private Map _streamMap = new HashMap();
    /**
     * Maps a Properties element's name attribute to a list that mixes Property objects and
     * Pair(target, listener) entries in document order. Only non-empty lists are stored.
     */
    private Map _propertiesMap = new HashMap();
    /**
     * Stays null until a tree element has been processed; a later tree replaces an earlier one.
     */
    private FlowTreeModel _treeModel = null;
    /**
     * Accumulates profiles, since each processRoot merges its parsed profile into this one.
     */
    private UserProfile _profile = new UserProfile();
    
    /**
     * Created on the first Properties element and reused for the rest of the parse.
     */
    private DefaultPropertyFactory _propFactory = null;
    /**
     * System variable definitions grouped by category name.
     */
    private NameDefList _sysVarDef = new NameDefList();
    
    /**
     * Created on the first StreamFormat element.
     */
    private StreamFormatParser _streamFormatParser = null;
    private MacroItemParser _macroParser = null;
    /**
     * Stays null until the first non-null macro is parsed.
     */
    private List _macroList = null;
    
    public ConfigurationParser(File confDir) {
    	// Namespace URI handed to ParserBase; the handlers pass getTargetNamespace() on to their
    	// sub-parsers, and processSystemVariablesCategory repeats the same URI literally.
    	super("http://www.pelvonia.com/asteria/flowengine/definition");
    	_confDir = confDir;
    }
    
    /////////////////////////////////////////////////////////////////////
    public Map getChoiceItemMap() {
    	// Name to ChoiceItemInfo; only choice items with at least one entry are present.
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
     * Returns null rather than an empty array when no macro was parsed, so callers must check for
     * null. Otherwise the order is document order.
     */
    public MacroItem[] getMacroItems() {
    	if (_macroList == null || _macroList.size() == 0)
    		return null;
    	MacroItem[] ret = new MacroItem[_macroList.size()];
    	return (MacroItem[])_macroList.toArray(ret);
    }

    /**
     * Either list is null when the configuration had no "Project" or "Flow" Properties element, or
     * when that element produced no entries.
     */
    public BinderMetaData getProjectMetaData() {
    	List projectList =
    		(List)_propertiesMap.get("Project");
    	List flowList =
    		(List)_propertiesMap.get("Flow");
    	return new BinderMetaData(projectList, flowList);
    }
    
    /**
     * Same lookup as getProjectMetaData, using the "FunctionLib" and "Function" lists.
     */
    public BinderMetaData getFunctionLibMetaData() {
    	List functionLibList =
    		(List)_propertiesMap.get("FunctionLib");
    	List functionList =
    		(List)_propertiesMap.get("Function");
    	return new BinderMetaData(functionLibList, functionList);
    }
    
    /////////////////////////////////////////////////////////////////////
    /**
     * コンフィグレーションファイルからパースします。
     */
    public void parse(File f) throws IOException, ParseException {
    	try {
	    	// An IOException propagates unchanged, while a ProcessorException from DOMUtil is
	    	// wrapped into a ParseException below.
	    	Document doc = DOMUtil.newInstance().parse(f);
	    	processRoot(doc.getDocumentElement());
    	}
    	catch (ProcessorException e) {
    		throw new ParseException(e);
    	}
    }
    
    protected void processRoot(Element el) throws ParseException {
    	// A root element other than "FlowBuilder" stops the parse, with the node name as the
    	// exception message.
    	if (!isTarget(el, "FlowBuilder")) {
    		throw new ParseException(el.getNodeName());
    	}
 	
    	// The anonymous subclass lets UserProfileParser walk the document while the content it
    	// does not handle itself is routed back to this instance through ConfigurationParser.this.
    	UserProfileParser parser = new UserProfileParser(getTargetNamespace()) {
    		// Child elements with names not matched below are ignored without error.
    		protected void processOtherElement(Element el) {
    			if (isTarget(el, "ChoiceItem")) {
    				ConfigurationParser.this.processChoiceItem(el);
    			}
    			else if (isTarget(el, "StreamFormat")) {
    				ConfigurationParser.this.processStreamFormat(el);
    			}
    			else if (isTarget(el, "Properties")) {
    				ConfigurationParser.this.processProperties(el);
    			}
    			else if (isTarget(el, "SystemVariables")) {
    				ConfigurationParser.this.processSystemVariables(el);
    			}
    			else if (isTarget(el, "FileIcon")) {
    				ConfigurationParser.this.processFileIcon(el);
    			}
    			else if (isTarget(el, "Macro")) {
    				ConfigurationParser.this.processMacro(el);
    			}
    			else if (isTarget(el, "Setting")) {
    				ConfigurationParser.this.processSetting(el);
    			}
    		}
    		
    		// The profile argument is not used; the tree goes only into _treeModel.
    		protected void processTree(UserProfile profile, Element el) {
    			ConfigurationParser.this.processTree(el);
    		}
    	};// end of parser
    	
    	UserProfile profile = parser.parse(el);
    	// Because the result is merged rather than assigned, parsing several files combines their
    	// profiles.
    	_profile.merge(profile);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    // プライベートメソッド
    private void processChoiceItem(Element el) {
    	String name = el.getAttribute("name");
    	ChoiceItemInfo cii = new ChoiceItemInfo(el);
    	// Choice items with no entries are dropped, and a repeated name overwrites the earlier
    	// entry.
    	if (cii.size() > 0) {
    		_choiceItemMap.put(name, cii);
    	}
    }
    
    private void processStreamFormat(Element el) {
    	if (_streamFormatParser == null) {
    		_streamFormatParser = new StreamFormatParser(_choiceItemMap);
    	}
    	try {
    		StreamMetaData metadata = _streamFormatParser.parse(el);
            _streamMap.put(new Integer(metadata.getType()), metadata);
    	}
    	catch (ParseException e) {
    		// The failure is handed to processError instead of being thrown from this method.
    		processError(e);
    	}
    }
    
    private void processMacro(Element el) {
    	if (_macroParser == null) {
    		_macroParser = new MacroItemParser(getTargetNamespace());
    	}
    	MacroItem macro = _macroParser.parse(el);
    	// A null result from the macro parser is skipped, so _macroList holds only parsed macros.
    	if (macro != null) {
    		if (_macroList == null) {
    			_macroList = new ArrayList();
    		}
    		_macroList.add(macro);
    	}
    }
    
    private void processTree(Element el) {
    	// A new TreeParser is built on each call, and its result overwrites _treeModel.
    	TreeParser parser = new TreeParser(getTargetNamespace());
        _treeModel = parser.parse(el);
    }
    
    private void processProperties(Element el) {
    	if (_propFactory == null) {
    		_propFactory = new DefaultPropertyFactory(_choiceItemMap);
    	}
    	String name = el.getAttribute("name");
    	List list = new ArrayList();
        // Walks every child node; anything other than Property or PropertyListener, including text
        // nodes, is skipped.
        for (Node node = el.getFirstChild();node != null;node = node.getNextSibling()) {
        	if (isTarget(node, "Property")) {
        		try {
		        	// A null Property from the factory is skipped, and a PropertyException is
		        	// reported through processError so the loop continues to later children.
		        	Property prop = _propFactory.getProperty((Element)node);
		        	if (prop != null)
		        		list.add(prop);
        		}
        		catch (PropertyException e) {
        			processError(new ParseException(e));
        		}
        	}
        	else if (isTarget(node, "PropertyListener")) {
        		// Listener entries go into the same list as the properties, in document order.
        		processPropertyListener(list, (Element)node);
        	}
        }
        // An element that yields nothing is not stored, so getProjectMetaData and similar lookups
        // see null for it.
        if (list.size() > 0) {
        	_propertiesMap.put(name, list);
        }
    }
    
    private void processPropertyListener(List list, Element el) {
		String clazz = el.getAttribute("class");
		String target = el.getAttribute("target");
		// DOM getAttribute returns "" for an absent attribute, so this length check catches both a
		// missing and an empty "class". That case is reported with code 2014, the element name and
		// the attribute name.
		if (clazz.length() == 0) {
			processError(2014, 
					el.getNodeName(), "class");
			return;
		}
		if (target.length() == 0) {
			processError(2014, 
					el.getNodeName(), "target");
			return;
		}
		
		// A null result from ClassUtil.newInstance is reported with code 2256 and the class name,
		// and no listener is added.
		PropertyChangeListener listener = (PropertyChangeListener)
			ClassUtil.newInstance(clazz, PropertyChangeListener.class);
		if (listener == null) {
			processError(2256, el.getNodeName(), clazz);
			return;
		}
		// Listeners that implement MetaData receive their own element so they can read extra
		// settings from it.
		if (listener instanceof MetaData) {
			((MetaData)listener).setup(el);
		}
		
		list.add(new Pair(target, listener));
    }
    
    private void processSystemVariables(Element el) {
        for (Node node = el.getFirstChild();node != null;node = node.getNextSibling()) {
        	// Only Category children are read; each one adds its Variable children under its name.
        	if (isTarget(node, "Category")) {
        		processSystemVariablesCategory((Element)node);
        	}
        }
    }
    
    private void processSystemVariablesCategory(Element el) {
    	String cat = el.getAttribute("name");
        for (Node node = el.getFirstChild();node != null;node = node.getNextSibling()) {
        	if (isTarget(node, "Variable")) {
        		Element child = (Element)node;
        		String name = child.getAttribute("name");
        		NameDef nd = new NameDef(name);
        		
        		String displayName = child.getAttribute("displayName");
        		// Setting a display name only when the attribute is non-empty leaves the NameDef's
        		// own default in place otherwise.
        		if (displayName != null && displayName.length() > 0) {
        			nd.setDisplayName(displayName);
        		}
        		
        		// The Description child is looked up in the definition namespace, and its text
        		// becomes the variable's description.
        		Element desc =
        			DOMUtil.getChildNS(
        					child, "http://www.pelvonia.com/asteria/flowengine/definition", "Description");
        		if (desc != null) {
        			nd.setDescription(DOMUtil.getChildText(desc));
        		}
        		
        		_sysVarDef.add(cat, nd);
        	}
        }
    }
    
    private void processFileIcon(Element el) {
    	// Icon files are resolved against the "sysicons" folder under _confDir, using the FileIcon
    	// element's own namespace.
    	IconMapParser parser = 
    		new IconMapParser(new File(_confDir, "sysicons"), el.getNamespaceURI());
    	Map map = parser.parse(el);
    	// Replaces the icon map held statically by AFileView, so the change applies to every file
    	// view and not only to this parser.
    	AFileView.setIconMap(map);
    }
    
    private void processSetting(Element el) {
    	try {
    		// For example, defaultPort="8080" sets 8080. A missing attribute yields "", which
    		// throws NumberFormatException and is ignored, leaving the current default port
    		// unchanged.
    		int port = Integer.parseInt(el.getAttribute("defaultPort"));
    		LoginUtil.setDefaultPortHttp(port);
    	}
    	catch (NumberFormatException e) {
    		// ignore
    	}
    }
}
