/*
 * Builds an XML document through the base class and lets callers append a user profile and a tree
 * model to its root element, then write it to a file. Both add methods work on the same shared
 * document, so anything added after saveToFile is not in the written file.
 */
package com.pelvonia.asteria.flowbuilder2.config;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.TreeSerializer;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationSerializer extends SerializerBase implements
		DefinitionConstants {
	public ConfigurationSerializer() {
		super(null, "http://www.vendor.example/asteria/flowengine/definition", "FlowBuilder", false);
	}

	public void addUserProfile(UserProfile profile) {
		Element root = getDocument().getDocumentElement();
		// The profile serializer is given the root element, and nothing it returns is appended
		// here, unlike addTreeModel.
		new UserProfileSerializer(root).serialize(profile);
	}

	public void addTreeModel(FlowTreeModel model) {
		Document doc = getDocument();
		TreeSerializer ser = new TreeSerializer(doc);

		Element el = ser.serialize(model);
		// The element is created from the same document, so it can be appended to the root
		// directly.
		doc.getDocumentElement().appendChild(el);
	}

	public void saveToFile(File file) throws IOException {
		saveToFile(getDocument(), file);
	}
}
