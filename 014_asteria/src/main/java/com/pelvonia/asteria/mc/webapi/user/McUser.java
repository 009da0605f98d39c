/*
 * Wraps an AAC user and adds roles that the account does not hold itself. Role checks and role
 * listings merge the wrapped user's roles with these extra ones. The remaining getters pass
 * straight through to the wrapped user. The extra roles are fixed when the wrapper is built.
 */
package com.pelvonia.asteria.mc.webapi.user;

import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class McUser {
	private User _user;
	/**
	 * Extra AAC role names granted in the constructor; nothing changes them afterwards.
	 */
	private final List<String> _additionalRoles;

	public McUser(User user) {
		_additionalRoles = new ArrayList<String>();

		_user = user;
		
		// The account named "asu" gets the administrator role; any other user holding none of the
		// three known roles gets the developer role.
		if (user.getName().equals("asu")) {
			_additionalRoles.add(McAccessRole.ADMINISTRATOR.getAacRoleName());
		} else if (UserUtil.isOldMcUser(user)) {
			_additionalRoles.add(McAccessRole.DEVELOPER.getAacRoleName());
		}
	}

	public User getAacUser() {
		return _user;
	}

	/**
	 * userID 정보
	 */
	public long getID() {
		return _user.getID();
	}

	/**
	 * user 계정 정보
	 */
	public String getName() {
		return _user.getName();
	}

	/**
	 * user 계정 정보
	 */
	public String getCanonicalName() {
		return _user.getCanonicalName();
	}

	/**
	 * 유저 password 정보
	 */
	public Password getPassword() {
		return _user.getPassword();
	}

	/**
	 * 유저 그룹 정보
	 */
	public Group getGroup() {
		return _user.getGroup();
	}

	/**
	 * key 에 대응되는 속성정보가 있는지 확인한다.
	 */
	public boolean existAttribute(String key) {
		return _user.existAttribute(key);
	}

	/**
	 * key 에 대응되는 속성정보를 반환한다.
	 */
	public Object getAttribute(String key) {
		return _user.getAttribute(key);
	}

	/**
	 * 설정된 속성정보들을 문자열로 반환한다.
	 */
	public String[] getAttributesString() {
		return _user.getAttributesString();
	}

	/**
	 * 유저의 홈 디렉토리를 반환한다.
	 */
	public String getHomeDirectory() {
		return _user.getHomeDirectory();
	}

	/**
	 * 유저의 홈 디렉토리를 반환한다.
	 */
	public String getCanonicalHomeDirectory() throws IOException {
		return _user.getCanonicalHomeDirectory();
	}

	/**
	 * 유저의 홈 디렉토리를 반환한다.
	 */
	public String getHomeDirectory(boolean bdefault) {
		return _user.getHomeDirectory(bdefault);
	}

	/**
	 * 유저의 홈 디렉토리를 반환한다.
	 */
	public String getHomeDirectory(boolean bdefault, boolean brelative) {
		return _user.getHomeDirectory(bdefault, brelative);
	}

	/**
	 * 유저의 홈 디렉토리를 반환한다.
	 */
	public String getCanonicalHomeDirectory(boolean bdefault)
			throws IOException {
		return _user.getCanonicalHomeDirectory(bdefault);
	}

	/**
	 * 유저가 해당 Role 권한을 가지고 있는지 체크한다. <br>
	 * 추가로 부여된 역할도 포함한다.
	 */
	public boolean hasRole(String role) {
		return _user.hasRole(role) || _additionalRoles.contains(role);
	}

	/**
	 * Base roles come first, then the extra ones: base ["a"] plus an extra developer role gives
	 * ["a", "mcapi.role.developer"]. With no extra roles the base list is returned unchanged; with
	 * no base roles only the extra roles are returned.
	 */
	public String[] getRolesString() {
		String[] roles = _user.getRolesString();
		
		if (_additionalRoles.size() == 0) {
			return _user.getRolesString();
		}
		
		if (roles.length > 0) {
			String[] newRoles = new String[roles.length + _additionalRoles.size()];
			String[] additionals = _additionalRoles.toArray(new String[0]);
			System.arraycopy(roles, 0, newRoles, 0, roles.length);
			System.arraycopy(additionals, 0, newRoles, roles.length, additionals.length);

			return newRoles;
		} else {
			return _additionalRoles.toArray(new String[0]);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof McUser) {
			return _user.equals(((McUser)o).getAacUser());
		} else if (o instanceof User) {
			return _user.equals(o);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return _user.hashCode();
	}

	@Override
	public String toString() {
		return _user.toString();
	}

	@Override
	public Object clone() {
		// The clone goes back through the constructor, so the extra roles are worked out again for
		// the cloned user.
		return new McUser((User)_user.clone());
	}
}
