package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.util.Encrypt;

/**
 * password 속성은 <tt>StringProperty</tt>로 부터 파생된 것으로서 설정된
 * 문자열은 키로 복호화되어 저장된다.
 *
 */
public class PasswordProperty extends StringProperty {
	/**
	 * Creates a new PasswordProperty object.
	 *
	 * @param name	생성할 객체 이름
	 */
	public PasswordProperty(final String name) {
		super(name);
	}

	/**
	 * Creates a new PasswordProperty object.
	 *
	 * @param name	생성할 객체 이름
	 * @param required	필수여부
	 */
	public PasswordProperty(final String name, final boolean required) {
		super(name, required);
	}

	/**
	 * Creates a new PasswordProperty object.
	 *
	 * @param name	생성할 객체 이름
	 * @param required	필수여부
	 * @param mapable
	 */
	public PasswordProperty(
		final String name, 
		final boolean required,
		final boolean mapable) {
		super(name, required, mapable);
	}

	/**
	 * Creates a new PasswordProperty object.
	 *
	 * @param name	생성할 객체 이름
	 * @param required	필수여부
	 * @param mapable
	 * @param value	encrypt, decrypt할 값
	 */
	public PasswordProperty(
		final String name,
		final boolean required,
		final boolean mapable,
		final String value) {
		super(name, required, mapable, value);
	}
	
	/**
	 * Set the key before setString; changing it later does not decrypt the stored value again.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * @throws PropertyException
	 *
	 * @see com.pelvonia.asteria.flowlibrary2.property.StringProperty#setString(java.lang.String)	
	 */
	public void setString(final String str) throws PropertyException {		
		// The input is decrypted with the current key and stored without calling super.setString;
		// an empty input (no password, as the designer sends an unset one) stays empty.
		// Any failure is wrapped in a PropertyException.
		try {
			_value.setValue(str == null || str.length() == 0 ? str : Encrypt.decryptText(str,key));
		} catch (Exception e) {
			throw new PropertyException(e);
		}
	}
	
	private String key = "";
}
