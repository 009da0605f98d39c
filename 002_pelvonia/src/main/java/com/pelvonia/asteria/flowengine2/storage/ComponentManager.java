/*
 * Loads component definitions from XML documents into the ObjectManager registry and returns them
 * as Component instances by name. loadComponentDefine passes parsing to the base load and logs how
 * many definitions were read. The overridden hooks decide how entries are created, how an object
 * is license-checked and initialised in checkInstance, and how registrations and failures are
 * logged.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComponentManager extends ObjectManager {

	public ComponentManager() {
		super(
			new Logger("com.pelvonia.asteria.flow.ComponentManager", EngineInfo.getInstance()),
			"Component"
		);
	}

	public synchronized void loadComponentDefine(Document doc, String filename) {
		int cnt = super.load(doc, filename);
		// Only a positive count is logged, so a document without definitions produces no message.
		if (cnt > 0) {
			log.info(62, Integer.toString(cnt), filename);
		}
	}

	protected void processOtherElement(Entry entry, Element el) {
	}

	protected Entry createEntry(String className) {
		return new Entry(className);
	}

	protected boolean checkInstance(String name, Entry entry, Object o) {
		try {
			Component c = (Component)o;
			String license = c.getLicenseStr();
			// A null license string skips the ALM check. A non-empty override from
			// getOverrideLicenseString for this name replaces the component's own string.
			if (license != null) {
				String overrideLicense = getOverrideLicenseString(name);
				if (!StringUtil.isEmpty(overrideLicense)) {
					license = overrideLicense;
				}
				ALM.check(license);
			}
			// checkLicense and internalInit run for every object that casts to Component, even one
			// without a license string. A LicenseException from any step makes the method return
			// false.
			c.checkLicense();
			c.internalInit();
			return true;
		} catch (ClassCastException e) {
			processError(name, e);
		} catch (LicenseException e) {
			processError(name, e);
		}
		return false;
	}

	protected void processError(String name, Exception e) {
		if (e instanceof LicenseException) {
			// Under the coreplus plan, components of higher plans are skipped silently
			if (Objects.equals(_licensePlan, "plan-coreplus")) {
				String message = e.getMessage();
				if (Objects.nonNull(message)) {
					if (message.startsWith("plan-standard") || message.startsWith("plan-enterprise")) {
						return;
					}
				}
			}
			// Any other license failure is logged at info level. Non-license errors, such as a
			// failed cast, are logged at error level with the exception text.
			log.info(63, name);
		} else {
			log.error(2063, name, e.toString());
		}
	}

	protected int register(String name, Entry entry, List<String> aliasList) {
		int ret = super.register(name, entry, aliasList);
		log.debug(61, name, entry.getTargetClassName());
		if (aliasList != null) {
			// Each alias is logged against the same target class as the main name.
			for (int i = 0; i < aliasList.size(); i++) {
				String alias = aliasList.get(i);
				log.debug(61, alias, entry.getTargetClassName());
			}
		}
		return ret;
	}

	public synchronized Component getComponentInstance(String name) {
		// Both this method and loadComponentDefine synchronise on the manager, so a lookup never
		// interleaves with a load.
		return (Component)getTargetInstance(name);
	}
}
