/*
 * Rewrites the port in the database connection URLs of an XML connection configuration. setPorts
 * first reads the url property of the Struct named "asteria_internal". A second pass then rewrites
 * every Struct's url that equals that value or continues it after a ';', so the internal entry
 * itself is rewritten too. Changes stay in the parsed DOM until write() is called.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class AsconnectionsXconf extends XmlConfiguration {
	private static final String ASTERIA_INTERNAL = "asteria_internal";
	private static final String ELEMENT_PROPERTY = "Property";
	private static final String ASTERIA_INTERNAL_URL_PREFIX = "jdbc:hsqldb:hsql://localhost:";

	private Element _root = null;

	public AsconnectionsXconf(final String filename) throws ConfigurationException {
		super(filename);

		parse();
	}

	private void parse() throws ConfigurationException {
		read();

		_root = getDocument().getDocumentElement();
	}

	@Override
	public void write() throws ConfigurationException {
		super.write();
	}

	public void setPorts(final int port) throws ConfigurationException {
		String asteriaInternalUrl = null;

		// This lookup must finish before the rewrite pass, because it supplies the match key and
		// that same URL is changed below.
		for (int i = 0, n = DOMUtil.getChildCount(_root, "Struct"); i < n; i++) {
			Element structElm = DOMUtil.getChild(_root, "Struct", i);
			if (structElm.getAttribute("name").equals(ASTERIA_INTERNAL)) {
				for (int j = 0, k = DOMUtil.getChildCount(structElm, ELEMENT_PROPERTY); j < k; j++) {
					Element propertyElm = DOMUtil.getChild(structElm, ELEMENT_PROPERTY, j);
					if (propertyElm.getAttribute("name").equals("url")) {
						asteriaInternalUrl = DOMUtil.getChildText(propertyElm);
						break;
					}
				}

				break;
			}
		}

		for (int i = 0, n = DOMUtil.getChildCount(_root, "Struct"); i < n; i++) {
			final Element structElm = DOMUtil.getChild(_root, "Struct", i);

			for (int j = 0, k = DOMUtil.getChildCount(structElm, ELEMENT_PROPERTY); j < k; j++) {
				Element propertyElm = DOMUtil.getChild(structElm, ELEMENT_PROPERTY, j);
				if (propertyElm.getAttribute("name").equals("url")) {
					String url = DOMUtil.getChildText(propertyElm);

					// The ';' check stops a URL that only shares leading characters with a longer
					// port, such as ":290011" against ":29001", from matching.
					if (url.equalsIgnoreCase(asteriaInternalUrl) || url.startsWith(asteriaInternalUrl) && url.charAt(asteriaInternalUrl.length()) == ';') {
						// the port follows the prefix and is taken as five digits long
						String oldPort = url.substring(ASTERIA_INTERNAL_URL_PREFIX.length(), ASTERIA_INTERNAL_URL_PREFIX.length() + "29001".length());
						String newPort = ConfigurationUtils.calculatePort(oldPort, port);
						String newUrl = ASTERIA_INTERNAL_URL_PREFIX + newPort;
						newUrl = newUrl + url.substring(ASTERIA_INTERNAL_URL_PREFIX.length() + oldPort.length());

						DOMUtil.setChildText(propertyElm, newUrl);
					}
				}
			}
		}
	}
}
