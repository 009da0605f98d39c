package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 현재 사용자의 권위 정보를 갖고 있는 클래스이다.
 */
public class Role {
	private final static String ADMINISTRATOR = "administrator";
	private final static String DEVELOPER = "developer";
	private final static String OPERATOR = "operator";
	
	/** 데이터처리서버 관리자 여부이다. */
	private boolean _isAsu = false;
	/** 시스템 관리자 여부이다. */
	private boolean _isAdmin = false;
	/** 개발자 여부이다. */
	private boolean _isDeveloper = false;
	/** 운영자 여부이다. */
	private boolean _isOperator = false; 
	
	private List<String> _pageViewProhibitedRoles = null;
	private List<String> _pageEnableProhibitedRoles = null;
	
	/** 사용자의 ID. */
	private String _userName = null;
	
	public Role(String[] roles, String userName) {
		// The name is kept exactly as given, before the slash prefix below is added.
		this._userName = userName;
		// userName must be non-null and non-empty, because charAt(0) throws otherwise. The prefix
		// ensures lastIndexOf always finds a slash.
		if (userName.charAt(0) != '/') {
			userName = "/" + userName;
		}
		int index = userName.lastIndexOf('/');
		if (index == 0) {
			_isAsu = true;
		} else if (index > 0) {
			// Only the last path segment is compared, so "/grp/asu" yields "asu".
			String name = userName.substring(index+1);
			if (name.equals("asu")) {
				_isAsu = true;
			}
		}
		
		initRole(roles);
	}
	/**
	 * Data web API를 통해서 <code>com.pelvonia.asteria.mc.webapi.writer.JSONWriter.writeData()</code>
	 * 함수로 생성된 역할 목록을 받아 <code>Role</code>객체로 초기화한다.
	 * @param roles Data web API로 전달받은 역할 목록.
	 * @param userName 사용자의 ID
	 * @return <code>Role객체</code>
	 */
	public static Role valueOf(DataArray<String> roles, String userName) {
		// The roles are written to JSON and parsed back to get plain strings. Every element must
		// be a string, or the cast throws.
		String roleString = new JSONWriter().writeData(roles).toString();
		JSONArray json = new JSONArray(roleString);
		List<String> list = new ArrayList<String>();
		for (Object role : json) {
			list.add((String)role);
		}
		return new Role(list.toArray(new String[0]), userName);
	}
	
	/**
	 * 역할 목록을 조회하여 역할을 설정한다.
	 * 기본 역할 이외 다른 속성에 대한 역할은 속성별 역할을 파싱하여 별도로 처리한다.
	 * @param roles 사용자의 역할 목록
	 */
	private void initRole(String[] roles) {
		for (String role : roles) {
			// Role names match exactly and case-sensitively, and unknown roles are ignored.
			if (role.equals(ADMINISTRATOR)) {
				this._isAdmin = true;
			} else if (role.equals(DEVELOPER)) {
				this._isDeveloper = true;
			} else if (role.equals(OPERATOR)) {
				this._isOperator = true;
			} else if (role.startsWith("mcRoleView")) {
				// The expected form is the prefix, one separator character, then ids joined by
				// '-', so "mcRoleView:a-b" gives [a, b]. A bare prefix with nothing after it
				// throws, and a later entry replaces an earlier list.
				String data = role.substring("mcRoleView".length() + 1);
				this._pageViewProhibitedRoles = Arrays.asList(data.split("-"));
			} else if (role.startsWith("mcRoleEnable")) {
				String data = role.substring("mcRoleEnable".length() + 1);
				this._pageEnableProhibitedRoles = Arrays.asList(data.split("-"));
			}
		}
	}
	
	/**
	 * 데이터처리서버 관리자 권한 여부를 확인한다.
	 * @return 데이터처리서버 관리자 권한 여부
	 */
	public boolean isAsu() {
		return this._isAsu;
	}
	
	/**
	 * 시스템 관리자 권한 여부를 확인한다.
	 * @return 시스템 관리자 권한 여부
	 */
	public boolean isAdmin() {
		return this._isAdmin;
	}
	
	/**
	 * 개발자 권한 여부를 확인한다.
	 * @return 개발자 권한 여부
	 */
	public boolean isDeveloper() {
		return this._isDeveloper;
	}
	
	/**
	 * 운영자 권한 여부를 확인한다.
	 * @return 운영자 권한 여부
	 */
	public boolean isOperator() {
		return this._isOperator;
	}
	
	/**
	 * 주어진 역할의 사용이 금지되지 않았는지 확인한다.
	 * @param role 확인할 역할
	 * @return 금지 목록에 없으면 true
	 */
	public boolean hasRole(String role) {
		// When there is no prohibition list, every role is allowed.
		if (this._pageEnableProhibitedRoles != null) {
			return !this._pageEnableProhibitedRoles.contains(role);
		}
		
		return true;
	}
	
	/**
	 * 주어진 역할의 조회가 금지되지 않았는지 확인한다.
	 * @param role 확인할 역할
	 * @return 금지 목록에 없으면 true
	 */
	public boolean hasViewRole(String role) {
		if (this._pageViewProhibitedRoles != null) {
			return !this._pageViewProhibitedRoles.contains(role);
		}
		return true;
	}
	
	/**
	 * 현재 사용자의 ID를 반환한다.
	 * @return 사용자의 ID
	 */
	public String getUserName() {
		return this._userName;
	}
}
