/*
 * Serves the account tools pages. Access is allowed only when the session's domain is "/" and the
 * role has "tools_account". index stores the license flags and the requested domain and user. It
 * then calls the domain list API and turns the nested domain map into a list of Domain levels, one
 * per step along the selected path. mcroleList runs index first and then fetches the role list.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiCallException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountController extends ControllerBase {
	
	/**
	 * Every action of this controller shows the tools/account menu.
	 */
	public AccountController() {
		store("topMenu", TopMenu.tools);
		store("firstMenu", ToolsMenu.account);
	}
	
	/**
	 * Without permission the page still renders, with noPermission and success both true, and no
	 * API is called.
	 */
	public void index() throws McException {
		if (!canDisplay()) {
			store("noPermission", true);
			store("success", true);
			render("/tools/account/index.vm");
			return;
		}
		
		store("aboveStandard", hasLicenseAboveStandard());
		store("aboveCoreplus", hasLicenseAboveCoreplus());
		store("aboveCoredoubleplus", hasLicenseAboveCoredoubleplus());
		// When the request has no domain parameter, the root "/" is selected.
		String domain = getParamString("domain", "/");
		store("domain", domain);
		String user = getParamString("user");
        if(!StringUtil.isEmpty(user)){
            store("user", user);
        }
		ApiResponse response = callDomainListApi();
        // A response that requires logout ends the request with NotLoginException instead of
        // rendering.
        if (response.isNecesaryLogout()) {
            throw new NotLoginException();
        }
        storeDomainData(response, domain);
        
		render("/tools/account/index.vm");
	}
	
	/**
	 * index() runs first so the domain data are stored, and then, with permission, the role list
	 * is fetched and rendered with role.vm.
	 */
	public void mcroleList() throws McException {
	    index();
	    // The check is repeated because index returns normally after rendering the no-permission
	    // page.
	    if (!canDisplay()) {
	        return;
	    }
	    ApiGet get = new ApiGet("/account/role/list");
        callApi(get, "/tools/account/role.vm");
	}
	
	private boolean canDisplay() {
		if (!getDomain().equals("/")) {
			return false;
		}
		
		if (!getRole().hasRole("tools_account")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Example: "/a/b" splits into "", "a", "b", and the first entry becomes "/", giving "/", "a",
	 * "b". "/" splits into an empty array and gives just "/". The result is copied into an
	 * ArrayList because createDomainList removes entries from it.
	 */
	private List<String> parseDomain(String domain) {
		String[] domainNames = domain.split("/");
		List<String> list = new ArrayList<>();
		list.addAll(Arrays.asList(domainNames));
		if (list.size() == 0) {
			list.add("/");
		} else {
			list.set(0, "/");
		}
		return list;
	}
	
	private ApiResponse callDomainListApi() throws ApiCallException {
		ApiGet get = new ApiGet("/account/domain/list");
        ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
        return response;
	}

	/**
	 * On failure the raw response data is stored with success false, and domainList is not set.
	 */
	private void storeDomainData(ApiResponse response, String domain) {
		if (response.isSuccess()) {
			List<String> domainNameList = parseDomain(domain);
			List<Domain> domainList = new ArrayList<Domain>();
			createDomainList(domainList, response.getData().getDataMap("domain"), domainNameList, "");
			store("domainList", domainList);
	        store("success", true);
		} else {
	        store("data", response.getData());
	        store("success", false);
		}
	}

	/**
	 * Each call removes the head of domainNameList as the selected name and adds one Domain level
	 * listing every child name in sorted key order. It then recurses into the matching child if
	 * that child has sub-entries. Example for names "/", "a" and a map whose key "/" holds "/a":
	 * level one has path "", names "/", selected "/". Level two has path "/", names "a", selected
	 * "a".
	 */
	private void createDomainList(List<Domain> domainList, DataMap dataMap, List<String> domainNameList, String parentPath) {
		String selectedDomain = domainNameList.size() > 0 ? domainNameList.remove(0) : null;
		
		Domain domain = new Domain();
		domain.setPath(parentPath);
		domain.setSelectedName(selectedDomain);
		domainList.add(domain);

		for (String domainPath : dataMap.sortedKeyArray()) {
			String domainName = getDomainName(domainPath);
			domain.addName(domainName);
			
			if (domainName.equals(selectedDomain)) {
				DataMap subDomainDataMap = dataMap.getDataMap(domainPath);
				if (subDomainDataMap.size() > 0) {
					createDomainList(domainList, subDomainDataMap, domainNameList, getParentPath(domainPath));
				}
			}
		}
	}
	
	private String getDomainName(String domainPath) {
		if (domainPath.equals("/")) {
			return domainPath;
		} else {
			// Returns the last path segment, so "/a/b" gives "b".
			return domainPath.substring(domainPath.lastIndexOf("/") + 1, domainPath.length());
		}
	}
	
	private String getParentPath(String domainPath) {
		if (domainPath.equals("/")) {
			return domainPath;
		} else {
			// Adds a trailing slash to form the path prefix of the next level, so "/a" gives "/a/"
			// and "/" stays "/".
			return domainPath + "/";
		}
	}
	
	/**
	 * One drop-down level: the parent path, the child names in sorted order, and the selected
	 * name, which is null once the requested path runs out.
	 */
	public class Domain {
		
		private String _path;
		
		private List<String> _nameList = new ArrayList<String>();
		
		private String _selectedName;

		public String getPath() {
			return _path;
		}

		public void setPath(String path) {
			_path = path;
		}

		public List<String> getNameList() {
			return _nameList;
		}

		public void addName(String name) {
			_nameList.add(name);
		}

		public String getSelectedName() {
			return _selectedName;
		}

		public void setSelectedName(String name) {
			_selectedName = name;
		}
	}
}
