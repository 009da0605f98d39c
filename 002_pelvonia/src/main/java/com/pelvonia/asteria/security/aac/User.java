package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 인증정보와 속성정보 그리고 역할을 갖는 User객체를 구현합니다.
 */
public class User implements Principal, Cloneable, Serializable {
	private static final long serialVersionUID = -9170878106808661002L;
	
	/**
	 * Attribute key that holds a user's home directory; getAttributesString hides it.
	 */
	public static final String ATTRNAME_HOMEDIR = "__HOMEDIR__";
	
	// 사용자 식별자
	private long _id;
	// 사용자 이름
	private String _username;
	// 사용자 인증정보
	private Password _password;
	// 사용자가 속한 그룹
	private Group _group;
	// 사용자가 가진 역할
	private IRole[] _roles;
	// 사용자에 지정된 속성과 속성값을 관리
	private Map<String,Object> _attribute = null;
	
	/**
	 * The home path with backslashes turned into slashes, so C:\asteria becomes C:/asteria. It is
	 * an empty string, never null, when no home path is known.
	 */
	private static String _HOMEDIRBASE;
	static {
		String s = PathManager.getHomePath();
		if (s != null) {
			StringBuilder buff = new StringBuilder(s);
			for (int i=0; i<buff.length(); i++) {
				if (buff.charAt(i) == '\\')
					buff.setCharAt(i, '/');
			}
			s = buff.toString();
		}
		_HOMEDIRBASE = s;
		
		if (_HOMEDIRBASE == null)
			_HOMEDIRBASE = "";
	}
	
	User(long id, Group group, String username, Password password) {
		_id = id;
		_username = username;
		_password = password;
		_group = group;
	}
	
	/**
	 * 사용자 식별자를 반환합니다.
	 * 
	 * @return 사용자 식별자
	 */
	public long getID() {
		return _id;
	}
	
	/**
	 * 사용자 이름을 반환합니다. 이 메소드는 <code>Principal</code> 인터페이스를 
	 * 구현합니다.
	 * 
	 * @return 사용자 이름
	 */
	public String getName() {
		return _username;
	}
	
	/**
	 * 사용자를 식별하기 위한 절대경로이름(canonical name)을 반환합니다. 
	 * 즉, 그룹이름 + '/' + 사용자 이름 형식으로 나타나게 됩니다.
	 * 
	 * @return 사용자 식별 절대경로이름
	 */
	public String getCanonicalName() {
		// The root group "/" gets no extra separator: user alice is "/alice" in group "/" and
		// "/sales/alice" in group "/sales".
		String groupname = _group.getCanonicalName();
		StringBuilder buff = new StringBuilder(groupname.length() + _username.length() + 1); 
		buff.append(groupname);
		
		if (!groupname.equals("/"))
			buff.append('/');
		
		buff.append(_username);
		return buff.toString();
	}
	
	/**
	 * 사용자가 가진 인증정보를 반환합니다.
	 * 
	 * @return 인증정보
	 */
	public Password getPassword() {
		return _password;
	}
	
	/**
	 * 사용자가 속한 그룹을 반환합니다.
	 * 
	 * @return 그룹
	 */
	public Group getGroup() {
		return _group;
	}
	
	/**
	 * 사용자가 가진 속성명을 가지고 있는지 여부를 반환합니다.
	 * 
	 * @param key 사용자 속성명
	 * @return 속성명을 가지고 있는지 여부
	 */
	public boolean existAttribute(String key) {
		return (_attribute == null) ? false : _attribute.containsKey(key);
	}
	
	/**
	 * 속성명에 따른 사용자 속성의 속성값을 반환합니다.
	 * 
	 * @param key 속성명
	 * @return key에 해당하는 속성값
	 */
	public Object getAttribute(String key) {
		if (key == null || _attribute == null)
			return null;
		return _attribute.get(key);
	}
	
	/**
	 * 사용자가 갖는 전체 속성명의 배열을 반환합니다. 즉 모든 속성명을 반환합니다.
	 * 
	 * @return 속성명의 문자열 배열
	 */
	public String[] getAttributesString() {
		if (_attribute == null) 
			return new String[0];
		
		int asize = _attribute.size();
		// The home directory key is counted out so the array holds only ordinary attribute names.
		if (_attribute.get(ATTRNAME_HOMEDIR) != null) asize--;
		
		String[] result = new String[asize];
		Iterator<String> it = _attribute.keySet().iterator();
		for (int i=0; it.hasNext();) {
			String s = it.next();
			if (s.equals(ATTRNAME_HOMEDIR))
				continue;
			result[i++] = s;
		}
		return result;
	}
	
	public String getHomeDirectory() {
		return getHomeDirectory(true);
	}
	
	public String getCanonicalHomeDirectory() throws IOException {
		return getCanonicalHomeDirectory(true);
	}
	
	public String getHomeDirectory(boolean bdefault) {
		return getHomeDirectory(bdefault, false);
	}
	
	/**
	 * A missing or empty home attribute falls back to a default only when bdefault is true. With
	 * brelative, that default is based on "home" instead of the absolute home path. Returns null
	 * when bdefault is false and no attribute is set.
	 */
	public String getHomeDirectory(boolean bdefault, boolean brelative) {
		String s = (String)getAttribute(ATTRNAME_HOMEDIR);
		if (bdefault && (s == null || s.length() == 0))
			s = AACService.getDefaultHomeDirectory(_group.getCanonicalName(), _username, (brelative) ? "home" : _HOMEDIRBASE);
		return s;
	}
	
	public String getCanonicalHomeDirectory(boolean bdefault) throws IOException {
		// Null only when bdefault is false and no home attribute exists.
		String s = getHomeDirectory(bdefault);
		if (s == null) return s;
		return (new File(s)).getCanonicalPath();
	}
	
	/**
	 * 사용자가 주어진 역할을 가지고 있는지 여부를 반환합니다. 만일 역할명이 <code>null</code>이면 
	 * 무조건 <code>false</code>를 반환합니다. 이 메소드는 사용자가 속한 그룹의 역할을 포함하여 검사합니다.
	 * 즉, 사용자가 속한 그룹의 역할이면 역시 <code>true</code>를 반환합니다.
	 * 
	 * @param role 확인하고자 하는 역할명
	 * @return 사용자와 그가 속한 그룹을 포함해서 주어진 역할을 가지고 있는지 여부
	 */
	public boolean hasRole(String role) {
		if (role == null)
			return false;
		
		// The user's own roles are checked first, then the group's roles.
		if (_roles != null) {
			for (int i=0; i<_roles.length; i++) {
				if (_roles[i].hasRole(role))
					return true;
			}
		}
		return _group.hasRole(role);
	}
	
	/**
	 * 사용자가 갖는 모든 역할의 역할명을 문자열 배열로 반환합니다.
	 * 
	 * @return 사용자가 가진 역할명
	 */
	public String[] getRolesString() {
		if (_roles == null)
			return new String[0];
		
		String[] result = new String[_roles.length];
		for (int i=0; i<_roles.length; i++)
			result[i] = _roles[i].getRolename();
		return result;
	}
	
	/**
	 * Identity is the name plus the group; id, password, roles and attributes play no part.
	 * hashCode uses the same two fields.
	 */
	public boolean equals(Object o) {
		return ((o instanceof User) && ((User)o)._username.equals(_username) && ((User)o)._group.equals(_group));
	}
	
	public int hashCode() {
		int result = 17;
		result = 37*result + _username.hashCode();
		result = 37*result + _group.hashCode();
		return result;
	}
	
	public String toString() {
		return new StringBuilder(64)
			.append("User{id=").append(_id)
			.append(", name=").append('\"').append(_username).append('\"')
			.append(", group=").append(_group.toString())
			.append('}').toString();
	}
	
	/**
	 * Shallow copy: the roles array and the attribute map are shared with the original, so once
	 * the map exists, setAttribute on one copy is seen by the other. addRole and removeRole
	 * replace the array, so they do not affect the other copy.
	 */
	public Object clone() {
		try {
			User user = (User) super.clone();
			user._id = _id;
			user._username = _username;
			user._password = _password;
			user._group = _group;
			user._roles = _roles;
			user._attribute = _attribute;
			return user;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	/**
	 * 사용자 이름을 주어진 이름으로 변경합니다. 변경된 사용자이름의 사용자 중복여부를 
	 * 확인하지 않습니다.
	 * 
	 * @param username	변경할 사용자이름
	 */
	void setName(String username) {
		_username = username;
	}
	
	/**
	 * 사용자의 인증정보를 변경합니다.
	 * 
	 * @param password 변경할 인증정보
	 */
	void setPassword(Password password) {
		_password = password;
	}
	
	/**
	 * 주어진 속성명과 속성값으로 사용자가 속성을 갖도록 합니다.
	 * 
	 * @param key	속성명
	 * @param o		값 오브젝트
	 */
	void setAttribute(String key, Object o) {
		if (_attribute == null)
			_attribute = new HashMap<String,Object>();
		_attribute.put(key, o);
	}
	
	/**
	 * 주어진 속성명으로 지정된 속성이 사용자에게 지정되어 있으면 해당 속성을 사용자로
	 * 부터 삭제합니다.
	 * 
	 * @param key 속성명
	 */
	void removeAttribute(String key) {
		if (_attribute == null || key == null)
			return;
		_attribute.remove(key);
	}
	
	/**
	 * Stores the caller's map itself, so later changes through either side are shared.
	 */
	void setAttributes(Map<String,Object> m) {
		_attribute = m;
	}
	
	/**
	 * Returns the live map rather than a copy, and null when no attribute was ever set.
	 */
	Map<String,Object> getAttributes() {
		return _attribute;
	}
	
	IRole[] getRoles() {
		return _roles;
	}
	
	/**
	 * 사용자에게 주어진 역할을 부여합니다. 사용자가 이미 주어진 역할을 가지고 있다면 
	 * 역할을 다시 부여하지 않습니다.
	 * 
	 * @param role	역할명
	 */
	void addRole(String role) {
		// Duplicate names are ignored, so each role name appears at most once; the array grows by
		// one per new role.
		if (existRole(role))
			return;
		
		IRole[] roles = new IRole[(_roles == null) ? 1 : _roles.length+1];
		if (_roles != null) {
			System.arraycopy(_roles, 0, roles, 0, _roles.length);
			roles[_roles.length] = new Role(role);
		} else {
			roles[0] = new Role(role);
		}
		_roles = roles;
	}
	
	/**
	 * 사용자가 가진 역할 중에서 주어진 역할을 사용자로부터 박탈합니다. 사용자가 
	 * 해당 역할을 가지고 있어야만 역할을 박탈할 수 있습니다.
	 * 
	 * @param role	역할명
	 */
	void removeRole(String role) {
		if (_roles == null || !existRole(role))
			return;
		
		if (_roles.length == 1) {
			_roles = null;
		} else {
			// Sized for exactly one match, which relies on role names being unique as addRole
			// keeps them.
			IRole[] roles = new IRole[_roles.length-1];
			for (int i=0,j=0; i<_roles.length; i++) {
				if (!_roles[i].getRolename().equals(role))
					roles[j++] = _roles[i];
			}
			_roles = roles;
		}
	}
	
	/**
	 * 사용자가 주어진 역할을 가지고 있는지 여부를 반환합니다.
	 * 
	 * @param role	확인하고자 하는 역할명
	 * @return 주어진 역할을 가지고 있는지 여부
	 */
	boolean existRole(String role) {
		if (_roles != null) {
			for (int i=0; i<_roles.length; i++) {
				if (_roles[i].getRolename().equals(role))
					return true;
			}
		}
		return false;
	}
	
	void setRoles(IRole[] roles) {
		_roles = roles;
	}
	
	/**
	 * 사용자 이름으로 사용자 이름의 유효성을 확인합니다. 다음은 유효성을 판단하기 위한 
	 * 사용자 이름의 정책입니다.
	 * <pre>
	 * 사용자이름 정책
	 * 1. <code>null</code>이거나 길이가 0인 경우는 불가
	 * 2. 첫 문자는 영문자이거나 '_'만 허용
	 * 3. 두 번째 이후 문자는 영문자, 숫자, '_', '-', '.' 허용
	 * </pre>
	 * @return	사용자이름의 유효성 여부
	 */
	public static boolean isValidName(String username) {
		// Only ASCII letters and digits count. For example, "_svc-1.a" is valid, while "1abc" and
		// "a b" are not.
		if (username == null || username.length() == 0)
			return false;
		
		char c = username.charAt(0);
		if (!isAlpha(c) && c != '_')
			return false;
		
		for (int i=1; i<username.length(); i++) {
			c = username.charAt(i);
			if (!isAlpha(c) && !isDigit(c) && c != '_' && c != '-' && c != '.')
				return false;
		}
		
		return true;
	}
	
	private static boolean isAlpha(char c) {
		return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
	}
	
	private static boolean isDigit(char c) {
		return (c >= '0' && c <= '9');
	}
	
}
