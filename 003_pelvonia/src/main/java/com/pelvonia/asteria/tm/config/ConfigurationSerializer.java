/*
 * Builds an XML document for trigger manager configuration and writes user profiles into it. The
 * constructor creates the document and its root element, and every profile added later is
 * serialized beneath that root. Call addUserProfile for each profile, then saveToFile once all are
 * added.
 */
package com.pelvonia.asteria.tm.config;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.tm.constants.DefinitionConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationSerializer implements DefinitionConstants {

	private Document _doc;
	private UserProfileSerializer _userProfileSer;

	public ConfigurationSerializer() {
		_doc = DOMUtil.newInstance().createDocument();

		// The root element is created in the definition namespace, and the explicit xmlns
		// attribute makes that the default namespace when the document is written.
		Element root = _doc.createElementNS(DEFINITION_NSURI, E_TRIGGER_MANAGER);
		root.setAttribute("xmlns", DEFINITION_NSURI);
		_doc.appendChild(root);

		// The profile serializer receives the root, so everything it writes becomes a child of
		// this document.
		_userProfileSer = new UserProfileSerializer(root);
	}

	public void addUserProfile(UserProfile profile) {
		_userProfileSer.serialize(profile);
	}

	/**
	 * Writing is handed to the profile serializer, which reaches the document through the root
	 * element it was given.
	 */
	public void saveToFile(File f) throws IOException {
		_userProfileSer.saveToFile(f);
	}
}
