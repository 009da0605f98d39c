/*
 * Keeps a registry of mapper function classes loaded from definition documents, through
 * ObjectManager under the kind "Function". When a class is checked, its license is verified,
 * internalInit runs, and the property list it registers is stored in the class's entry.
 * getInstance later assigns that same list and the registered name to each new instance, so those
 * instances share the entry's list object.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.storage.ObjectManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionManager
		extends ObjectManager {

	public FunctionManager() {
		super(new Logger("com.pelvonia.asteria.flow.FunctionManager", EngineInfo.getInstance()), "Function");
	}

	/**
	 * processOtherElementをオーバーライドする 現状では対応なし
	 * @param entry
	 * @param el
	 */

	protected void processOtherElement(Entry entry, Element el) {

	}

	public synchronized void loadFunctionDefine(Document doc, String filename) {
		int cnt = load(doc, filename);
		// Message 82 is logged only when at least one definition was loaded from the document.
		if (cnt > 0) {
			log.info(82, Integer.toString(cnt), filename);
		}
	}

	public synchronized Function getInstance(String name) {
		// A null instance is returned as is, without looking up the entry.
		Function ret = (Function) getTargetInstance(name);
		if ( ret != null ) {
			FunctionEntry entry = (FunctionEntry) getEntry(name);
			ret.setPropertyList(entry.getPropertyList());
			ret.setRegisteredName(name);
		}
		return ret;
	}

	synchronized PropertyInfo getPropertyInfo(String name,
			String prop) {
		FunctionEntry entry = (FunctionEntry) getEntry(name);
		if (entry == null) {
			return null;
		}
		return entry.getPropertyInfo(prop);
	}

	protected Entry createEntry(String className) {
		return new FunctionEntry(className);
	}

	protected boolean checkInstance(String name, Entry entry, Object o) {
		try {
			Function f = (Function) o;
			String license = f.getLicenseStr();
			// A null license string skips the ALM check; checkLicense still runs for any checks
			// the subclass adds.
			if (license != null) {
				ALM.check(license);
			}
			f.checkLicense();
			f.setRegisteredName(name);
			f.internalInit();
			((FunctionEntry) entry).setPropertyList(f.getPropertyList());
			return true;
		} catch (LicenseException e) {
			processError(name, e);
		} catch (ClassCastException e) {
			processError(name, e);
		}
		return false;
	}

	protected void processError(String name, Exception e) {
		if ( e instanceof LicenseException ) {
			// Under the core-plus plan, license failures whose message starts with the standard or
			// enterprise plan name are skipped silently. Other license failures log info 83, and
			// any other error logs error 2083.
			if ( _licensePlan.equals("plan-coreplus") &&
					( e.getMessage().startsWith("plan-standard") ||
							e.getMessage().startsWith("plan-enterprise"))) {
				return;
			}
			log.info(83, name);
		} else {
			log.error(2083, name, e.toString());
		}
	}

	protected int register(String name, Entry entry, List<String> aliasList) {
		int ret = super.register(name, entry, aliasList);
		log.debug(81, name, entry.getTargetClassName());
		if (aliasList != null) {
			// Each alias is logged against the same target class as the main name.
			for (int i = 0; i < aliasList.size(); i++) {
				String alias = aliasList.get(i);
				log.debug(81, alias, entry.getTargetClassName());
			}
		}
		return ret;
	}

	private static class FunctionEntry extends ObjectManager.Entry {
		private List<PropertyInfo> _propertyList = null;

		public FunctionEntry(String className) {
			super(className);
		}

		public void setPropertyList(List<PropertyInfo> list) {
			this._propertyList = list;
		}

		public List<PropertyInfo> getPropertyList() {
			return this._propertyList;
		}

		public PropertyInfo getPropertyInfo(String name) {
			if (this._propertyList == null) {
				return null;
			}

			for (int i = 0; i < this._propertyList.size(); i++) {
				PropertyInfo ret = this._propertyList.get(i);
				if (ret.getName().equals(name)) {
					return ret;
				}
			}

			return null;
		}
	}
}
