package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.TwowayMap;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 객체를 설정정보(Configuration)에 따라 관리한다.<br>
 * ObjectManager를 상속받는 클래스는 구체적인 객체관리 클래스가 되며<br>
 * 추가적인 설정정보의 선언 및 메서드를 구현할 수 있다.<br>
 * 설정정보에 지정된 이름을 통해 클래스의 객체를 찾고, 발견된 클래스를 반환한다.
 */
public abstract class ObjectManager
{
	private static final String
			A_DISPLAYNAME = "displayName",
			A_DEPRECATED = "deprecated",
			A_KEY = "key",
			A_INIT = "init",
			A_LICENSE = "requiredLicense",
			A_NAME = "name",
			A_TARGET = "target",
			E_ADDITIONAL_PROP = "AdditionalProp",
			E_ALIAS = "Alias",
			E_CATEGORY = "Category",
			E_CLASS = "Class",
			E_MESSAGE = "Message",
			E_PARAM = "Param",
			E_PROPERTY = "Property",
			V_START = "start",
			V_BOTH = "both",
			V_SERVER = "server";

	protected Logger log;

	private String _target;

	/**
	 * Keys are both component names and aliases, so several keys can share one Entry.
	 */
	private HashMap<String, Entry> _map = new HashMap<String, Entry>();

	public ObjectManager(Logger log, String target)
	{
		this.log = log;
		_target = target;
	}


	/**
	 * 설정 파일을 읽어서 객체를 로드한다.
	 * 
	 * @param filename	설정 파일 이름
	 * @return	설정된 객체의 총 개수
	 */
	public synchronized int load(String filename) throws IOException, ProcessorException
	{
		DOMUtil dom = DOMUtil.newInstance();
		File file = new File(filename);
		Document doc = dom.parse(file);

		return load(doc, file.getName());
	}


	/**
	 * 지정된 XML Document로부터 설정정보를 읽어서 객체를 로드한다.
	 * 
	 * @param doc
	 * @param filename	에러발생시 파일이름 출력을 위한 용도로 사용된다.
	 * @return	설정된 객체의 총 개수
	 */
	public synchronized int load(Document doc, String filename)
	{
		boolean bWarning = false;

		// The result counts only the keys this call adds. For example, 5 keys before and 8 after
		// returns 3. Keys that overwrite existing ones are not counted.
		int cnt = _map.size();

		Element root = doc.getDocumentElement();

		for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
			if(node.getNodeType() == Node.ELEMENT_NODE
					&& node.getLocalName().equals(_target))
				bWarning |= !process((Element)node);

		// One warning is logged per file, however many declarations failed.
		if(bWarning) log.warn(2001, filename);

		return _map.size() - cnt;
	}


	/**
	 * Returns false for a malformed declaration, which load turns into a warning. Returns true
	 * when the declaration is registered or deliberately skipped.
	 */
	private boolean process(Element el)
	{
		String name = el.getAttribute(A_NAME);

		if(name.length() == 0) return false;					// 이름이 없으면 오류
		
		//license check
		String license = el.getAttribute(A_LICENSE);
		
        if (!StringUtil.isEmpty(license)) {
        	// An override from ComponentLicense.properties applies only when the element already
        	// declares a license.
        	String overrideLicense = getOverrideLicenseString(name);
        	if(!StringUtil.isEmpty(overrideLicense)){
        		 license = overrideLicense;
        	}
        	
        	try {
        		ALM.check(license);
        	}catch (LicenseException e) {
        		if(!machesPlanLicenseKey(license)){		// 플랜 라이선스는 오류로그 제외
        			processError(name, e);
        		}
        		
        		// A component without a license is left out of the map, so later lookups return
        		// null for it.
        		return true;		// 라이선스가 없으면 등록하지 않고 오류 없이 건너뛴다
        	}
        }
		
		String use = el.getAttribute(A_TARGET);

		// Only target "", "both" or "server" is loaded. Any other value is skipped with no
		// warning.
		if(!(use.length() <= 0 || use.equals(V_BOTH) || use.equals(V_SERVER))) return true;

		ArrayList<String> aliasList = null;

		Entry entry = null;

		boolean bInit = false;

		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() != Node.ELEMENT_NODE) continue;

			Element child = (Element)node;
			String childName = node.getLocalName();
			
			if(childName.equals(E_CLASS))
			{
				// A second Class element invalidates the whole declaration.
				if(entry != null) return false;						// Class 선언이 여러개임

				String classname = DOMUtil.getChildText(child);

				if(classname == null) return false;					// Class 정의가 없음 혹은 자식노드가 없음

				entry = createEntry(classname);

				// init="start" instantiates the class during load. Otherwise the first
				// getTargetInstance call does it.
				bInit = V_START.equals(child.getAttribute(A_INIT));
			}
			else if(childName.equals(E_MESSAGE))
			{
				if(entry == null) return false;						// Class가 선언되기 전 먼저 호출됨

				entry.addMessage(child.getAttribute(A_KEY), DOMUtil.getChildText(child));
			}
			else if(childName.equals(E_PROPERTY)
					|| childName.equals(E_ADDITIONAL_PROP)
					|| childName.equals(E_CATEGORY))
			{
				if(entry == null) return false;						// Class가 선언되기 전 먼저 호출됨

				String displayName = child.getAttribute(A_DISPLAYNAME);
				if(displayName != null && displayName.length() > 0)
					entry.addPropertyDisplayName(child.getAttribute(A_NAME), displayName);
			}
			else if(childName.equals(E_ALIAS))
			{
				// Alias is accepted even before Class, unlike Message, Property and Param.
				String alias = DOMUtil.getChildText(child);
				if(alias != null && alias.length() > 0)
				{
					if(aliasList == null) aliasList = new ArrayList<String>();
					aliasList.add(alias);
				}
			}
			else if(childName.equals(E_PARAM))
			{
				if(entry == null) return false;						// Class가 선언되기 전 먼저 호출됨

				entry.addParam(child.getAttribute(A_NAME), DOMUtil.getChildText(child));
			}
			else
			{
				// The entry may still be null here if an unrecognized element comes before Class.
				processOtherElement(entry, child);
			}

		}

		// 예외상황 처리
		if(entry == null) return false;							// class 선언이 없음

		// If eager initialization fails, the component is not registered at all.
		if(bInit && initEntry(name, entry) == null) return false;

		String deprecated = el.getAttribute(A_DEPRECATED);
		if(deprecated != null && deprecated.length() > 0)
			entry.setDeprecated(deprecated);

		// Any earlier entry with the same name or alias is overwritten.
		register(name, entry, aliasList);

		return true;
	}


	/**
	 * Entry를 주어진 name 혹은 aliasList에 따라서 Map에 등록한다.
	 * @param name
	 * @param entry
	 * @param aliasList
	 * @return	등록된 포텐셜 클래스 수, 1-n
	 */
	protected int register(String name, Entry entry, List<String> aliasList)
	{
		// Returns 1 plus the alias count: a name with 2 aliases gives 3, whether or not keys were
		// overwritten.
		int ret = 1;
		_map.put(name, entry);
		
		if(aliasList != null)
		{
			for(int i = 0; i < aliasList.size(); i++)
			{
				String alias = aliasList.get(i);
				
				_map.put(alias, entry);
			}
			
			ret += aliasList.size();
		}
		
		return ret;
	}


	/**
	 * Returns the created instance, or null if the class cannot be loaded, constructed, or passed
	 * by checkInstance. The class is recorded only after the check passes, so the entry stays
	 * uninitialized on failure.
	 */
	private Object initEntry(String name, Entry entry)
	{
		Object ret = null;

		String classname = entry.getTargetClassName();

		try
		{
			Class<?> clazz = Class.forName(classname);

			// The class needs an accessible no-argument constructor.
			Object o = clazz.getDeclaredConstructor().newInstance();

			// 생성된 클래스 객체의 유효성 검사
			if(checkInstance(name, entry, o))
			{
				entry.setTargetClass(clazz);
				ret = o;
			}

		}
		catch(ClassNotFoundException e) { log.error(2011, classname); }
		catch(NoClassDefFoundError e)  {log.error(2011, e.getMessage());}
		catch(IllegalAccessException
				| InstantiationException
				| NoSuchMethodException
				| InvocationTargetException
				| SecurityException
				| IllegalArgumentException e)
		{
			processError(name, e);
		}
		catch(Throwable t) {log.error(t);}

		return ret;
	}


	/**
	 * 이름에 해당하는 클래스의 객체를 생성해서 반환한다.
	 * 
	 * @param name
	 * @return	이름에 해당하는 클래스의 객체가 설정되어 있지 않은 경우 null 반환
	 */
	public synchronized Object getTargetInstance(String name)
	{
		Entry entry = _map.get(name);

		if(entry == null) return null;

		// The first call returns the instance created during initialization. On failure, only the
		// key used for this lookup is removed.
		if(!entry.isInitialized())
		{
			Object ret = initEntry(name, entry);
			if(ret == null)	_map.remove(name);
			return ret;
		}

		Class<?> clazz = entry.getTargetClass();

		try
		{
			// Each later call returns a new instance.
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch(IllegalAccessException
				| InstantiationException
				| NoSuchMethodException
				| InvocationTargetException
				| SecurityException
				| IllegalArgumentException e)
		{
			processError(name, e);
		}

		return null;
	}


	protected Entry getEntry(String name)
	{
		return _map.get(name);
	}


	public String getMessage(String name, String key)
	{
		Entry entry = _map.get(name);

		if(entry == null) return null;

		return entry.getMessage(key);
	}


	/**
	 * 주어진 플로우 컴포넌트의 파라미터 값을 구한다.<br>
	 * @param name	플로우 컴포넌트의 이름
	 * @param key	파라미터 이름
	 * @return	설정에 지정된 파라미터 값, 컴포넌트 이름이나 파라미터 이름이 존재하지 않을경우 null반환
	 */
	public String getParam(String name, String key)
	{
		Entry entry = _map.get(name);

		if(entry == null) return null;

		return entry.getParam(key);
	}


	/**
	 * 주어진 플로우 컴포넌트의 프로퍼티 표현이름을 구한다.
	 * @param name			플로우 컴포넌트의 이름
	 * @param propRealName	프로퍼티 실제이름
	 * @return	표현이름 반환, 컴포넌트 이름이나 프로퍼티 이름이 존재하지 않거나, 표현이름이 없을경우 프로퍼티 실제이름 그대로 반환
	 */
	public String getPropertyDisplayName(String name, String propRealName)
	{
		Entry entry = _map.get(name);

		if(entry == null) return propRealName;

		return entry.getPropertyDisplayName(propRealName);
	}


	/**
	 * 주어진 플로우 컴포넌트의 프로퍼티 실제이름을 구한다.
	 *
	 * @param name
	 * @param propDisplayName
	 * @return	실제이름 반환, 컴포넌트 이름이나 프로퍼티 이름이 존재하지 않거나, 표현이름이 없을경우 프로퍼티 표현이름 그대로 반환
	 */
	public String getPropertyRealName(String name, String propDisplayName)
	{
		Entry entry = _map.get(name);

		if(entry == null) return propDisplayName;

		return entry.getPropertyRealName(propDisplayName);
	}


	/**
	 * 주어진 플로우 컴포넌트가 대치될 컴포넌트가 있는지 구한다.
	 * 
	 * @param name	플로우 컴포넌트의 이름
	 * @return	설정에 지정된 deprecated 값. 설정되지 않았거나 컴포넌트가 없을경우 null반환
	 */
	public String getDeprecated(String name)
	{
		Entry entry = _map.get(name);
		
		return (entry == null) ? null : entry.getDeprecated();
	}


	/**
	 * 주어진 플로우 컴포넌트의 deprecated 값이 "true"가 아닌지(대체 컴포넌트가 지정되었는지) 여부를 반환한다.
	 * 
	 * @param name	플로우 컴포넌트의 이름
	 * @return	deprecated 값이 "true"가 아니면 true
	 * @throws IllegalStateException	등록되지 않은 이름인 경우
	 */
	public boolean existDeprecatedReplacement(String name)
	{
		Entry entry = _map.get(name);

		if (entry != null)
			return entry.existDeprecatedReplacement();
		else
			throw new IllegalStateException("Not exist deprecated");
	}


	/**
	 * Class 선언에 지정된 클래스 이름으로 Entry를 생성한다.
	 * 
	 * @param classname	클래스 이름
	 * @return	생성된 Entry
	 */
	protected abstract Entry createEntry(String classname);


	/**
	 * 생성된 클래스 객체의 유효성을 검사한다.<br>
	 * 
	 * @param name	플로우컴포넌트의 이름
	 * @param entry
	 * @param o		객체 (유효성 검사 대상)
	 * @return	객체가 유효하면 true, 유효하지 않으면 false
	 */
	protected abstract boolean checkInstance(String name, Entry entry, Object o);


	/**
	 * Class 객체 생성에 실패했을 때 처리한다.<br>
	 * 
	 * @param name	플로우컴포넌트의 이름
	 * @param e		에러원인이 된 예외 객체
	 */
	protected abstract void processError(String name, Exception e);


	/**
	 * Class, Message, Property 이외의 다른 Element를 처리한다. 기본적으로 처리되는 Element
	 * 외에 추가 Element가 있을 경우에 사용한다.<br>
	 * 
	 * @param entry
	 * @param child
	 */
	protected abstract void processOtherElement(Entry entry, Element child);
	
	
	/**
	 * 	 ALM.check 처리 시 플랜 라이선스일 경우 오류로그를 정의하지 않도록 한다.
	 * @param licenseKey
	 * @return	플랜 라이선스 키이면 true
	 */
	private boolean machesPlanLicenseKey(String licenseKey){
		switch (licenseKey) {
			case "plan-core":
			case "plan-coreplus":
			case "plan-coredoubleplus":
			case "plan-standard":
			case "plan-enterprise" :
				return true;
				
			default :
				return false;
		}
	}
	
	
	protected static class Entry
	{
		/**
		 * 대체 컴포넌트 없이 deprecated 되었음을 나타내는 값
		 */
		private static final String DEFAULT_DEPRECATED = "true";
		
		
		private String _className;
		
		private Class<?> _class = null;
		
		private HashMap<String, String> _messageMap = null;
		
		/**
		 * Two-way map, so a display name can be resolved back to its real property name.
		 */
		private TwowayMap<String, String> _displayNameMap = null;

		private HashMap<String, String> _paramMap = null;
		
		private String _deprecated = null;


		public Entry(String className)
		{
			_className = className;
		}

		public boolean isInitialized()
		{
			return _class != null;
		}

		public String getTargetClassName()
		{
			return _className;
		}

		public Class<?> getTargetClass()
		{
			return _class;
		}

		public void setTargetClass(Class<?> clazz)
		{
			_class = clazz;
		}

		public void addMessage(String key, String message)
		{
			if(_messageMap == null) _messageMap = new HashMap<String, String>();
			// Message texts are interned so that identical strings from many declarations share
			// one instance.
			if(message != null) message = message.intern();
			_messageMap.put(key, message);
		}

		public String getMessage(String key)
		{
			if(_messageMap == null) return null;
			return _messageMap.get(key);
		}
		
		public void addPropertyDisplayName(String name, String displayName)
		{
			if(_displayNameMap == null) _displayNameMap = new TwowayMap<String, String>();
			if(name != null) name = name.intern();
			if(displayName != null) displayName = displayName.intern();
			_displayNameMap.put(name, displayName);
		}
		
		public String getPropertyDisplayName(String name)
		{
			if(_displayNameMap == null) return name;
			String ret = _displayNameMap.getValue(name);
			// Unknown names fall back to the given name rather than null.
			return ret != null ? ret : name;
		}
		
		public String getPropertyRealName(String name)
		{
			if(_displayNameMap == null) return name;
			String ret = _displayNameMap.getKey(name);
			return ret != null ? ret : name;
		}

		public void addParam(String name, String value)
		{
			if (_paramMap == null) _paramMap = new HashMap<String, String>();
			_paramMap.put(name, value);
		}

		public String getParam(String name)
		{
			if (_paramMap == null) return null;
			return _paramMap.get(name);
		}

		public String getDeprecated()
		{
			return _deprecated;
		}

		public void setDeprecated(String s)
		{
			_deprecated = s;
		}

		public boolean existDeprecatedReplacement()
		{
			// Only a value equal to "true" (any case) reports that no replacement exists. A null
			// value, meaning not deprecated, returns true.
			return !DEFAULT_DEPRECATED.equalsIgnoreCase(_deprecated);
		}
	}
	
	public static synchronized String getOverrideLicenseString(String name){
		return _overrideLicenseProvider.getLicenseString(name);
	}
	
	private static class OverrideLicenseProvider {
		
		private static final Map<String, String> LICENSE_MAP;
		
		static{
			Map<String, String> map = new HashMap<>();
			
			// If the resource is missing, load fails and the exception is caught. The map then
			// stays empty and no overrides apply.
			try(InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/pelvonia/asteria/license/ComponentLicense.properties")){
				Properties props = new Properties();
				props.load(is);
				props.forEach((k,v) -> {
					map.put((String)k, (String)v);
				});
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// The map is read-only after class initialization, so lookups need no further locking.
			LICENSE_MAP = Collections.unmodifiableMap(map);
		}
		
		public String getLicenseString(String name){
			return LICENSE_MAP.get(name);
		}
	}
	
	/**
	 * The plan is read once per instance, before the subclass constructor body runs.
	 */
	protected final String _licensePlan = LicenseUtil.getLicensePlan();
	
	private static final OverrideLicenseProvider _overrideLicenseProvider = new OverrideLicenseProvider();
}
