/*
 * Renders a Velocity template into the component's text output stream, exposing each input stream
 * present, the variable scopes, helper objects and add-ons to the template. init settles the
 * output encoding, defaulting to utf-8, and loads the template from a file, via the engine a
 * shared manager keeps per project home, or from inline text; execute reloads it when the mode's
 * properties differ from those of the last load. Each execute merges a fresh VelocityContext into
 * the output factory's stream and publishes the stream the factory creates. Nested classes adapt
 * streams, records, fields and variables for templates; Formatter and SystemService add text and
 * number helpers.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.util.EmptyIterator;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.text.OroReplacementConverter;
import com.pelvonia.asteria.util.text.PatternFactory;
import com.pelvonia.asteria.util.xml.DirectoryEntityResolver;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The loaded template and the property values it was loaded from are kept per instance between
 * executions; only the engine manager is shared by all instances.
 */
public class HTMLOutputComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "HTML (Output)";
	
	// Component Message Code
	private static final String  ADDON_CLASS_NOT_FOUND			= "1";
	private static final String  ADDON_CLASS_INSTANTIATION_ERROR	= "2";
	
	/**
	 * Values of the Mode enum property; File takes the template from TemplateFilename and
	 * TemplateEncoding, Inline compiles the text held in the Template property.
	 */
	static final String MODE_FILE       = "File";
	static final String MODE_INLINE     = "Inline";
	
	/**
	 * Property names, each registered once in the constructor.
	 */
	static final String PROP_TEMPLATE_FILENAME	= "TemplateFilename";
	static final String PROP_TEMPLATE_ENCODING	= "TemplateEncoding";
	static final String PROP_TEMPLATE_HOME		= "TemplateHome";
	static final String PROP_XPATH_VARIABLE_PREFIX	= "XPathVariablePrefix";
	static final String PROP_LOCAL_VARIABLES	= "LocalVariables";
	static final String PROP_ADDON			= "Addon";
	static final String PROP_MODE           = "Mode";
	static final String PROP_TEMPLATE       = "Template";
	
	/**
	 * Bound to the configured variable prefix in XPathTool; the variable context answers only
	 * references whose prefix resolves to this URI.
	 */
	private static final String XPATH_VARIABLE_NAMESPACE = "http://www.pelvonia.com/asteria/velocity-xpath";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	/**
	 * Used only in File mode; the raw value, not the joined path, is what isInitialized compares.
	 */
	private StringProperty         _templateFilename  = new StringProperty        (PROP_TEMPLATE_FILENAME, false, true);
	/**
	 * An empty value loads the template as us-ascii and "(AutoDetect)" becomes JISAutoDetect;
	 * other values are passed to the engine unchanged.
	 */
	private StringProperty         _templateEncoding  = new StringProperty        (PROP_TEMPLATE_ENCODING, false, true);
	/**
	 * Absolute paths are disallowed in the constructor; in mode 1 the filename is joined to the
	 * context base directory.
	 */
	private PathResolverProperty   _templateHome      = new PathResolverProperty(PROP_TEMPLATE_HOME, "Relative");
	/**
	 * Prefix under which templates write XPath variable references, "fv" unless configured, so
	 * "$fv:flow.count" reads flow variable count.
	 */
	private StringProperty         _xpathVariablePrefix = new StringProperty    (PROP_XPATH_VARIABLE_PREFIX, false, false, "fv");
	/**
	 * Exposed to templates as $local and to XPath expressions as the local category.
	 */
	private SimpleCategoryProperty _variables		  = new SimpleCategoryProperty(PROP_LOCAL_VARIABLES);
	/**
	 * Each key becomes a context name and its value is the class name of the object created for it
	 * on every execute.
	 */
	private SimpleCategoryProperty _addon             = new SimpleCategoryProperty(PROP_ADDON);
	private EnumProperty           _modeProp          = new EnumProperty          (PROP_MODE, true, false, MODE_FILE);
	/**
	 * Used only in Inline mode; its whole text is compared on each execute, so any edit forces a
	 * recompile.
	 */
	private StringProperty         _templateProp      = new StringProperty        (PROP_TEMPLATE, false, true);
	
	/**
	 * In File mode holds the filename property of the last successful load, in Inline mode the
	 * template text; term resets it to null so the next execute reloads.
	 */
	private String       _prevTemplate;
	private String       _prevTemplateEncoding;
	/**
	 * Set in init from the output factory and used both for the merge writer and as the default
	 * charset of sys.urlencode.
	 */
	private String       _outputEncoding;
	/**
	 * Reused by every execute until isInitialized reports that the properties changed.
	 */
	private Template     _template;
	
	/**
	 * One manager for all instances, handing out a VelocityEngine per target directory, so
	 * templates of one project share an engine and its cache.
	 */
	private static final VelocityEngineManager _manager;
	static {
		// Caching is enabled and the cache time value 5 is handed to the manager as-is.
		final boolean useCache = true;
		final long cacheTime = 5L;
		_manager = new VelocityEngineManager(useCache, cacheTime);
	}

	/**
	 * 
	 * @param target Template target path
	 * @return target path VelocityEngine
	 * @throws FlowException
	 */
	public static VelocityEngine getVelocityEngine(final String target) throws FlowException {
		// Any failure from the manager is wrapped so callers only have to handle FlowException.
		try {
			return _manager.get(target);
		} catch(Exception e) {
			throw new ComponentException(e);
		}
	}
	
	/**
	 * Sets up connectors and properties; the accept type masks are passed through as given.
	 */
	public HTMLOutputComponent() {
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(1023);
		// Container streams reach execute whole rather than expanded; doGetDocument and
		// doGetJsonPathContext later descend into their first inner stream.
		getInputConnector().setAcceptContainer(true);
		getInputConnector().setExpandContainer(false);
		getOutputConnector().setAcceptType(806);
		
		_modeProp.addEnumeration(MODE_FILE);
		_modeProp.addEnumeration(MODE_INLINE);
		
		// Keeps template files inside the resolved home, so a filename is never taken as an
		// absolute path by this property.
		_templateHome.setAllowAbsolute(false);
		
		registerProperty(_templateFilename);
		registerProperty(_templateEncoding);
		registerProperty(_templateHome);
		registerProperty(_xpathVariablePrefix);
		registerProperty(_variables);
		registerProperty(_addon);
		registerProperty(_modeProp);
		registerProperty(_templateProp);
	}
	
	/**
	 * Reports whether the loaded template still matches the current properties. Example: after
	 * loading "a.vm" with encoding "", changing the filename to "b.vm" makes the File check false
	 * and execute reloads; after term the stored values are null, so the comparison fails and a
	 * reload follows.
	 */
	private boolean isInitialized() throws PropertyException {
		// File mode compares filename and encoding, Inline mode compares only the template text.
		if(_modeProp.strValue().equals(MODE_FILE))
			return _templateFilename.strValue().equals(_prevTemplate) &&
			       _templateEncoding.strValue().equals(_prevTemplateEncoding);
		else // MODE_INLINE
			return _templateProp.strValue().equals(_prevTemplate); 
			
	}

	/**
	 * Must run before execute, since execute relies on _outputEncoding for its writer and helpers.
	 */
	public void init(ExecuteContext context) throws FlowException {
		// The output connector's factory is expected to be a text factory; any other kind fails
		// this cast.
		StreamFactoryText factory = ( StreamFactoryText ) getOutputConnector().getStreamFactory();
		
		_outputEncoding = factory.getEncoding();
		try {
			// A missing encoding is both remembered and written back to the factory, so the
			// written bytes and the factory's declared encoding agree.
			if (_outputEncoding == null) {
				_outputEncoding = "utf-8";
				factory.addProperty ( "Encoding", _outputEncoding );
			}
			
			// On a FlowException term clears any partial state before the exception is rethrown,
			// so a later execute starts a fresh load.
			initTemplate(context);
		} catch (FlowException e) {
			term(context);
			throw e;
		} catch(CompileException e) {
		}
	}
	
	/**
	 * Loads the template for the current mode and records the raw property values it used. File
	 * example: base directory "/flows/p1" in home mode 1 and filename "t.vm" load
	 * "/flows/p1/t.vm"; an empty or absent base directory leaves "t.vm" as it is.
	 */
	private void initTemplate(ExecuteContext context) throws FlowException {
		if(_modeProp.strValue().equals(MODE_FILE)) {
			// Actual filename and encoding will be calculated after execution context is ready.
			String propFilename = _templateFilename.strValue();
			String propEncoding = _templateEncoding.strValue();
			String filename     = propFilename;
			String encoding     = propEncoding;
			// Only home mode 1 joins the base directory; otherwise the filename is handed to the
			// engine unchanged.
			if(_templateHome.getMode() == 1) {
				String basedir = context.getBaseDirectory();
				if(basedir != null && basedir.length() > 0)
					filename = basedir + "/" + filename;
			}
			// Order matters: the empty check comes before the auto-detect check, and both rewrite
			// only the local copy.
			if(encoding.length() == 0) {
				encoding = "us-ascii";
			} else if(encoding.equals("(AutoDetect)")) {
				encoding = "JISAutoDetect";
			}
			// The engine is chosen by the project owner's home directory, not by the joined
			// filename.
			String home = context.getProjectOwner().getHomeDirectory();
			try {
				VelocityEngine engine = _manager.get(home);
				// Any exception from the engine, including a missing file or a parse error, is
				// rethrown as ComponentException.
				_template = engine.getTemplate(filename, encoding);
				// The previous values are updated only after getTemplate returns, so a failed load
				// keeps isInitialized false and the next execute tries again.
				_prevTemplate = propFilename;
				_prevTemplateEncoding = propEncoding;
			} catch(ResourceNotFoundException e) { 
				throw new ComponentException(e);
			} catch(ParseErrorException e) {
				throw new ComponentException(e);
			} catch(Exception e) {
				throw new ComponentException(e);
			}
		} else {
			// Inline text is compiled by InlineVelocity; the full text is stored for the next
			// comparison.
			final String propTemplate = _templateProp.strValue();
			try {
				_template = InlineVelocity.getTemplate(propTemplate);
				_prevTemplate = propTemplate;
			} catch(Exception e) {
				throw new ComponentException(e);
			}
		}
	}


	/**
	 * Clearing all four fields makes isInitialized fail and the encoding undefined until init runs
	 * again.
	 */
	public void term(ExecuteContext context) {
		_prevTemplate = null;
		_prevTemplateEncoding = null;
		_template = null;
		_outputEncoding = null;
	}

	/**
	 * Reloads the template if needed, then builds a new context for this call, merges, and sets
	 * the created stream as output; it returns true whenever no exception is thrown.
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// Lets property changes between executions take effect without a new init.
		if ( !isInitialized() ) 
			initTemplate(context);

		StreamDataObject   os      = null;
		StreamFactory      factory = getOutputConnector().getStreamFactory();
		try {
			VelocityContext       vcontext = new VelocityContext();

			// Collects inputs in link order; wrappers are built here, so a StreamException from
			// reading a record surfaces before the merge.
			VelocityStreamArray   sbase = new VelocityStreamArray();
			InputConnector        icon = getInputConnector();
			for(int i = 0; i < icon.getLinkCount(); i ++) {
				ComponentLink link = icon.getLink(i);
				StreamDataObject   is = link.getStream(); 
				// Null streams and the NULL singleton are skipped, so $in indexes count only
				// present inputs. Example: links A (null), B and C give $in.array(0) as B and
				// $in.array(1) as C.
				if(is != null && is != StreamDataNULL.INSTANCE) {
					Component c = link.getEntryConnector().getOwnerComponent();
					// Labels each entry with the upstream component name and this link name, which
					// $in.array(name) later matches.
					sbase.add(c.getName(), link.getName(), is);
				}
			}
			// Built-in context names; add-ons are put afterwards, so an add-on key equal to one of
			// these replaces it for this merge.
			vcontext.put( "in", sbase );
			vcontext.put( "project", new VelocityVariables(context.getProjectVariables()) );
			vcontext.put( "flow", new VelocityVariables(context.getFlowVariables()) );
			vcontext.put( "session", new VelocityVariables(context.getSessionVariables()) );
			vcontext.put( "system", new VelocityVariables(context.getSystemVariables()) );
			vcontext.put( "encoding", _outputEncoding);
			vcontext.put( "sys", new SystemService(_outputEncoding));
			vcontext.put( "xpath", new XPathTool(sbase, context, _xpathVariablePrefix.strValue()));
			vcontext.put( "local", new VelocityVariables(_variables.getVariables()) );
			// The external variables map is put as it is, not wrapped in VelocityVariables.
			vcontext.put( "exvar", context.getExternalVariablesMap());
			
			// A new add-on object is created for each key on every execute, so add-ons keep no
			// state between executions.
			if(_addon.size() > 0) {
				Iterator<String> it = _addon.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next();
					Value v = _addon.getValue(key);
					Object addon = createAddonObject(context, v.strValue());
					vcontext.put(key, addon);
				}
			}
			
			// The writer is closed, which flushes its buffered characters, before factory.create
			// builds the stream from what was written.
			try (
				OutputStream ros = factory.getFactoryOutputStream();
				Writer writer = new OutputStreamWriter( ros, _outputEncoding );
			) {
				_template.merge( vcontext, writer );
			}
			// Stays null if the merge fails, but every failure path throws, so setOutputStream is
			// reached only with a created stream.
			os = factory.create();
		} catch ( HTMLOutputComponentRuntimeException e ) {
			throw new ComponentException(e.getException());
		} catch ( IOException e ) {
			throw new ComponentException(e);
		} catch ( JDOMException e ) {
			throw new ComponentException(e);
		} catch ( ResourceNotFoundException e ) {
			throw new ComponentException(e);
		} catch ( ParseErrorException e ) { 
			throw new ComponentException(e);
		} catch( MethodInvocationException e ) {
			throw new ComponentException(e);
		} catch ( Exception e ) {
			throw new ComponentException(e);
		} finally {
			// Runs on success and failure alike, after create on the success path.
			factory.terminate();
		}
		setOutputStream(os, false);
		return true;
	}
	
	/**
	 * Creates one add-on by loading the class by name and calling its no-argument constructor; the
	 * class therefore needs an accessible no-argument constructor. A missing class maps to the
	 * not-found code, any other exception or error to the instantiation code with the cause
	 * attached.
	 */
	private Object createAddonObject(ExecuteContext context, String classname) throws FlowException {
		try {
			// Class.forName uses the class loader of this class to find the add-on.
			Class<?> clazz = Class.forName(classname);
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			context.debug(e);
			throw new ComponentExceptionByMessageCode(this, ADDON_CLASS_NOT_FOUND, classname);
		} catch (InstantiationException | NoSuchMethodException | InvocationTargetException| SecurityException | IllegalArgumentException e) {
			context.debug(e);
			throw new ComponentExceptionByMessageCode(this, ADDON_CLASS_INSTANTIATION_ERROR, classname, e);
		} catch (IllegalAccessException e) {
			context.debug(e);
			throw new ComponentExceptionByMessageCode(this, ADDON_CLASS_INSTANTIATION_ERROR, classname, e);
		} catch ( NoClassDefFoundError e ) {
			context.debug( e );
			throw new ComponentExceptionByMessageCode( this, ADDON_CLASS_INSTANTIATION_ERROR, classname, e );
		} catch ( Throwable e ) {
			context.error( e );
			throw new ComponentExceptionByMessageCode( this, ADDON_CLASS_INSTANTIATION_ERROR, classname, e );
		}
	}
	
	/**
	 * Evaluates XPath expressions from templates. Namespace prefixes of the XML input streams are known,
	 * and flow variables can be referenced under the configured variable prefix as $prefix:category.name.
	 */
	public class XPathTool {
		/**
		 * Prefix-to-URI map for compiled expressions; when two XML inputs declare the same prefix,
		 * the later stream's URI wins.
		 */
		private Map<String, String> _nsMap = new HashMap<String, String>();
		private ExecuteContext _context = null;
		
		/**
		 * Gathers namespace prefixes from the field definitions of inputs with type code 256, then
		 * binds the variable prefix.
		 */
		public XPathTool(VelocityStreamArray vsa, ExecuteContext context, String variablePrefix) {
			_context = context;
			
			for(int i = 0; i < vsa.size(); i++) {            
				// Only streams of this type are cast to XMLFieldDefinition below; a stream without
				// definition or namespace map adds nothing.
				if(vsa.getStream(i).getType() != 256)
					continue;
				
				StreamDataObject stream = vsa.getStream(i);
				XMLFieldDefinition fd = (XMLFieldDefinition)stream.getFieldDefinition();
				if(fd == null || fd.getNamespaceMap() == null)
					continue;
				
				_nsMap.putAll(fd.getNamespaceMap());
			}
			
			// Put last, so the variable prefix overrides a stream prefix of the same name.
			_nsMap.put(variablePrefix, XPATH_VARIABLE_NAMESPACE);
		}
		
		/**
		 * Compiles a new JDOMXPath on each call with this tool's namespace and variable contexts;
		 * a null expression yields null instead of an expression.
		 */
		public JDOMXPath createXPath(String expr) throws JaxenException {
			if(expr == null) return null;
			JDOMXPath ret = new JDOMXPath(expr);
			// An unknown prefix resolves to null.
			ret.setNamespaceContext(new NamespaceContext() {
				public String translateNamespacePrefixToUri(String prefix) {
					return (_nsMap == null) ? null : _nsMap.get(prefix); 
				}
			});
			// Resolves $prefix:category.name references against the execute context or the local
			// variables; any other namespace yields null.
			ret.setVariableContext(new VariableContext() {
				public Object getVariableValue(String namespaceURI, String prefix, String localName) {
					if(namespaceURI != null && namespaceURI.equals(XPATH_VARIABLE_NAMESPACE)) {
						// The local name must contain a dot; without one the variable is null.
						int idx = localName.indexOf('.');
						if(idx == -1)
							return null;
						
						// Splits at the first dot only: "flow.a.b" reads flow variable "a.b". An
						// unknown category leaves v null.
						String category = localName.substring(0, idx);
						String name = localName.substring(idx + 1);
						Value v = null;
						if("project".equals(category))
							v = _context.getProjectVariables().getValue(name);
						else if("flow".equals(category))
							v = _context.getFlowVariables().getValue(name);
						else if("session".equals(category))
							v = _context.getSessionVariables().getValue(name);
						else if("system".equals(category))
							v = _context.getSystemVariables().getValue(name);
						else if("local".equals(category))
							v = _variables.getVariables().getValue(name);
						
						if(v == null)
							return null;
						
						// Index 1 becomes a Boolean, 2 to 4 a Double, 5 to 7 a String; any other
						// index, like a missing variable, yields null.
						switch(v.getType().getIndex()) {
						case 1:
							return v.booleanValue();
						case 2:
						case 3:
						case 4:
							return v.doubleValue();
						case 5:
						case 6:
						case 7:
							return v.strValue();
						default:
							break;
						}
					}
					
					return null;
				}
			});
			return ret;
		}
		
		/**
		 * A null expression or context node gives false here; the other query methods return null
		 * for the same input.
		 */
		public boolean booleanValueOf(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return false;
			return createXPath(expr).booleanValueOf(object);
		}
		
		public Number numberValueOf(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return null;
			return createXPath(expr).numberValueOf(object);
		}
		
		public List<Object> selectNodes(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return null;
			return createXPath(expr).selectNodes(object);
		}
		
		public Object selectSingleNode(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return null;
			return createXPath(expr).selectSingleNode(object);
		}
		
		/**
		 * A JaxenException from compiling or evaluating is returned as text into the output
		 * instead of being thrown.
		 */
		public String stringValueOf(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return null;
			try {
				return createXPath(expr).stringValueOf(object);
			} catch (JaxenException e) {
				return e.toString();
			}
		}
		
		/**
		 * Returns the same string result and error text as stringValueOf.
		 */
		public Object valueOf(String expr, Object object) throws JaxenException {
			if(expr == null || object == null) return null;
			try {
				return createXPath(expr).stringValueOf(object);
			} catch (JaxenException e) {
				return e.toString();
			}
		}
	}
	
	
	/**
	 * Entity resolver that also looks in the install directory.
	 * External http(s) system ids are left to the parser.
	 */
	private static class CustomEntityResolver extends DirectoryEntityResolver {
		/**
		 * Canonical paths under this directory are rewritten to relative system ids before lookup.
		 */
		private final File	_installDir;
		
		/**
		 * The given directory is registered by the parent, and the install directory is added as a
		 * further search directory.
		 */
		public CustomEntityResolver(final File dtdpath) {
			super(dtdpath);
			_installDir = new File(PathManager.getInstallPath());
			// Adds the install directory to the directories the parent resolver searches.
			super.addDirectory(new File(PathManager.getInstallPath()));
		}
		
		/**
		 * Rewrites file: system ids before delegating. Example: with install directory "/opt/app",
		 * "file:/opt/app/dtd/x.dtd" becomes "dtd/x.dtd"; a file outside it becomes its canonical
		 * absolute path.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			if(!StringUtil.isEmpty(systemId)) {
				// If External SystemId is detected, do nothing.
				if(systemId.startsWith("http:") || systemId.startsWith("https:"))
					return null;
				
				// If SystemId has file scheme & it is in the install directory, systemId is made relative to it.
				if(systemId.startsWith("file:")) {
					try {
						// The URI is normalized and canonicalized so that "." and ".." segments
						// cannot hide the real location from the prefix test.
						final File systemIdFile = new File(new URI(systemId).normalize().getPath());
						final String systemIdPath = systemIdFile.getCanonicalPath();
						final String installDirPath = _installDir.getCanonicalPath();
						// The leading separator is stripped so the remainder is relative to the
						// searched directories.
						if(systemIdPath.startsWith(installDirPath)) {
							systemId = systemIdPath.substring(installDirPath.length());
							if(systemId.startsWith("/") || systemId.startsWith("\\"))
								systemId = systemId.substring(1);
						} else {
							// If parsing the URI or canonicalizing fails, the original system id
							// passes on unchanged.
							systemId = systemIdPath;
						}
					} catch(URISyntaxException | IOException e) {
						
					}
				}
			}
			
			// Empty system ids and all non-http ids reach the parent resolver.
			return super.resolveEntity(publicId, systemId);
		}
	}

	/**
	 * Bound as $in: an ordered list of input stream wrappers, reachable by index or by component
	 * or link name. The single-stream accessors delegate to the first stream, so they require at
	 * least one input; with none, array(0) is null and those calls fail.
	 */
	public static class VelocityStreamArray extends AbstractCollection<VelocityStreamBase> {
		/**
		 * Keeps the raw stream for type and field-definition lookups next to its template-facing
		 * wrapper.
		 */
		private static class VelocityStreamArrayEntry {
			public StreamDataObject rawstream;
			public VelocityStreamBase stream;
			public String component;
			public String link;
			/**
			 * Building the wrapper reads the stream's record, which is why construction can throw
			 * StreamException.
			 */
			public VelocityStreamArrayEntry(String c, String l, StreamDataObject s) throws JDOMException, IOException, StreamException {
				this.component = c;
				this.link = l;
				this.rawstream = s;
				this.stream = new VelocityStreamBase(s);
			}
		}
		
		/**
		 * Filled once per execute; entries are never removed.
		 */
		private ArrayList<VelocityStreamArrayEntry> _list = new ArrayList<VelocityStreamArrayEntry>();
		
		public void add(String component, String link, StreamDataObject stream) throws JDOMException, IOException, StreamException {
			_list.add(new VelocityStreamArrayEntry(component, link, stream));
		}
		public StreamDataObject getStream(int index) {
			if (index < 0 || index >= _list.size() ) return null;
			VelocityStreamArrayEntry   ret = _list.get( index );
			return ret.rawstream;
		}
		public Object get(String name) throws FlowException {
			// looks the name up in the first input stream
			return this.array(0).get(name);
		}
		public VelocityStreamBase array(int index) {
			if (index < 0 || index >= _list.size() ) return null;
			VelocityStreamArrayEntry   ret = _list.get( index );
			return ret.stream;
		}
		/**
		 * Returns the first entry whose component name or link name equals the given name, so with
		 * duplicate names the earliest input wins; no match yields null.
		 */
		public VelocityStreamBase array(String name) {
			for(int i = 0, len = _list.size(); i < len; i ++) {
				VelocityStreamArrayEntry entry = _list.get(i);
				if(entry.component.equals(name) || entry.link.equals(name)) 
					return entry.stream;
			}
			return null;
		}
		/**
		 * A single input prints only its own text; several inputs each get a header with type,
		 * component and link, and no inputs give an empty string.
		 */
		public String toString() {
			int len = _list.size();
			if(len == 1) return array(0).toString();
			StringBuilder buff = new StringBuilder(256);
			for(int i = 0; i < len; i ++) {
				VelocityStreamArrayEntry entry = _list.get(i);
				buff.append("Array ")
					.append(Integer.toString(i))
					.append("[Type=")
					.append(StreamType.toString(entry.rawstream.getType()))
					.append(']')
					.append("[Component=")
					.append(entry.component)
					.append(']')
					.append("[Link=")
					.append(entry.link)
					.append(']')
					.append('\n')
					.append(array(i).toString())
					.append('\n');
			}
			return buff.toString();
		}

		/**
		 * Yields wrappers in list order; remove is not supported, so the list cannot shrink
		 * through iteration.
		 */
		private class VelocityStreamArrayIterator implements Iterator<VelocityStreamBase> {
			private int _pos = 0;
			public boolean hasNext() {
				return _pos < _list.size();
			}
			public VelocityStreamBase next() {
				if(_pos >= _list.size())
					throw new NoSuchElementException();
				return _list.get(_pos ++).stream;
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
		
		/**
		 * Lets templates write #foreach over $in to visit every input wrapper.
		 */
		public Iterator<VelocityStreamBase> iterator() {
			return new VelocityStreamArrayIterator();
		}
		
		public int size() {
			return _list.size();
		}
		
		/**
		 * Delegates to the first stream, which keeps a single-input template free of array(0).
		 */
		public FieldCollection record(int index) throws StreamException {
			return array(0).record(index);
		}
		
		public Object field(String name) throws StreamException {
			return array(0).field(name);
		}
		
		public Object field(int index) throws StreamException {
			return array(0).field(index);
		}
		
		public String name(int index) throws StreamException {
			return array(0).name(index);
		}
		
		public int getNo() throws StreamException {
			return array(0).getNo();
		}	
		public String text() {
			return array(0).text();
		}
		
		public Value variable(String n) {
			return array(0).variable(n);
		}
		
		public Iterator<String> variablenames() {
			return array(0).variablenames();
		}

	}
	
	/**
	 * Wraps one stream for templates. Every record access moves one shared Record cursor and
	 * returns the same FieldCollection, so a row obtained earlier shows whatever row the cursor is
	 * on now: after r1 = record(0) and r2 = record(1), r1 also reads row 1.
	 */
	public static class VelocityStreamBase extends AbstractCollection<FieldCollection> {
		/**
		 * Iteration and size use this stream's record count, while positioning goes through
		 * _record.
		 */
		protected StreamDataObject _stream;
		private com.pelvonia.asteria.flowlibrary2.stream.Record _record;
		private FieldCollection    _fields;
		/**
		 * Parsed on first request and cached; a failed parse leaves it null, so the next request
		 * parses again.
		 */
		private Document           _doc;
		private DocumentContext    _jsonContext = null;
		
		/**
		 * getRecord may return null; record, iterator and the field accessors then report no data
		 * instead of failing.
		 */
		public VelocityStreamBase(StreamDataObject stream) throws StreamException {
			_stream = stream;
			_record = stream.getRecord();
			_fields = new FieldCollection(_record);
		}

		/**
		 * Resolves a Velocity property: "records" gives this wrapper, "doc" the parsed XML and
		 * "jsonpath" the parsed JSON when the stream holds that kind of data. Otherwise, including
		 * doc or jsonpath on other streams, the name is looked up as a field of row 0.
		 */
		public Object get(String name) throws StreamException {
			if(name == null)
				return null;
			else if(name.equals("records"))
				return this;
			else if(name.equals("doc")) {
				// the parsed document is cached by doGetDocument
				Document doc = doGetDocument();
				if(doc != null) return doc;
			}else if(name.equals("jsonpath")) {
				DocumentContext jsonContext = doGetJsonPathContext();
				if(jsonContext != null) return jsonContext;
			}
			// Repositions the shared cursor to row 0 as a side effect.
			FieldCollection fc = record(0);
			return fc == null ? null : fc.get(name);
		}
		
		public VelocityStreamBase records() {
			return this;
		}
		
		/**
		 * Moves the shared cursor with absolute and returns the shared collection, or null when
		 * the row does not exist; record(0) is treated as the first row throughout.
		 */
		public FieldCollection record(int index) throws StreamException {
			if(_record == null)
				return null;
				
			return _record.absolute(index) ? _fields : null;
		}
		
		/**
		 * Walks every row with the shared cursor. The constructor rewinds to the first row; the
		 * first next returns it without moving, later calls advance one row. With 3 records,
		 * hasNext checks 0<3, 1<3 and 2<3, then 3<3 ends the loop. Nested loops over the same
		 * stream share the cursor.
		 */
		public class VelocityStreamRecordIterator implements Iterator<FieldCollection> {
			private boolean _bFirst = true;
			
			/**
			 * StreamException cannot leave an Iterator method, so it is carried out in the runtime
			 * wrapper that execute unwraps.
			 */
			public VelocityStreamRecordIterator() {
				try {
					_record.first();
				} catch (StreamException e) {
					throw new HTMLOutputComponentRuntimeException(e);
				}
			}
			
			/**
			 * Before the first next the current row counts; afterwards the row after it does.
			 */
			public boolean hasNext() {
				try {
					int n = _record.getRowIndex();
					if(!_bFirst) n ++;
					return n < _stream.getRecordCount();
				} catch (StreamException e) {
					throw new HTMLOutputComponentRuntimeException(e);
				}
			}
	
			/**
			 * Returns the shared collection, so values read after a later next show the new row.
			 */
			public FieldCollection next() {
				try {
					if(!_bFirst)
						_record.next();
					_bFirst = false;
					return _fields;
				} catch (StreamException e) {
					throw new HTMLOutputComponentRuntimeException(e);
				}
			}
	
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Prints the raw stream text, which is what $in.array(i) shows when a template prints it.
		 */
		public String toString() {
			try {
				return _stream.strValue();
			} catch(StreamException e) {
				throw new HTMLOutputComponentRuntimeException(e);
			}
		}
		
		public String text() {
			return toString();
		}
		
		public Iterator<FieldCollection> iterator() {
			// A stream with no record iterates as empty.
			return _record == null ? (Iterator) new EmptyIterator() : new VelocityStreamRecordIterator();
		}
		
		/**
		 * Taken from the stream's record count, matching the bound used by the iterator.
		 */
		public int size() {
			try {
				return _stream.getRecordCount();
			} catch (StreamException e) {
				throw new HTMLOutputComponentRuntimeException(e);
			}
		}
		
		/**
		 * Array conversion is not supported on this view.
		 */
		public Object[] toArray() {
			throw new UnsupportedOperationException(); 
		}
		public <T> T[] toArray(T[] a) {
			throw new UnsupportedOperationException(); 
		}
		
		/**
		 * Stream variables are read straight from the wrapped stream, not through the record.
		 */
		public Value variable(String name) {
			return _stream.getStreamVariable(name);
		}
		
		public Iterator<String> variablenames() {
			return _stream.getStreamVariableNames();
		}

		/**
		 * These accessors read row 0 and move the shared cursor there; a stream without record
		 * gives null, or -1 for getNo.
		 */
		public Object field(String name) throws StreamException {
			FieldCollection fc = record(0);
			return fc == null ? null : fc.field(name);
		}
		public Object field(int index) throws StreamException {
			FieldCollection fc = record(0);
			return fc == null ? null : fc.field(index);
		}
		public String name(int index) throws StreamException {
			FieldCollection fc = record(0);
			return fc == null ? null : fc.name(index);
		}
		public int getNo() throws StreamException {
			FieldCollection fc = record(0);
			return fc == null ? -1 : fc.getNo();
		}
		
		/**
		 * Parses the XML inside the stream once and caches it; any non-XML stream yields null so
		 * that get falls back to fields.
		 */
		private Document doGetDocument() throws StreamException {
			if(_doc != null)
				return _doc;
			
			StreamDataObject stream = _stream;
			// Containers are unwrapped by taking their first inner stream repeatedly until a
			// non-container remains.
			while(stream instanceof StreamDataContainer) {
				stream = ((StreamDataContainer)stream).getStream(0);
			}
			if(!(stream instanceof StreamDataXML))
				return null;
			
			// Parses the stream's bytes, leaving the declared encoding of the XML itself to the
			// parser.
			byte[] buff = stream.byteValue();
			InputStream is = null;
			try {
				is = new ByteArrayInputStream( buff );
				try {
			        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
			        
					// check if it uses DirectoryEntityResolver or not 
					Object entityResolver = FlowEngine.getEntityResolver();
					// When the engine's resolver is directory based, it is replaced by one built
					// on its first configured directory that also searches the install directory;
					// any other resolver, or null, is used as it is.
					if(entityResolver != null && entityResolver instanceof DirectoryEntityResolver) {
						// uses the first configured directory
						entityResolver = new CustomEntityResolver(((DirectoryEntityResolver)entityResolver).getDirectories().get(0));
					}
					// The cast requires the engine's resolver to be an EntityResolver or null.
					builder.setEntityResolver((EntityResolver) entityResolver);
					// external entities are not resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					_doc = builder.build(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				// Parse and I/O errors are printed and the method returns null, so get then looks
				// up "doc" as a field.
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			}

			return _doc;
		}
		
		/**
		 * Parses the JSON inside the stream once and caches the JsonPath context; any non-JSON
		 * stream yields null.
		 */
		private DocumentContext doGetJsonPathContext() throws StreamException {
			if(_jsonContext != null)
				return _jsonContext;
			
			StreamDataObject stream = _stream;
			while(stream instanceof StreamDataContainer) {
				stream = ((StreamDataContainer)stream).getStream(0);
			}
			
			if(!(stream instanceof StreamDataJSON))
				return null;
			
			String jsonString = stream.strValue();
			// Empty text or the literal "null" in any case yields null without caching, so get
			// falls back to field lookup.
			if(StringUtil.isEmpty(jsonString) || jsonString.equalsIgnoreCase("null")) 
				return null;
			
			// A JsonPath parse failure is not caught here and propagates to the template merge.
			_jsonContext = JsonPath.parse(jsonString);

			return _jsonContext;
		}
	}

	/**
	 * Field view of the Record's current row; with a null record it is empty and every lookup
	 * returns null.
	 */
	public static class FieldCollection extends AbstractCollection<Value> {
		private com.pelvonia.asteria.flowlibrary2.stream.Record _record;
		
		public FieldCollection(com.pelvonia.asteria.flowlibrary2.stream.Record record) {
			this._record = record;
		}

		public int size() {
			return _record == null ? 0 : _record.getFieldCount();
		}
		
		/**
		 * A real field named "fields" wins; only when no value is found does "fields" return this
		 * collection.
		 */
		public Object get(String name) throws StreamException {
			Object o = field(name);
			if(o == null && name.equals("fields"))
				return this;
			return o;
		}
		
		public Object field(String name) throws StreamException {
			return _record == null ? null : _record.getValue(name);
		}
		
		public Object field(int index) throws StreamException {
			return _record == null ? null : _record.getValue(index);
		}
		
		public FieldCollection fields() {
			return this;
		}
		
		/**
		 * A missing field definition at the index gives null.
		 */
		public String name(int index) {
			if(_record == null) return null;
			Field f = _record.getField(index);
			return f == null ? null : f.getName();
		}
		
		public int getNo() throws StreamException {
			return _record == null ? -1 : _record.getRowIndex();
		}

		public String toString() {
			StringBuffer buf = new StringBuffer(256);
			try {
				appendString("", buf);
			} catch (StreamException e) {
				throw new HTMLOutputComponentRuntimeException(e);
			}
			return buf.toString();
		}

		/**
		 * Appends one "prefix name: value" line per field. Example: prefix "" with field id = 5
		 * appends "id: 5" and a newline.
		 */
		public void appendString(String s, StringBuffer buf) throws StreamException {
			if(_record == null) return;
			
			int len = _record.getFieldCount();
			for(int i = 0; i < len; i ++) {
				Field f= _record.getField(i);
				Value v = _record.getValue(i);
				buf.append(s).append(f.getName()).append(": ").append(v.toString()).append('\n');
			}
		}

		/**
		 * Yields field values in index order from the record's current row.
		 */
		private class FieldCollectionIterator implements Iterator<Value> {
			private int _pos = 0;
			
			public boolean hasNext() {
				return _pos < _record.getFieldCount();
			}
	
			public Value next() {
				try {
					Value v = _record.getValue(_pos ++);
					if(v == null)
						throw new NoSuchElementException();
					else
						return v;
				} catch (StreamException e) {
					throw new HTMLOutputComponentRuntimeException(e);
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
		
		/**
		 * A null record iterates as empty, matching size 0.
		 */
		public Iterator<Value> iterator() {
			return _record == null ? (Iterator) new EmptyIterator() : new FieldCollectionIterator();
		}
	}
	
	/**
	 * Read-only view over a variable map; templates read a variable through get, so $flow.count
	 * looks up "count".
	 */
	public static class VelocityVariables {
		private Mapable _variables;

		public VelocityVariables(Mapable variables) {
			_variables = variables;
		}
		
		public Value get(String name) {
			return _variables.getValue(name);
		}

		/**
		 * Lists every variable as "key: value" lines sorted by key, so keys b and a print a first.
		 */
		public String toString() {
			ArrayList<String> list = new ArrayList<String>(_variables.keySet());
			Collections.sort(list);
			StringBuilder buf = new StringBuilder(256);
			for(int i = 0; i < list.size(); i ++) {
				String key = list.get(i);
				buf.append(key).append(": ").append(_variables.getValue(key)).append('\n');
			}
			return buf.toString();
		}
	}
	
	/**
	 * Bound as $sys, adding system, locale, time zone, escaping, XML, URL-encoding and regex
	 * helpers to the inherited formatting methods.
	 */
	public static class SystemService extends Formatter {
		/**
		 * Shared by all instances, so $sys.locale and $sys.timeZone return the same objects on
		 * every execute.
		 */
		private static LocaleService _localeService = new LocaleService();
		private static TimeZoneService _timezoneService = new TimeZoneService();
		
		/**
		 * Default charset of the single-argument urlencode overloads.
		 */
		private String _outputEncoding;

		public SystemService(String encoding) {
			_outputEncoding = encoding;
		}
		
		/**
		 * Gives templates read access to JVM system properties.
		 */
		public String getProperty(String key) {
			return System.getProperty(key);
		}
		
		public String getProperty(String key, String def) {
			return System.getProperty(key, def);
		}
		
		/**
		 * A new Date on each call, so repeated calls within one merge can differ.
		 */
		public Date getCurrentDate() { 
			return new Date(); 
		}

		public LocaleService getLocale() {
			return _localeService;
		}
		
		public Locale getLocale(String language, String country) {
			return _localeService.getLocale(language, country);
		}
		
		public Locale getLocale(String language, String country, String variant) {
			return _localeService.getLocale(language, country, variant);
		}

		public TimeZoneService getTimeZone() {
			return _timezoneService;
		}
		
		public TimeZone getTimeZone(String id) {
			return _timezoneService.getTimeZone(id);
		}

		/**
		 * Escapes only <, >, & and double quote; all other characters pass through. For example,
		 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		 */
		public String escape(String s) {
			if(s == null) return null;
			StringBuilder buff = new StringBuilder(s.length());
			for(int i = 0; i < s.length(); i ++) {
				char c = s.charAt(i);
				switch(c) {
				case '<':
					buff.append("&lt;");
					break;
				case '>':
					buff.append("&gt;");
					break;
				case '&':
					buff.append("&amp;");
					break;
				case '"':
					buff.append("&quot;");
					break;
				default:
					buff.append(c);
				}
			}
			return buff.toString();
		}

		/**
		 * Uses strValue of the value, whereas convertStringToDocument and urlencode use toString.
		 */
		public String escape(Value v) {
			if(v == null) return null;
			return escape(v.strValue());
		}
		
		/**
		 * Uses toString of the value as the XML text.
		 */
		public Document convertStringToDocument(Value v) {
			if(v == null) return null;
			return convertStringToDocument(v.toString());
		}
		
		/**
		 * Parses without external entities; any parse or I/O error returns null instead of
		 * throwing.
		 */
		public Document convertStringToDocument(String s) {
			if(s == null) return null;
			
			try {
			    StringReader sr = new StringReader(s);
			    SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
			    // external entities are not resolved
			    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    return builder.build(sr);
			} catch (IOException e) {
				return null;
			} catch (JDOMException e) {
				return null;
			}
		}
		
		/**
		 * Raw formatting with two-space indentation and CRLF line ends; a null document gives an
		 * empty string.
		 */
		public String convertDomToString(Document doc) {
			if(doc == null) return "";
			Format format = Format.getRawFormat();
			format.setIndent("  ");
			format.setLineSeparator("\r\n");
			return new XMLOutputter(format).outputString(doc);	
		}
		
		public String convertDomToString(Element elem) {
			if(elem == null) return "";
			Format format = Format.getRawFormat();
			format.setIndent("  ");
			format.setLineSeparator("\r\n");
			return new XMLOutputter(format).outputString(elem);	
		}
		
		/**
		 * outputXML(doc)은 indent=false로 출력한다.
		 * @param doc
		 * @return
		 */
		public String outputXML(Document doc) {
			return outputXML(doc, false);
		}
		
		/**
		 * Raw formatting keeps whitespace as read; indent adds tab indentation and CRLF line ends.
		 * A null document gives an empty string.
		 */
		public String outputXML(Document doc, boolean indent) {
			if(doc == null) return "";
			
			Format format = Format.getRawFormat();
			// Without indent the raw format is used unchanged.
			if(indent) {
				format.setIndent("\t");
				format.setLineSeparator("\r\n");
			}
			
			XMLOutputter outtter = new XMLOutputter(format);	
			return outtter.outputString(doc);	
		}
		
		/**
		 * outputXML(elem)은 indent=false로 출력한다.
		 * @param elem
		 * @return
		 */
		public String outputXML(Element elem) {
			return outputXML(elem, false);	
		}
		public String outputXML(Element elem, boolean indent) {
			if(elem == null) return "";
			
			Format format = Format.getRawFormat();
			if(indent) {
				format.setIndent("\t");
				format.setLineSeparator("\r\n");
			}
			
			XMLOutputter outtter = new XMLOutputter(format);	
			return outtter.outputString(elem);	
		}
		
		/**
		 * Every Value or String overload returns null when the text or encoding argument is null,
		 * and converts Value arguments with toString.
		 */
		public String urlencode(Value v) {
			if(v == null) return null;
			return urlencode(v.toString());
		}
		public String urlencode(Value v, Value encoding) {
			if(v == null || encoding == null) return null;
			return urlencode(v.toString(), encoding.toString());
		}
		public String urlencode(Value v, String encoding) {
			if(v == null || encoding == null) return null;
			return urlencode(v.toString(), encoding); 
		}
		/**
		 * Falls back to the output encoding set in init.
		 */
		public String urlencode(String s) {
			if(s == null) return null;
			return urlencode(s, _outputEncoding);
		}
		public String urlencode(String s, Value encoding) {
			if(s == null || encoding == null) return null;
			return urlencode(s, encoding.toString());
		}
		/**
		 * Encodes byte by byte in the given charset: letters, digits and "-_.*" stay, a space
		 * becomes "+", every other byte becomes "%" and two uppercase hex digits. Example: "a b/é"
		 * in utf-8 gives "a+b%2F%C3%A9".
		 */
		public String urlencode(String s, String encoding) {
			if(s == null || encoding == null) return null;
			try {
				StringBuilder buff = new StringBuilder(64);
				// An unknown charset name throws here and the method returns an empty string.
				byte[] b = s.getBytes(encoding);
				for(int i = 0; i < b.length; i ++) {
					byte bc = b[i];
					// Comparisons are on signed bytes, so bytes of multibyte characters, being
					// negative, never pass and are always percent-encoded.
					if(((bc >= '0') && (bc <= '9')) ||
					   ((bc >= 'A') && (bc <= 'Z')) ||
					   ((bc >= 'a') && (bc <= 'z')) ||
					   (bc == '-' || bc == '_' || bc == '.' || bc == '*'))
						buff.append((char)bc);
					else if(bc == ' ')
						buff.append('+');
					else {
						// Masking with 0xf0 and 0x0f uses the byte's low eight bits, so 0xC3
						// yields hex digits C and 3 even though the byte is negative.
						buff.append('%');
						int h = (bc & 0xf0) >> 4;
						int l = bc & 0x0f;
						buff.append((char)((h > 9) ? ('A') + h - 10 : '0' + h));
						buff.append((char)((l > 9) ? ('A') + l - 10 : '0' + l));
					}
				}
				return buff.toString();
		    } catch (Exception e) {
		    	// Any exception during encoding gives an empty string rather than null.
		    	return "";
		    }
		}
		/**
		 * A null string fails like unparsable text, with NumberFormatException.
		 */
		public int strToInt(String s) throws NumberFormatException {
			if(s == null) throw new NumberFormatException();
			return Integer.parseInt(s);
		}
		public double strToDouble(String s) throws NumberFormatException {
			if(s == null) throw new NumberFormatException();
			return Double.parseDouble(s);
		}
		/**
		 * Lets templates test for null without Velocity's own null handling.
		 */
		public boolean isNull(Object o) {
			return o == null;
		}
		
		/**
		 * 정규표현식 치환 메서드.
		 * @param s 원본문자열
		 * @param pattern 찾아야 하는 문자열. 정규표현식을 사용한다. 
		 * @param replace 치환할 문자열. perl5nameclass 치환문법을 사용하며, 치환문구에 포함된 '$'문자는 group 구문으로 인식되기 때문에 escape시켜야 한다. (예> "\\$0.00")
		 * @return 치환결과 문자열.
		 */
		public String regexpReplace(String s, String pattern, String replace) {
			// Overloads with fewer arguments default to case-sensitive, replace-all and
			// meta-character conversion enabled.
			return regexpReplace(s, pattern, replace, true, true, true);
		}
		/**
		 * 정규표현식 치환 메서드.
		 * @param s 원본문자열
		 * @param pattern 찾아야 하는 문자열. 정규표현식을 사용한다.
		 * @param replace 치환할 문자열. perl5nameclass 치환문법을 사용하며, 치환문구에 포함된 '$'문자는 group 구문으로 인식되기 때문에 escape시켜야 한다. (예> "\\$0.00")
		 * @param caseSensitive 대소문자 구별 여부
		 * @return 치환결과 문자열. 
		 */
		public String regexpReplace(String s, String pattern, String replace, boolean caseSensitive) {
			return regexpReplace(s, pattern, replace, caseSensitive, true, true);
		}
		/**
		 * 정규표현식 치환 메서드.
		 * @param s 원본문자열
		 * @param pattern 찾아야 하는 문자열. 정규표현식을 사용한다. 
		 * @param replace 치환할 문자열. perl5nameclass 치환문법을 사용하며, 치환문구에 포함된 '$'문자는 group 구문으로 인식되기 때문에 escape시켜야 한다. (예> "\\$0.00")
		 * @param caseSensitive 대소문자 구별 여부
		 * @param replaceAll 전체를 치환할 것인지.
		 * @return 치환결과 문자열. 
		 */
		public String regexpReplace(String s, String pattern, String replace, boolean caseSensitive, boolean replaceAll) {
			return regexpReplace(s, pattern, replace, caseSensitive, replaceAll, true);
		}
		/**
		 * 정규표현식 치환메서드.
		 * @param s 원본 문자열.
		 * @param pattern 찾아야할 패턴. Perl5 nameclass 정규표현식.
		 * @param replace 찾은 패턴에 적용할 텍스트. perl5nameclass 치환문법을 사용하며, 치환문구에 포함된 '$'문자는 group 구문으로 인식되기 때문에 escape시켜야 한다. (예> "\\$0.00")
		 * @param caseSensitive 대소문자 구별 여부.
		 * @param replaceAll 전체를 바꿀지 앞에서 하나만 바꿀지 설정.
		 * @param enableMetaCharacter 파라미터 pattern에 포함된 메타 캐릭터를 변환시키는 기능.
		 * @return 치환결과 문자열.
		 */
		public String regexpReplace(String s, String pattern, String replace,
				boolean caseSensitive, boolean replaceAll, boolean enableMetaCharacter) {
			// Empty input or an empty pattern returns the input unchanged, and null input returns
			// null.
			if(StringUtil.isEmpty(s)) return s;
			if(StringUtil.isEmpty(pattern)) return s;
			
			// With conversion enabled, backslash escapes in the pattern are turned into characters
			// before compiling, so a regex escape like \d must be written with a doubled
			// backslash.
			if(enableMetaCharacter) {
				pattern = replaceMetaCharacter(pattern);
			}
			
			// Only case sensitivity is mapped to a flag; no other flags are set.
			int flags = 0;
			if(!caseSensitive) 
				flags |= Pattern.CASE_INSENSITIVE;
			
			// The pattern is compiled through PatternFactory rather than Pattern.compile.
			Pattern p = PatternFactory.build(pattern, flags);
			Matcher m = p.matcher(s);
			// Converts the replacement into java.util.regex Matcher syntax before it is applied.
			String convertedReplacement = OroReplacementConverter.toMatcherReplacement( replace );
			// replaceFirst changes only the leftmost match.
			if(replaceAll) 
				return m.replaceAll(convertedReplacement);
			else 
				return m.replaceFirst(convertedReplacement);
		}
		/**
		 * Turns backslash pairs into characters: \\ gives one backslash, \r, \n and \t give
		 * carriage return, line feed and tab. Example: "a\\tb" with a literal backslash-t becomes
		 * "a", tab, "b". Any other letter after a backslash, or a trailing backslash, throws
		 * IllegalArgumentException.
		 */
		private static String replaceMetaCharacter(String s) {
			final int len = s.length();
			// Text without a backslash is returned as it is without copying.
			int idx = s.indexOf('\\');
			if(idx == -1)
				return s;
			int spos = 0;
			StringBuilder buf = new StringBuilder(len);
			while(idx != -1) {
				buf.append( s.substring(spos, idx) );
				// A backslash in the last position has no following character to convert.
				if(idx + 1 >= len)
					throw new IllegalArgumentException("Invalid Meta Character: \\");
				switch(s.charAt(idx + 1)) {
				case '\\': // escape backward slash
					buf.append('\\');
					break;
				case 'r': // return
					buf.append('\r');
					break;
				case 'n': // line feed
					buf.append('\n');
					break;
				case 't': // tab 
					buf.append('\t');
					break;
				default:
					throw new IllegalArgumentException("Invalid Meta Character: \\" + s.charAt(idx + 1));
				}
				// Skips the backslash and the character it introduced before searching again.
				spos = idx + 2;
				idx = s.indexOf('\\', spos);
			}
			// Appends the text after the last escape.
			buf.append(s.substring(spos));
			return buf.toString(); 
		}
	}
	
	/**
	 * Formatting helpers for templates. Value overloads dispatch on the value type: integers
	 * format as long, doubles as double, all other types through decimalValue. A null argument
	 * yields null and a null Value yields an empty string. Primitive and boxed numbers widen to
	 * long or double, and BigInteger and BigDecimal use ICU formatters.
	 */
	public static class Formatter {
		/* for DataTye */
		public String formatDecimal(Value v, Value s) {
			// The pattern Value is converted with toString before the String overload runs.
			if(v == null || s == null) return null;
			if(v.isNull()) return "";
			return formatDecimal(v, s.toString());
		}
		public String formatDecimal(Value v, String s) {
			if(v == null || s == null) return null;
			if(v.isNull()) return "";
			// Only the integer and double types are checked by identity; every other type goes
			// through decimalValue.
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatDecimal(v.longValue(), s);
			else if(t == Value.TYPE_DOUBLE)
				return formatDecimal(v.doubleValue(), s);
			else
				return formatDecimal(v.decimalValue(), s);
		}
		/* for Date */
		public String formatDate(Value v, String s) {
			if(v == null || s == null) return null;
			if(v.isNull()) return "";
			// The Value is converted with dateValue, and each call builds its own
			// SimpleDateFormat.
			return formatDate(v.dateValue(), s);
		}
		public String formatDate(Value v, String s, Locale locale) {
			if(v == null || s == null || locale == null) return null;
			if(v.isNull()) return "";
			return formatDate(v.dateValue(), s, locale);
		}
		public String formatDate(Value v, String s, TimeZone timezone) {
			if(v == null || s == null || timezone == null) return null;
			if(v.isNull()) return "";
			return formatDate(v.dateValue(), s, timezone);
		}
		public String formatDate(Value v, String s, TimeZone timezone, Locale locale) {
			if(v == null || s == null || timezone == null || locale == null) return null;
			if(v.isNull()) return "";
			return formatDate(v.dateValue(), s, timezone, locale);
		}
		/* for Value */
		public String formatNumber(Value v) {
			if(v == null) return null;
			if(v.isNull()) return "";
			// Formats with the default locale's number format; for example 1234567 prints as
			// "1,234,567" under an English default locale.
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatNumber(v.longValue());
			else if(t == Value.TYPE_DOUBLE)
				return formatNumber(v.doubleValue());
			else
				return formatNumber(v.decimalValue());
		}
		public String formatNumber(Value v, Locale locale) {
			if(v == null || locale == null) return null;
			if(v.isNull()) return "";
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatNumber(v.longValue(), locale);
			else if(t == Value.TYPE_DOUBLE)
				return formatNumber(v.doubleValue(), locale);
			else
				return formatNumber(v.decimalValue(), locale);
		}
		public String formatCurrency(Value v) {
			if(v == null) return null;
			if(v.isNull()) return "";
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatCurrency(v.longValue());
			else if(t == Value.TYPE_DOUBLE)
				return formatCurrency(v.doubleValue());
			else
				return formatCurrency(v.decimalValue());
		}
		public String formatCurrency(Value v, Locale locale) {
			if(v == null || locale == null) return null;
			if(v.isNull()) return "";
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatCurrency(v.longValue(), locale);
			else if(t == Value.TYPE_DOUBLE)
				return formatCurrency(v.doubleValue(), locale);
			else
				return formatCurrency(v.decimalValue(), locale);
		}
		public String formatPercent(Value v) {
			if(v == null) return null;
			if(v.isNull()) return "";
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatPercent(v.longValue());
			else if(t == Value.TYPE_DOUBLE)
				return formatPercent(v.doubleValue());
			else
				return formatPercent(v.decimalValue());
		}
		public String formatPercent(Value v, Locale locale) {
			if(v == null || locale == null) return null;
			if(v.isNull()) return "";
			Value.Type t = v.getType();
			if(t == Value.TYPE_INTEGER) 
				return formatPercent(v.longValue(), locale);
			else if(t == Value.TYPE_DOUBLE)
				return formatPercent(v.doubleValue(), locale);
			else
				return formatPercent(v.decimalValue(), locale);
		}
		/* For Date */
		public String formatDate(Date date, String s) {
			// A new SimpleDateFormat per call, in the default locale and time zone; an invalid
			// pattern throws IllegalArgumentException.
			if(date == null || s == null) return null;
			return new SimpleDateFormat(s).format(date);
		}
		public String formatDate(Date date, String s, Locale locale) {
			if(date == null || s == null) return null;
			return new SimpleDateFormat(s, locale).format(date);
		}
		public String formatDate(Date date, String s, TimeZone timezone) {
			if(date == null || s == null || timezone == null) return null;
			DateFormat f = new SimpleDateFormat(s);
			f.setTimeZone(timezone);
			return f.format(date);
		}
		public String formatDate(Date date, String s, TimeZone timezone, Locale locale) {
			if(date == null || s == null || timezone == null || locale == null) return null;
			DateFormat f = new SimpleDateFormat(s, locale);
			f.setTimeZone(timezone);
			return f.format(date);
		}
		/* For DataType */
		public String formatDecimal(byte value, String s) {
			if(s == null) return null;
			return formatDecimal(( long ) value, s);
		}
		public String formatDecimal(short value, String s) {
			if(s == null) return null;
			return formatDecimal(( long ) value, s);
		}
		public String formatDecimal(int value, String s) {
			if(s == null) return null;
			return formatDecimal(( long ) value, s);
		}
		/**
		 * DecimalFormat applies the pattern with the default locale's symbols: under an English
		 * locale 1234 with "#,##0.00" gives "1,234.00".
		 */
		public String formatDecimal(long value, String s) {
			if(s == null) return null;
			return new DecimalFormat(s).format(value);
		}
		public String formatDecimal(float value, String s) {
			if(s == null) return null;
			return formatDecimal(( double ) value, s);
		}
		public String formatDecimal(double value, String s) {
			if(s == null) return null;
			return new DecimalFormat(s).format(value);
		}
		public String formatDecimal(Byte value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.byteValue(), s);
		}
		public String formatDecimal(Short value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.shortValue(), s);
		}
		public String formatDecimal(Integer value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.intValue(), s);
		}
		public String formatDecimal(Long value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.longValue(), s);
		}
		public String formatDecimal(Float value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.floatValue(), s);
		}
		public String formatDecimal(Double value, String s) {
			if(value == null || s == null) return null;
			return formatDecimal(value.doubleValue(), s);
		}
		/**
		 * ICU's DecimalFormat formats BigInteger and BigDecimal without first converting them to
		 * double or long.
		 */
		public String formatDecimal(BigInteger value, String s) {
			if(value == null || s == null) return null;
			return new com.ibm.icu.text.DecimalFormat(s).format(value);
		}
		public String formatDecimal(BigDecimal value, String s) {
			if(value == null || s == null) return null;
			return new com.ibm.icu.text.DecimalFormat(s).format(value);
		}
		/* For Default */
		public String formatNumber(byte value) {
			return formatNumber(( long ) value);
		}
		public String formatNumber(short value) {
			return formatNumber(( long ) value);
		}
		public String formatNumber(int value) {
			return formatNumber(( long ) value);
		}
		/**
		 * Uses the default locale's general number format on each call.
		 */
		public String formatNumber(long value) {
			return NumberFormat.getInstance().format(value);
		}
		public String formatNumber(float value) {
			return formatNumber(( double ) value);
		}
		/**
		 * The default number format rounds to its maximum fraction digits, three for
		 * NumberFormat.getInstance, so 1.23456 prints as "1.235" under an English locale.
		 */
		public String formatNumber(double value) {
			return NumberFormat.getInstance().format(value);
		}
		public String formatNumber(Byte value) {
			if(value == null) return null;
			return formatNumber(value.byteValue());
		}
		public String formatNumber(Short value) {
			if(value == null) return null;
			return formatNumber(value.shortValue());
		}
		public String formatNumber(Integer value) {
			if(value == null) return null;
			return formatNumber(value.intValue());
		}
		public String formatNumber(Long value) {
			if(value == null) return null;
			return formatNumber(value.longValue());
		}
		public String formatNumber(Float value) {
			if(value == null) return null;
			return formatNumber(value.floatValue());
		}
		public String formatNumber(Double value) {
			if(value == null) return null;
			return formatNumber(value.doubleValue());
		}
		public String formatNumber(BigInteger value) {
			if(value == null) return null;
			// ICU's NumberFormat handles big values at full precision.
			return com.ibm.icu.text.NumberFormat.getInstance().format(value);
		}
		public String formatNumber(BigDecimal value) {
			if(value == null) return null;
			return com.ibm.icu.text.NumberFormat.getInstance().format(value);
		}
		/* For Locale */
		public String formatNumber(byte value, Locale locale) {
			if(locale == null) return null;
			return formatNumber(( long ) value, locale);
		}
		public String formatNumber(short value, Locale locale) {
			if(locale == null) return null;
			return formatNumber(( long ) value, locale);
		}
		public String formatNumber(int value, Locale locale) {
			if(locale == null) return null;
			return formatNumber(( long ) value, locale);
		}
		/**
		 * Every locale overload returns null for a null locale before formatting.
		 */
		public String formatNumber(long value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getInstance(locale).format(value);
		}
		public String formatNumber(float value, Locale locale) {
			if(locale == null) return null;
			return formatNumber(( double ) value, locale);
		}
		public String formatNumber(double value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getInstance(locale).format(value);
		}
		public String formatNumber(Byte value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.byteValue(), locale);
		}
		public String formatNumber(Short value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.shortValue(), locale);
		}
		public String formatNumber(Integer value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.intValue(), locale);
		}
		public String formatNumber(Long value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.longValue(), locale);
		}
		public String formatNumber(Float value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.floatValue(), locale);
		}
		public String formatNumber(Double value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatNumber(value.doubleValue(), locale);
		}
		public String formatNumber(BigInteger value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getInstance(locale).format(value);
		}
		public String formatNumber(BigDecimal value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getInstance(locale).format(value);
		}
		/* For Default */
		public String formatCurrency(byte value) {
			return formatCurrency(( long ) value);
		}
		public String formatCurrency(short value) {
			return formatCurrency(( long ) value);
		}
		public String formatCurrency(int value) {
			return formatCurrency(( long ) value);
		}
		/**
		 * Uses the default locale's currency format, so symbol and digits follow that locale.
		 */
		public String formatCurrency(long value) {
			return NumberFormat.getCurrencyInstance().format(value);
		}
		public String formatCurrency(float value) {
			return formatCurrency(( double ) value);
		}
		public String formatCurrency(double value) {
			return NumberFormat.getCurrencyInstance().format(value);
		}
		public String formatCurrency(Byte value) {
			if(value == null) return null;
			return formatCurrency(value.byteValue());
		}
		public String formatCurrency(Short value) {
			if(value == null) return null;
			return formatCurrency(value.shortValue());
		}
		public String formatCurrency(Integer value) {
			if(value == null) return null;
			return formatCurrency(value.intValue());
		}
		public String formatCurrency(Long value) {
			if(value == null) return null;
			return formatCurrency(value.longValue());
		}
		public String formatCurrency(Float value) {
			if(value == null) return null;
			return formatCurrency(value.floatValue());
		}
		public String formatCurrency(Double value) {
			if(value == null) return null;
			return formatCurrency(value.doubleValue());
		}
		/**
		 * ICU's currency instance is used for big values, following its default locale.
		 */
		public String formatCurrency(BigInteger value) {
			if(value == null) return null;
			return com.ibm.icu.text.NumberFormat.getCurrencyInstance().format(value);
		}
		public String formatCurrency(BigDecimal value) {
			if(value == null) return null;
			return com.ibm.icu.text.NumberFormat.getCurrencyInstance().format(value);
		}
		/* For Locale */
		public String formatCurrency(byte value, Locale locale) {
			if(locale == null) return null;
			return formatCurrency(( long ) value, locale);
		}
		public String formatCurrency(short value, Locale locale) {
			if(locale == null) return null;
			return formatCurrency(( long ) value, locale);
		}
		public String formatCurrency(int value, Locale locale) {
			if(locale == null) return null;
			return formatCurrency(( long ) value, locale);
		}
		public String formatCurrency(long value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getCurrencyInstance(locale).format(value);
		}
		public String formatCurrency(float value, Locale locale) {
			if(locale == null) return null;
			return formatCurrency(( double ) value, locale);
		}
		public String formatCurrency(double value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getCurrencyInstance(locale).format(value);
		}
		public String formatCurrency(Byte value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.byteValue(), locale);
		}
		public String formatCurrency(Short value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.shortValue(), locale);
		}
		public String formatCurrency(Integer value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.intValue(), locale);
		}
		public String formatCurrency(Long value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.longValue(), locale);
		}
		public String formatCurrency(Float value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.floatValue(), locale);
		}
		public String formatCurrency(Double value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatCurrency(value.doubleValue(), locale);
		}
		public String formatCurrency(BigInteger value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getCurrencyInstance(locale).format(value);
		}
		public String formatCurrency(BigDecimal value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getCurrencyInstance(locale).format(value);
		}
		/* For Default */
		public String formatPercent(byte value) {
			return formatPercent(( long ) value);
		}
		public String formatPercent(short value) {
			return formatPercent(( long ) value);
		}
		public String formatPercent(int value) {
			return formatPercent(( long ) value);
		}
		/**
		 * Percent formats multiply by 100, so 1 prints as "100%" and a double 0.25 prints as
		 * "25%".
		 */
		public String formatPercent(long value) {
			return NumberFormat.getPercentInstance().format(value);
		}
		public String formatPercent(float value) {
			return formatPercent(( double ) value);
		}
		/**
		 * A double such as 0.256 rounds to "26%", since the percent format shows no fraction
		 * digits by default.
		 */
		public String formatPercent(double value) {
			return NumberFormat.getPercentInstance().format(value);
		}
		public String formatPercent(Byte value) {
			if(value == null) return null;
			return formatPercent(value.byteValue());
		}
		public String formatPercent(Short value) {
			if(value == null) return null;
			return formatPercent(value.shortValue());
		}
		public String formatPercent(Integer value) {
			if(value == null) return null;
			return formatPercent(value.intValue());
		}
		public String formatPercent(Long value) {
			if(value == null) return null;
			return formatPercent(value.longValue());
		}
		public String formatPercent(Float value) {
			if(value == null) return null;
			return formatPercent(value.floatValue());
		}
		public String formatPercent(Double value) {
			if(value == null) return null;
			return formatPercent(value.doubleValue());
		}
		public String formatPercent(BigInteger value) {
			if(value == null) return null;
			return com.ibm.icu.text.NumberFormat.getPercentInstance().format(value);
		}
		public String formatPercent(BigDecimal value) {
			if(value == null) return null;
			return com.ibm.icu.text.NumberFormat.getPercentInstance().format(value);
		}
		/* For Locale */
		public String formatPercent(byte value, Locale locale) {
			if(locale == null) return null;
			return formatPercent(( long ) value, locale);
		}
		public String formatPercent(short value, Locale locale) {
			if(locale == null) return null;
			return formatPercent(( long ) value, locale);
		}
		public String formatPercent(int value, Locale locale) {
			if(locale == null) return null;
			return formatPercent(( long ) value, locale);
		}
		/**
		 * Same multiplication by 100 with the locale's percent symbol and grouping.
		 */
		public String formatPercent(long value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getPercentInstance(locale).format(value);
		}
		public String formatPercent(float value, Locale locale) {
			if(locale == null) return null;
			return formatPercent(( double ) value, locale);
		}
		public String formatPercent(double value, Locale locale) {
			if(locale == null) return null;
			return NumberFormat.getPercentInstance(locale).format(value);
		}
		public String formatPercent(Byte value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.byteValue(), locale);
		}
		public String formatPercent(Short value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.shortValue(), locale);
		}
		public String formatPercent(Integer value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.intValue(), locale);
		}
		public String formatPercent(Long value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.longValue(), locale);
		}
		public String formatPercent(Float value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.floatValue(), locale);
		}
		public String formatPercent(Double value, Locale locale) {
			if(value == null || locale == null) return null;
			return formatPercent(value.doubleValue(), locale);
		}
		public String formatPercent(BigInteger value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getPercentInstance(locale).format(value);
		}
		public String formatPercent(BigDecimal value, Locale locale) {
			if(value == null || locale == null) return null;
			return com.ibm.icu.text.NumberFormat.getPercentInstance(locale).format(value);
		}
	}
	
	/**
	 * getUtc and getGmt return the zone for an empty id, which TimeZone resolves to GMT.
	 */
	public static class TimeZoneService {
		/**
		 * Created once and returned by both getUtc and getGmt.
		 */
		private static TimeZone _utc = TimeZone.getTimeZone("");
		
		public TimeZone getDefault() {
			return TimeZone.getDefault();
		}
		public TimeZone getUtc() {
			return _utc;
		}
		public TimeZone getGmt() {
			return _utc;
		}
		/**
		 * Unknown ids follow TimeZone.getTimeZone and give GMT instead of failing; null gives
		 * null.
		 */
		public TimeZone getTimeZone(String id) {
			if(id == null) return null;
			return TimeZone.getTimeZone(id);
		}
	}
	
	/**
	 * Getter-per-constant form, so templates reach the JDK locale constants as properties, for
	 * example $sys.locale.US.
	 */
	public static class LocaleService {
		public Locale getCANADA() { return Locale.CANADA; }
		public Locale getCANADA_FRENCH() { return Locale.CANADA_FRENCH; }
		public Locale getCHINA() { return Locale.CHINA; }
		public Locale getCHINESE() { return Locale.CHINESE; }
		public Locale getENGLISH() { return Locale.ENGLISH; }
		public Locale getFRANCE() { return Locale.FRANCE; }
		public Locale getFRENCH() { return Locale.FRENCH; }
		public Locale getGERMAN() { return Locale.GERMAN; }
		public Locale getGERMANY() { return Locale.GERMANY; }
		public Locale getITALIAN() { return Locale.ITALIAN; }
		public Locale getITALY() { return Locale.ITALY; }
		public Locale getJAPAN() { return Locale.JAPAN; }
		public Locale getJAPANESE() { return Locale.JAPANESE; }
		public Locale getKOREA() { return Locale.KOREA; }
		public Locale getKOREAN() { return Locale.KOREAN; }
		public Locale getPRC() { return Locale.PRC; }
		public Locale getSIMPLIFIED_CHINESE() { return Locale.SIMPLIFIED_CHINESE; }
		public Locale getTAIWAN() { return Locale.TAIWAN; }
		public Locale getTRADITIONAL_CHINESE() { return Locale.TRADITIONAL_CHINESE; }
		public Locale getUK() { return Locale.UK; }
		public Locale getUS() { return Locale.US; }

		/**
		 * The JVM default locale at the time of the call.
		 */
		public Locale getDefault() {
			return Locale.getDefault();
		}
		
		/**
		 * A null part gives null instead of a Locale.
		 */
		public Locale getLocale(String language, String country) {
			if(language == null || country == null) return null;
			return new Locale(language, country);
		}
		
		public Locale getLocale(String language, String country, String variant) {
			if(language == null || country == null || variant == null) return null;
			return new Locale(language, country, variant);
		}
	}
	
	/**
	 * Unchecked carrier for exceptions thrown inside Iterator and toString methods, which cannot
	 * declare checked ones; execute catches it and reports the carried exception.
	 */
	private static class HTMLOutputComponentRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 7379726848590163881L;
		private Exception _e;
		/**
		 * Only the carried exception is stored; getException returns it to execute.
		 */
		public HTMLOutputComponentRuntimeException(Exception e) {
			_e = e;
		}
		public Exception getException() {
			return _e;
		}
	}
}
