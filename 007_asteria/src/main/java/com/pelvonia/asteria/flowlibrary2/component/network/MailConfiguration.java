/*
 * Holds the mail attribute-encoding policy and maps it to and from an XML document whose root
 * element is MailConfiguration and whose AttributeEncoding child carries a policy attribute. build
 * writes the current policy out, and parse reads it back in, validating the root name first. check
 * reloads the configuration resource only when its last-modified time is newer than the last
 * successful read. The policy field is the only state that mail components read through getPolicy.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.util.inet.email.mime.AttributeEncodingPolicy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailConfiguration extends Configuration {

	/**
	 * Starts at 0, so the first check reads the resource whenever the resource manager reports a
	 * positive last-modified time.
	 */
	private long lastReadTime = 0;
	/**
	 * Default used until a parse finds a recognised policy string.
	 */
	private AttributeEncodingPolicy policy = AttributeEncodingPolicy.RFC2047;

	private static final String ROOT_ELEMENT = "MailConfiguration";
	private static final String VERSION_ATTR = "version";
	private static final String VERSION = "1.0";

	private static final String ENCODING_ELEMENT = "AttributeEncoding";
	private static final String POLICY_ATTR = "policy";

	private static final String CONF_RESOURCE_NAME = "FLOW_CONF_ASMAIL_XCONF";

	@Override
	protected void build(Document doc) throws ConfigurationBuildException {
		Element root = doc.createElement(ROOT_ELEMENT);
		root.setAttribute(VERSION_ATTR, VERSION);
		Element encodingElem = doc.createElement(ENCODING_ELEMENT);
		encodingElem.setAttribute(POLICY_ATTR, policy.toString());
		root.appendChild(encodingElem);
		doc.appendChild(root);
	}

	@Override
	protected boolean parse(Element root) throws ConfigurationParseException {
		if (!root.getLocalName().equals(ROOT_ELEMENT)) {
			throw new ConfigurationParseException("Root element"
					+ " [" + root.getLocalName() + "] is invalid ");
		}
		NodeList children = root.getChildNodes();
		// Every AttributeEncoding element is applied in document order, so with two valid ones the
		// last wins; text, comments and other elements are ignored.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			} else if (child.getLocalName().equals(ENCODING_ELEMENT)) {
				Element encodingElem = (Element) child;
				String policyStr = encodingElem.getAttribute(POLICY_ATTR);
				// An absent or empty policy attribute leaves the current value unchanged.
				if (policyStr == null || policyStr.length() <= 0) {
					continue;
				} else {
					AttributeEncodingPolicy policy = AttributeEncodingPolicy.fromString(policyStr);
					// An unrecognised string (fromString returning null) also keeps the previous
					// policy rather than resetting to the default.
					if (policy != null) {
						this.policy = policy;
					}
				}
			}
		}
		// Returns true even when no AttributeEncoding element was present.
		return true;
	}

	public void check() {
		long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
		if (lastModified > lastReadTime) {
			try {
				read(CONF_RESOURCE_NAME);
				// lastReadTime moves forward only after read succeeds; on a ConfigurationException
				// it stays put, so the next check tries again.
				lastReadTime = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
			} catch (ConfigurationException e) {
				e.log();
			}
		}
	}
	
	public AttributeEncodingPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(AttributeEncodingPolicy policy) {
		this.policy = policy;
	}
	
}
