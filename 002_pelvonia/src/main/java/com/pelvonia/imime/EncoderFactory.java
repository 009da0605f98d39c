package com.pelvonia.imime;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.TreeMap;

/**
* EncoderFactory는 Encoder객체를 생성하는 팩토리 클래스이다.
* <p>
* 파생 팩토리 클래스는 EncoderFactory를 상속받아 createInstance 함수를 구현하고, 생성자에서 regist로 자신을 등록한다.
* 등록되지 않은 이름이 요청되면 이름을 대문자로 바꾸고 '-'를 제거한 뒤 "EncoderFactory_" 를 앞에 붙인 클래스를 찾아 자동으로 생성한다.
* <pre>
* Encoder encoder = EncoderFactory.getInstance("base64"); // Encoder 생성.
* Base64Encoder encoderB64 = (Base64Encoder)encoder; //형 변환
* </pre>
*/
public abstract class EncoderFactory {
    protected EncoderFactory() {}
	
    // 인코딩에 사용될 인코더 객체를 생성하여 반환한다.
    // @returns strName 값에 해당되는 Encoder 객체.
    // 해당되는 Encoder 객체를 생성하지 못한 경우 null값이 리턴된다.
    // @param strName Content-Transfer-Encoding 값(BASE64,BINARY,QUOTED-PRINTABLE)
    // @static
    public static synchronized Encoder getInstance(String strName) {
		// Names are matched in lower case. An unknown name falls back to loading a factory class
		// by name, and null means none was found.
		strName = strName.toLowerCase();
		EncoderFactory factory = _mapFactory.get(strName);
		
		if(factory == null) {
			factory = autoRegist(strName);
				if(factory == null) return null;
		}
		return factory.createInstance();
	}

	// 팩토리를 등록한다.
	// @returns 등록성공여부
	// @param strName 인코딩 이름
	// @param factory EncoderFactory
	// @protected
	// @see EncoderFactory
	protected static synchronized boolean regist(String strName, EncoderFactory factory) {
		// The first registration for a name wins. Later ones return false and leave it in place.
		if(_mapFactory.containsKey(strName.toLowerCase())) return false;
		_mapFactory.put(strName.toLowerCase(), factory);
		return true;
	}

	// Encoder 객체를 생성한다.
	// @returns 생성된 Encoder의 Instance
	// @protected
	// @abstract
	protected abstract Encoder createInstance();

	// 내부적으로 정의된 Encoding Type의 Factory를 자동 등록한다.
	// @returns 생성된 팩토리, 생성하지 못하면 null
	// @param strName String 이름(BASE64,QUOTED-PRINTABLE...)
	// @static
	// @private
	private static EncoderFactory autoRegist(String strName) {
		StringBuilder enc = new StringBuilder(strName.toUpperCase(Locale.ROOT));
		
		// Dashes are removed from the last one backwards so earlier indices stay valid. For
		// example, "quoted-printable" becomes EncoderFactory_QUOTEDPRINTABLE.
		for(int i = strName.lastIndexOf('-'); i != -1; i = strName.lastIndexOf('-', i - 1)) enc.deleteCharAt(i);
		enc.insert(0, "com.pelvonia.imime.EncoderFactory_");
		
		try {
			// Needs a public no-argument constructor. The constructor registers the factory
			// itself, and this method does not.
			Object instance = Class.forName(enc.substring(0)).getConstructor().newInstance();
			
			if(!(instance instanceof EncoderFactory)) return null;
			
			return (EncoderFactory)instance;
		} catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException ex) {
			return null;
		}
	}

	// 등록된 팩토리 목록
	// @private
	// @static
	// @see TreeMap
	private static TreeMap<String,EncoderFactory> _mapFactory = new TreeMap<String,EncoderFactory>();
}
