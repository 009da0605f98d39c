/*
 * Reads an XML logging configuration whose root must be logconf and applies it to a logger
 * repository. Renderer elements register renderers first, then each category and logger element
 * sets the level, additivity and appenders of its logger. Appenders are built only when a logger
 * names them, by searching the document's appender elements by name, and are cached per
 * configurator instance so that one name yields one shared appender. The names default and null
 * skip that search and return process-wide console and null appenders, which are created lazily
 * under a shared lock and reset by every doConfigure call. Appenders, layouts, filters and error
 * handlers are all created reflectively from class names and filled through PropertySetter, with
 * activate called after their properties are set.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.log.Appender;
import com.pelvonia.log.BasicConfigurator;
import com.pelvonia.log.Layout;
import com.pelvonia.log.Level;
import com.pelvonia.log.LogManager;
import com.pelvonia.log.config.PropertySetter;
import com.pelvonia.log.helpers.OptionConverter;
import com.pelvonia.log.or.RendererMap;
import com.pelvonia.log.spi.AppenderAttachable;
import com.pelvonia.log.spi.Configurator;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.Filter;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.RendererSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * Each instance keeps its own appender cache, and the static configure methods create a new
 * instance per call, so each configuration builds fresh appenders for the same names.
 */
public class AConfigurator extends BasicConfigurator implements Configurator {
	
	public static final String DEFAULT_APPENDERNAME = "default";
	public static final String DEFAULT_APPENDERHOST = "localhost";
	/**
	 * Used as the socket port when a category gives a host attribute but no port.
	 */
	public static final String DEFAULT_APPENDERPORT = Integer.toString(29898);
	
	/**
	 * Class instantiated by createSocketAppender for the host and port attributes of a category.
	 */
	public static final String DEFAULT_APPENDERCLASS = "com.pelvonia.log.net.SocketAppender";
	
	/**
	 * Layout class used for every pattern given as a plain string, through getDefaultLayout.
	 */
	public static final String DEFAULT_LAYOUTCLASS = "com.pelvonia.asteria.log.PatternLayout";
	
	/**
	 * Reserved appender name: findAppender returns the shared null appender for it instead of
	 * searching the document.
	 */
	public static final String NULL_APPENDERNAME = "null";
	public static final String NULL_APPENDERCLASS = "com.pelvonia.asteria.log.NullAppender";

	
	/**
	 * Param name whose relative value setAppenderParameter resolves against the data directory.
	 */
	private static final String APPENDER_PARAM_FILE = "File";
	
	
	/**
	 * Counts the socket appenders created in this process to give each a distinct name; it is
	 * static and never reset, so the numbering continues across reconfigurations.
	 */
	private static int _socketappendernum = 0;
	
	private static Appender _defaultAppender = null;
	private static Appender _nullAppender = null;
	/**
	 * Guards both shared appenders; doConfigure clears them under this same lock, so the next
	 * lookup builds a new instance.
	 */
	private static Object _defaultAppenderMutex = new Object();
	
	/**
	 * Appenders built from appender elements, keyed by name; a second reference to the same name
	 * reuses the instance instead of parsing the element again.
	 */
	private Map<String, Appender> _appendermap = new HashMap<String, Appender>();
	
	/**
	 * Creates the console appender on first use and returns that same instance until doConfigure
	 * clears it.
	 */
	public static Appender getDefaultAppender() throws LogException
	{
		synchronized(_defaultAppenderMutex) {
			if (_defaultAppender == null) {
				_defaultAppender = createConsoleAppender();
			}
			
			return _defaultAppender;
		}
	}

	public static Appender getNullAppender() throws LogException
	{
		synchronized(_defaultAppenderMutex) {
			if (_nullAppender == null) {
				_nullAppender = createNullAppender();
			}
			
			return _nullAppender;
		}
	}
	
	/**
	 * Instantiates the pattern layout class reflectively and sets its ConversionPattern; any
	 * reflection or setter failure surfaces as LogException.
	 */
	public static Layout getDefaultLayout(String pattern) throws LogException
	{
		try {
			Layout layout = (Layout) Class.forName(DEFAULT_LAYOUTCLASS).getDeclaredConstructor( ).newInstance( );
			
			PropertySetter propSetter = new PropertySetter(layout);
			propSetter.setProperty("ConversionPattern", pattern);
			propSetter.activate();
			
			return layout;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	public AConfigurator()
	{
		
		super();
	}

	/**
	 * Only an IOException from opening or closing the URL stream is wrapped, because
	 * doConfigure(InputStream, ...) reports its own errors by printing them.
	 */
	public static void configure(URL url) throws LogException
	{
		try (InputStream is = url.openStream()) {
			new AConfigurator().doConfigure(is, LogManager.getLoggerRepository());
		} catch (IOException e) {
			throw new LogException(e);
		}
	}

	/**
	 * Reads the file at the given path (relative paths against the working directory) into the
	 * current repository. Unlike doConfigure(String, ...), the name is not looked up through
	 * ResourceManager, so this also works in client programs.
	 */
	public static void configure(String filename) throws LogException
	{
		try (InputStream is = new FileInputStream(filename)) {
			new AConfigurator().doConfigure(is, LogManager.getLoggerRepository());
		} catch (IOException e) {
			throw new LogException(e);
		}
	}

	/**
	 * Resolves the name through ResourceManager; any failure, including one from the lookup
	 * itself, becomes a LogException.
	 */
	public void doConfigure(String filename, LoggerRepository hierarchy) throws LogException
	{
		try(InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null);) {
			doConfigure(is, hierarchy);
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	/**
	 * Errors here are printed rather than thrown, because the overridden signature declares no
	 * checked exception.
	 */
	@Override
	public void doConfigure(URL url, LoggerRepository hierarchy)
	{
		try (InputStream is = url.openStream()) {
			doConfigure(is, hierarchy);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parse failures, a wrong root element included, are printed and swallowed, so a caller cannot
	 * tell that configuration failed.
	 */
	@Override
	public void doConfigure(InputStream is, LoggerRepository hierarchy)
	{

		try {
			
			// Cleared first so that the names default and null resolve to fresh appenders for this
			// configuration, not to the ones attached to loggers before.
			synchronized(_defaultAppenderMutex) {
				_defaultAppender = null;
				_nullAppender = null;
			}
			
			// Names Xerces explicitly as the SAX parser and turns validation off.
			SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
			// do not resolve external entities or load external DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(is);
			
			parse(doc.getRootElement(), hierarchy);
			
		} catch(LogException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Children are handled in a fixed order: renderers, then category elements, then logger
	 * elements. If both kinds name the same logger, the logger element is applied last, and its
	 * appenders and additivity replace the earlier ones. Appender elements are not walked here;
	 * they are parsed only when referenced.
	 */
	protected void parse(Element elem, LoggerRepository hierarchy) throws LogException
	{
		if (!elem.getName().equals("logconf")) {
			throw new LogException("Root element is not a <logconf> element.");
		}				
	
		List<Element> nl = null;
		
		// renderer source 분석
		nl = elem.getChildren("renderer");
		if (nl != null && nl.size() > 0) {
			Iterator<Element> it = nl.iterator();
			while(it.hasNext()) {
				Element em = it.next();
				parseRenderer(em, hierarchy);
			}
		}
		
		nl = elem.getChildren("category");
		if (nl != null && nl.size() > 0) {
			Iterator<Element> it = nl.iterator();
			while(it.hasNext()) {
				Element em = it.next();
				parseCategory(em, hierarchy);
			}
		}

		/* <logger> elements are handled the same way as <category> */
		nl = elem.getChildren("logger");
		if (nl != null && nl.size() > 0) {
			Iterator<Element> it = nl.iterator();
			while(it.hasNext()) {
				Element em = it.next();
				parseCategory(em, hierarchy);
			}
		}
	}
	
	
	/**
	 * Registers a renderer only when both attributes are present and the repository supports
	 * renderers; otherwise the element is skipped without notice.
	 */
	protected void parseRenderer(Element elem, LoggerRepository hierarchy) throws LogException
	{
		String renderingClass = elem.getAttributeValue("renderingClass");
		String renderedClass = elem.getAttributeValue("renderedClass");
		
		if (renderingClass != null && renderedClass != null) {
			if (hierarchy instanceof RendererSupport) {
				RendererMap.addRenderer(
						(RendererSupport) hierarchy, 
						subst(renderingClass), 
						subst(renderedClass));
			}
		}
	}
	
	/**
	 * Resolves the ref attribute of an appender-ref element; a missing or empty ref gives null,
	 * which callers skip.
	 */
	protected Appender findAppender(Element elem) throws LogException
	{
		synchronized(_appendermap) {
		
			String appendername = elem.getAttributeValue("ref");
			if (appendername != null && appendername.length() > 0) {
				
				appendername = subst(appendername);
				
				return findAppender(appendername, elem);
			}
		}
		
		return null;
	}
	
	/**
	 * Resolution order is the reserved names default and null, then the cache, then the first
	 * appender element in the document with a matching name; an unknown name gives null. Example:
	 * two categories both naming file1 get the same instance, because the second lookup hits the
	 * cache.
	 */
	protected Appender findAppender(String appendername, Element elem) throws LogException
	{
		if (appendername.equals(DEFAULT_APPENDERNAME)) {
			
			return getDefaultAppender();
		}
		
		if (appendername.equals(NULL_APPENDERNAME)) {
			
			return getNullAppender();
		}
		
		synchronized(_appendermap) {
		
			Appender appender = _appendermap.get(appendername);
			
			if (appender != null) {
				
				return appender;
			}
			else {
				
				// Searches the whole document, so an appender definition may sit anywhere among
				// the root's direct children, before or after the logger that refers to it.
				Element root =  elem.getDocument().getRootElement();
				
				List<Element> nl = root.getChildren("appender");
				if (nl != null && nl.size() > 0) {
					Iterator<Element> it = nl.iterator();
					while(it.hasNext()) {
						Element appenderElem = it.next();
						String name = appenderElem.getAttributeValue("name");
						
						if (name != null && name.equals(appendername)) {
							
							appender = parseAppender(appenderElem);
							
							_appendermap.put(appendername, appender);
							
							return appender;
						}
						
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null unless both class and name are non-empty. The layout attribute is applied
	 * first, so a nested layout element, handled later, replaces it. Children are processed in
	 * document order, unrecognised tags are ignored, and activate runs only after all params,
	 * layouts and filters are in place.
	 */
	protected Appender parseAppender(Element elem) throws LogException
	{
		String classname = subst(elem.getAttributeValue("class"));
		String name = elem.getAttributeValue("name");
		
		if (classname != null && classname.length() > 0 && 
			name != null && name.length() > 0) {
		
			try {
				Appender appender = (Appender) Class.forName(classname).getDeclaredConstructor( ).newInstance( );
				appender.setName(name);
				
				String layoutStr = subst(elem.getAttributeValue("layout"));
				if (layoutStr != null && layoutStr.length() > 0) {
					Layout layout = getDefaultLayout(layoutStr);
					if (layout != null) appender.setLayout(layout);
				}
				
				PropertySetter propSetter = new PropertySetter(appender);
				
				List<Element> nl = elem.getChildren();
				if (nl != null && nl.size() > 0) {
					Iterator<Element> it = nl.iterator();
					while(it.hasNext()) {
						Element em = it.next();
						String tagname = em.getName();
						if (tagname.equals("param")) {
							
							setAppenderParameter(em, propSetter);	
						} 
						else if (tagname.equals("layout")) {
							
							Layout layout = parseLayout(em);
							if (layout != null) appender.setLayout(layout);
						} 
						else if (tagname.equals("filter")) {
							
							parseFilter(em, appender);		
						} 
						else if (tagname.equals("errorHandler")) {
							
							parseErrorHandler(em, appender);
						} 
						else if (tagname.equals("appender-ref")) {
							
							// Nested references take effect only when this appender can hold other
							// appenders; otherwise appender-ref children are ignored.
							if (appender instanceof AppenderAttachable) {
								
								Appender ap = findAppender(em);
								if (ap != null) ((AppenderAttachable)appender).addAppender(ap);
							}
						} 
						else if (tagname.equals("accept")) {
							
							// Both strings and regexp may be given on one element; each adds its
							// own filter, the strings filter first.
							String s = em.getAttributeValue("strings");
							if (s != null && s.length() > 0) {
								
								Filter filter = createStringsFilter(s, true);
								if (filter != null) appender.addFilter(filter);
							}

							s = em.getAttributeValue("regexp");
							if (s != null && s.length() > 0) {
								
								Filter filter = createRegexpFilter(s, true);
								if (filter != null) appender.addFilter(filter);
							}
								
						} 
						else if (tagname.equals("deny")) {
							
							String s = em.getAttributeValue("strings");
							if (s != null && s.length() > 0) {
								
								Filter filter = createStringsFilter(s, false);
								if (filter != null) appender.addFilter(filter);
							}
							
							s = em.getAttributeValue("regexp");
							if (s != null && s.length() > 0) {
								
								Filter filter = createRegexpFilter(s, false);
								if (filter != null) appender.addFilter(filter);
							}
						}		
					}
				}
				
				propSetter.activate();
	
				return appender;
			} catch(LogException e) {
				throw e;
			} catch(Exception e) {
				throw new LogException(e);
			}
		}
		
		return null;
	}
	
	/**
	 * Without a class attribute the appender's error handler is left unchanged.
	 */
	protected void parseErrorHandler(Element elem, Appender appender) throws LogException
	{
		try {
			String classname = elem.getAttributeValue("class");
			if (classname != null && classname.length() > 0) {
				
				ErrorHandler eh = (ErrorHandler) Class.forName(classname).getDeclaredConstructor( ).newInstance( );
				
				PropertySetter propSetter = new PropertySetter(eh);
				
				List<Element> nl = elem.getChildren("param");
				if (nl != null && nl.size() > 0) {
					Iterator<Element> it = nl.iterator();
					while(it.hasNext()) {
						Element em = it.next();
						setParameter(em, propSetter);					
					}
				}
				
				propSetter.activate();
				
				appender.setErrorHandler(eh);
			}
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	protected void parseFilter(Element elem, Appender appender) throws LogException
	{
		try {
			String classname = elem.getAttributeValue("class");
			if (classname != null && classname.length() > 0) {
				
				// The filter is added to the appender only after its params are set and activate
				// has run.
				Filter filter = (Filter) Class.forName(classname).getDeclaredConstructor( ).newInstance( );
				
				PropertySetter propSetter = new PropertySetter(filter);
				
				List<Element> nl = elem.getChildren("param");
				if (nl != null && nl.size() > 0) {
					Iterator<Element> it = nl.iterator();
					while(it.hasNext()) {
						Element em = it.next();
						setParameter(em, propSetter);					
					}
				}
				
				propSetter.activate();
				
				appender.addFilter(filter);
			}
		} catch(Exception e) {
			throw new LogException(e);
		}
	}

	/**
	 * A class attribute takes precedence; without it a pattern attribute builds the default
	 * pattern layout; with neither, null is returned and the caller keeps the existing layout.
	 */
	protected Layout parseLayout(Element elem) throws LogException
	{
		try {
			String classname = elem.getAttributeValue("class");
			if (classname != null && classname.length() > 0) {
				
				Layout layout = (Layout) Class.forName(classname).getDeclaredConstructor( ).newInstance( );
				
				PropertySetter propSetter = new PropertySetter(layout);
				
				List<Element> nl = elem.getChildren("param");
				if (nl != null && nl.size() > 0) {
					Iterator<Element> it = nl.iterator();
					while(it.hasNext()) {
						Element em = it.next();
						setParameter(em, propSetter);
					}
				}
				
				propSetter.activate();
				
				return layout;
			}
			else {
				String pattern = elem.getAttributeValue("pattern");
				if (pattern != null && pattern.length() > 0) {
					
					return getDefaultLayout(pattern);
				}
			}
			
		} catch(LogException e) {
			throw e;
		} catch(Exception e) {
			throw new LogException(e);
		}
		
		return null;
	}
	
	/**
	 * An empty name selects the root logger, and a missing name makes the element be skipped.
	 */
	protected void parseCategory(Element elem, LoggerRepository hierarchy) throws LogException
	{
		String name = elem.getAttributeValue("name");
		
		if (name == null) return;
		
		com.pelvonia.log.Logger cat;
		boolean bRoot = false;
		
		if (name.length() == 0) {
			cat = hierarchy.getRootLogger();
			bRoot = true;
		}
		else {
			cat = hierarchy.getLogger(name);
		}
		
		// Locks the logger while its level, additivity and appenders are replaced.
		synchronized(cat) {

			// The level attribute takes precedence; priority is read only when level is absent.
			String priStr = elem.getAttributeValue("level");
			if (priStr == null) {
				priStr = elem.getAttributeValue("priority");
			}
			
			priStr = subst(priStr);
			
			if (priStr != null && priStr.length() > 0) {
				// inherited or null clears the level so that it comes from the parent; on the root
				// logger the level is left unchanged. Any other text is converted with DEBUG
				// passed as the fallback.
				if ("inherited".equalsIgnoreCase(priStr) || "null".equalsIgnoreCase(priStr)) {
					if (!bRoot) {
						cat.setLevel(null);
					}
				} else {					
					cat.setLevel(OptionConverter.toLevel(priStr, Level.DEBUG) );
				}
			}
				
			// false is the fallback, so a logger without this attribute does not forward events to
			// its parents' appenders.
			boolean additivity = OptionConverter.toBoolean(subst(elem.getAttributeValue("additivity")), false);
			cat.setAdditivity(additivity);
			
			// Existing appenders are dropped so that reconfiguring replaces them instead of adding
			// duplicates; the appender attribute, host and port, and appender-ref children are
			// then added in that order.
			cat.removeAllAppenders();
			
			String appenderStr = subst(elem.getAttributeValue("appender"));
			if (appenderStr != null && appenderStr.length() > 0) {
				
				// Names may be separated by whitespace, commas, semicolons or colons; for example
				// "file1, console;default" gives three lookups, and names that are not found are
				// skipped.
				StringTokenizer tokenizer = new StringTokenizer(appenderStr, " \t\n\r\f,;:");
				while(tokenizer.hasMoreTokens()) {
					
					Appender appender = findAppender(tokenizer.nextToken(), elem);
					if (appender != null) cat.addAppender(appender);
				}
			}
			
			// host / port attributes add a socket appender
			String hostStr = subst(elem.getAttributeValue("host"));
			String portStr = subst(elem.getAttributeValue("port"));
			
			// Either attribute alone enables a socket appender, and the missing one takes the
			// default host or port; for example port=4000 alone gives localhost with port 4000.
			if ((	(hostStr != null && hostStr.length() > 0) 
					|| (portStr != null && portStr.length() > 0)	) 
					) {
			
				if (hostStr == null || hostStr.length() == 0) {
					hostStr = DEFAULT_APPENDERHOST;
				}

				if (portStr == null || portStr.length() == 0) {
					portStr = DEFAULT_APPENDERPORT;
				}
				
				// A new socket appender is created for each such element; it is not cached under a
				// name.
				Appender appender = createSocketAppender(hostStr, portStr);
				
				cat.addAppender(appender);
			}
			
			
			List<Element> nl = elem.getChildren("appender-ref");
			if (nl != null && nl.size() > 0) {
				Iterator<Element> it = nl.iterator();
				while(it.hasNext()) {
					Element em = it.next();
					
					Appender appender = findAppender(em);
					if (appender != null) cat.addAppender(appender);
				}
			}
	
			// Param children set bean properties on the logger itself.
			PropertySetter propSetter = new PropertySetter(cat);
			
			nl = elem.getChildren("param");
			if (nl != null && nl.size() > 0) {
				Iterator<Element> it = nl.iterator();
				while(it.hasNext()) {
					Element em = it.next();
					setParameter(em, propSetter);					
				}
			}
				
			propSetter.activate();
			
		}
	}

	/**
	 * Elements that lack either name or value are skipped.
	 */
	protected void setParameter(Element elem, PropertySetter propSetter)
	{
		String name =  elem.getAttributeValue("name");
		String value = elem.getAttributeValue("value");
		
		if (name != null && value != null) {
			setProperty(propSetter, name, value);
		}
	}
	
	private void setProperty(PropertySetter propSetter, String name, String value)
	{
		// Escape sequences in the value are converted before variable substitution; the name is
		// substituted as well.
		propSetter.setProperty(subst(name), subst(OptionConverter.convertSpecialChars(value)));
	}
	
	/**
	 * A relative File value is placed under the data directory, with every backslash in the joined
	 * path turned into a forward slash; an absolute path passes unchanged. The absolute-path check
	 * sees the raw value, before variable substitution.
	 */
	private void setAppenderParameter(Element elem, PropertySetter propSetter)
	{
		String name =  elem.getAttributeValue("name");
		String value = elem.getAttributeValue("value");
		
		if (name != null && value != null) {
			
			if (name.equals(APPENDER_PARAM_FILE)) {
				
				File testFile = new File(value);
				
				if (! testFile.isAbsolute()) {
					
					value = PathManager.getDataDirPath() + PathManager.separator + value;
					
					value = value.replaceAll("\\\\", "/");
				}
				
				testFile = null;
				
				setProperty(propSetter, name, value);
			}
			else {			
				setProperty(propSetter, name, value);
			}
		}

	}
	

	/**
	 * Builds an unnamed console appender with a fixed, timestamped pattern layout.
	 */
	protected static Appender createConsoleAppender() throws LogException
	{
		try {
			Appender appender = (Appender) Class.forName("com.pelvonia.log.ConsoleAppender").getDeclaredConstructor( ).newInstance( );
			
			String layoutstr = "[%d{yyyy-MM-dd'T'HH:mm:ss.SSS zzz}] %-5p [%s,%c{1},%t] %m%n";
			
			Layout layout = getDefaultLayout(layoutstr);
			
			appender.setLayout(layout);
			
			PropertySetter setter = new PropertySetter(appender);
			setter.activate();
			
			return appender;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	/**
	 * Names the first socket appender default, the second default1, the third default2 and so on.
	 * The name default does not make this appender reachable through findAppender, which maps
	 * default to the console appender.
	 */
	protected static Appender createSocketAppender(String hostname, String port) throws LogException
	{
		try {
			Appender appender = (Appender) Class.forName(DEFAULT_APPENDERCLASS).getDeclaredConstructor( ).newInstance( );
			
			if (_socketappendernum == 0) {
				appender.setName(DEFAULT_APPENDERNAME);
			}
			else {
				appender.setName(DEFAULT_APPENDERNAME + _socketappendernum);
			}
			_socketappendernum++;
			
			PropertySetter propSetter = new PropertySetter(appender);
			
			propSetter.setProperty("Port", port);
			propSetter.setProperty("RemoteHost", hostname);
			
			propSetter.activate();
			
			return appender;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	protected static Appender createNullAppender() throws LogException
	{
		try {
			Appender appender = (Appender) Class.forName(NULL_APPENDERCLASS).getDeclaredConstructor( ).newInstance( );
			appender.setName(NULL_APPENDERNAME);
			
			return appender;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	/**
	 * Builds a string-matching filter; baccept true accepts matching events and false denies them,
	 * through the AcceptOnMatch property.
	 */
	protected static Filter createStringsFilter(String s, boolean baccept ) throws LogException
	{
		try {
			Filter filter = (Filter) Class.forName("com.pelvonia.asteria.log.StringsMatchFilter").getDeclaredConstructor().newInstance();
			
			PropertySetter propSetter = new PropertySetter(filter);
			
			propSetter.setProperty("StringsToMatch", s);
			propSetter.setProperty("AcceptOnMatch", baccept?"true":"false");
			
			propSetter.activate();
			
			return filter;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}

	/**
	 * Same as createStringsFilter, but it matches by regular expression instead of listed strings.
	 */
	protected static Filter createRegexpFilter(String s, boolean baccept ) throws LogException
	{
		try {
			Filter filter = (Filter) Class.forName("com.pelvonia.asteria.log.RegexpMatchFilter").getDeclaredConstructor().newInstance();
			
			PropertySetter propSetter = new PropertySetter(filter);
			
			propSetter.setProperty("Regexp", s);
			propSetter.setProperty("AcceptOnMatch", baccept?"true":"false");
			
			propSetter.activate();
			
			return filter;
		} catch(Exception e) {
			throw new LogException(e);
		}
	}
	
	/**
	 * Expands variable references with no extra property set; a malformed reference, reported as
	 * IllegalArgumentException, leaves the value unchanged, and null stays null.
	 */
	protected String subst(String value)
	{
		if (value == null) return null;
		try {
	        return OptionConverter.substVars(value, null);
	    } catch (IllegalArgumentException e) {
	        return value;
	    }
	}
}
