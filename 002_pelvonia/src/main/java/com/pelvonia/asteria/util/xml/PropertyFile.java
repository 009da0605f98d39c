package com.pelvonia.asteria.util.xml;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

/**
 * Xml형식의 property 파일을 읽어들이는 클래스
 *
 */
public class PropertyFile {
	/**
	 * Static, so loads and saves are serialized across all instances and all configuration names.
	 */
	private static Object _lock = new Object();

	/** FileEncoding Const */
	private static final String FILE_ENCODING = "UTF-8";

	private String _confName = null;
	/** Set when the properties are read from (and saved to) a file instead of a resource */
	private File _file = null;
	private Properties _props = new Properties();

	/**
	 * 지정된 설정 파일 이름으로 XML 형식 프로퍼티 파일을 읽어 들이는 PropertyFile을 생성한다 
	 * @param confName 설정파일이름
	 * @throws IOException 
	 */
	public PropertyFile(String confName) throws IOException{
		_confName = confName;
		init();
	}

	/**
	 * 지정된 파일의 XML 형식 프로퍼티를 읽어 들이는 PropertyFile을 생성한다. save()도 이 파일에 쓴다.
	 * @param file XML 프로퍼티 파일
	 * @throws IOException 
	 */
	public PropertyFile(File file) throws IOException{
		_file = file;
		init();
	}

	/**
	 * 설정 파일 이름에 해당하는 XML을 리소스로부터 불러들인다
	 * @throws IOException 
	 */
	protected void init() throws IOException{
		synchronized (_lock) {
			// A missing resource gives a null stream. The properties then stay empty and no error
			// is raised.
			InputStream inStream = (_file == null) ? ResourceManager.getInstance().getResourceStream(_confName, null)
					: _file.exists() ? new FileInputStream(_file) : null;
			if(inStream!=null){
				try {
					_props.loadFromXML(inStream);
				} finally {
					// Closed even when loadFromXML fails on bad XML.
					inStream.close();
				}
			}
		}
	}

	/**
	 * 프로퍼티 파일의 모든 키 Set(집합)을 반환한다.
	 * @return 모든 키의 Set(집합)
	 */
	protected Set<String> stringPropertyNames(){
		return _props.stringPropertyNames();
	}

	/**
	 * 설정 파일로부터 지정된 키 값에 해당하는 값을 반환한다..
	 * @param key 값을 검색할 키 값 
	 * @return key 에 대한 클래스 설정 값
	 */
	public String get(String key){
		// Returns null for an unknown key.
		return _props.getProperty(key);
	}

	/**
	 * 설정 파일로부터 지정된 키 키 값과 그에 대응하는 값을 제거한다.
	 * @param key 제거할 키 값 
	 */
	public void remove(String key){
		if (_props.containsKey(key))
			_props.remove(key);
	}

	/**
	 * 설정 파일로부터 지정된 키 키 값과 그에 대응하는 값을 설정한다.
	 * @param key 설정할 키 값 
	 * @param value 설정할 키에 대한 설정 값 
	 */
	public void add(String key, String value){
		// add and remove change only the in-memory properties until save() is called.
		_props.setProperty(key, value);
	}

	/**
	 * 설정 사항을 파일로 저장한다.
	 * @throws FileNotFoundException
	 * @throws java.io.IOException
	 */
	public void save() throws FileNotFoundException,java.io.IOException {
		synchronized (_lock) {
			// Always written as UTF-8, under the same lock as loading.
			if (_file != null) {
				try (FileOutputStream out = new FileOutputStream(_file)) {
					_props.storeToXML(out, null, FILE_ENCODING);
				}
				return;
			}
			ResourceManager.getInstance().writeXmlToDeployFile(_confName, _props, null, FILE_ENCODING);
		}
	}
}
