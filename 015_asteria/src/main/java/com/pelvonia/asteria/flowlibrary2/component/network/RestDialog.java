/*
 * A modal Swing dialog for trying out a REST-calling component before saving its settings. The
 * user edits a clone of the component, with macros and mappings removed, in an inspector and sends
 * a test call through the plugin mechanism; the request and response are shown in tabs. The
 * response body is checked for XML or JSON to build a field definition that can be imported into
 * the component's first stream definition. Property import copies the clone's settings back onto
 * the original component, adding undo entries to the shared event and committing it.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.PasswordProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JSONOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JsonDefImporter;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLImporter;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RestDialog extends JDialog {
	private static final long serialVersionUID = 7298477343472980070L;


	/**
	 * Property names read from the inspector's clone to decide POST handling and the encoding for
	 * the POST data dialog.
	 */
	private static final String PROP_HTTPMETHOD = "HTTPMethod";
	private static final String PROP_ENCODING = "URLEncoding";
	private Component _component;
	/**
	 * Undoable event that receives the undo entries from property and field imports; it is
	 * committed after each import.
	 */
	private BaseObjectUndoableEvent _event;

	private JTextArea _txtBody, _txtRequest, _txtResponse;
	private InspectorPane _inspector;
	private JTabbedPane _tab;

	private JButton _btnProperty, _btnField, _btnPost;

	/**
	 * Field definitions derived from the last test response; both are reset before each call, and
	 * one must be set for field import to do anything.
	 */
	private XMLFieldDefinition _currentXmlFd = null;
	private JSONFieldDefinition _currentJsonFd = null;

	public RestDialog(JFrame owner, Component c, BaseObjectUndoableEvent e) {
		super(owner, c.getMetaData().getResource("1"), true);

		_component = c;
		_event = e;

		// The dialog works on a copy, so test edits reach the real component only through property
		// import; macros and mappings are removed from the copy before it is shown in the
		// inspector.
		final Component c2 = (Component) c.clone();
		clearMacro(c2);
		_txtBody = createTextArea(true);
		_txtRequest = createTextArea(false);
		_txtResponse = createTextArea(false);
		_inspector = new InspectorPane();
		_tab = new JideTabbedPane();
		_tab.add("Body", new JScrollPane(_txtBody));
		_tab.add("Request", new JScrollPane(_txtRequest));
		_tab.add("Response", new JScrollPane(_txtResponse));

		SpringLayout layout = new SpringLayout();
		JPanel pnlFoot = new JPanel(layout);

		JButton btnTest = new JButton(c.getMetaData().getResource("2"));
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doTest(c2);
			}
		});

		_btnProperty = new JButton(c.getMetaData().getResource("3"));
		_btnProperty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doPropertyImport(c2);
			}
		});

		_btnPost = new JButton(c.getMetaData().getResource("5"));
		_btnPost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doEditPostData();
			}
		});
		_btnField = new JButton(c.getMetaData().getResource("4"));
		// Field import stays disabled until a test response yields a field definition.
		_btnField.setEnabled(false);
		_btnField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doFieldImport();
			}
		});

		JButton btnClose = new JButton(UI.LABEL_CLOSE);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setVisible(false);
			}
		});

		pnlFoot.add(btnTest);
		pnlFoot.add(_btnProperty);
		pnlFoot.add(_btnPost);
		pnlFoot.add(_btnField);
		pnlFoot.add(btnClose);

		// The four action buttons are laid out in one row with 5-pixel gaps, while Close is pinned
		// separately to the top-right edge of the footer.
		SpringLayoutUtil.makeLine(layout, pnlFoot, pnlFoot, pnlFoot, new java.awt.Component[] { btnTest, _btnProperty, _btnPost, _btnField }, 5, 5, 5);
		layout.putConstraint(SpringLayout.SOUTH, pnlFoot, 5, SpringLayout.SOUTH, btnTest);
		layout.putConstraint(SpringLayout.NORTH, btnClose, 5, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.EAST, btnClose, -5, SpringLayout.EAST, pnlFoot);

		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _tab, _inspector);
		getContentPane().add(split);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		_inspector.setPropertyEditable(c2);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// A proportional divider location needs the split pane to have a size, so it is
				// set once the window has opened.
				split.setDividerLocation(0.6);
			}

		});

		// Switching the HTTP method on the clone re-evaluates whether POST data editing is
		// allowed.
		c2.getProperty(PROP_HTTPMETHOD).addPropertyChangeListener(new PropertyChangeAdapter() {
			public void propertyChanged(PropertyChangeEvent event) {
				_btnPost.setEnabled(calcPostButtonEnabled());
			}
		});

		_btnPost.setEnabled(calcPostButtonEnabled());

		setPreferredSize(new Dimension(800, 600));
		pack();
		setLocationRelativeTo(owner);
	}

	private static JTextArea createTextArea(boolean bEditable) {
		JTextArea txt = new JTextArea();
		txt.setLineWrap(false);
		txt.setTabSize(4);
		txt.setWrapStyleWord(true);
		txt.setEditable(bEditable);
		return txt;
	}

	/**
	 * Builds a plugin request from every non-group property of the clone, the category rows, and
	 * the Body text; sends it under a wait cursor; and fills the Request and Response tabs from
	 * the returned XML document.
	 */
	private void doTest(Component c) {
		PluginRequest request = new PluginRequest(c.getObjectName());

		Iterator<Property> it = c.getProperties(true);
		while (it.hasNext()) {
			Property prop = it.next();
			if (prop.getType().equals("group"))
				continue;

			String value = prop.getValueAsString();
			if (prop.getType().equals("password")) {
				// Password properties send their encrypted value instead of the display string.
				value = ((PasswordProperty) PropertyUtil.getNakedProperty(prop)).getEncryptValue();
			}

			request.setParamString(prop.getName(), value);
		}

		// URL parameters and headers send their Default column converted by each row's Type;
		// attachments send the raw FilePath column.
		processCategory((CategoryProperty) c.getAdditionalProperty("URLParameters"), request);
		processCategory((CategoryProperty) c.getAdditionalProperty("RequestHeaders"), request);
		processCategory((CategoryProperty) c.getAdditionalProperty("Attachments"), request, "FilePath", false);

		request.setParamString("Body", _txtBody.getText());

		// The flag is set only when the method is POST and the linked input stream has type 8 with
		// at least one field.
		if (calcPostButtonEnabled()) {
			request.setParamBoolean("ParameterList", true);
		}

		// Cleared here so a definition from an earlier response cannot be imported after this
		// call.
		_currentXmlFd = null;
		_currentJsonFd = null;

		Cursor def = getCursor();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			PluginResponse res = PluginUtil.pluginCall(request);

			String status = "";
			String response = "";
			String requestLine = "";
			String requestString = "";
			for (Node node = res.getDocument().getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) node;
					if (el.getLocalName().equals("Request")) {
						// Fallback request text; it is replaced below when a non-empty RequestMime
						// element is present.
						_txtRequest.setText(DOMUtil.getChildText(el) + "\r\n" + _txtBody.getText());
					} else if (el.getLocalName().equals("Status")) {
						status = DOMUtil.getChildText(el);
					} else if (el.getLocalName().equals("Response")) {
						response = DOMUtil.getChildText(el);
					} else if (el.getLocalName().equals("RequestLine")) {
						requestLine = DOMUtil.getChildText(el);
					} else if (el.getLocalName().equals("RequestMime")) {
						// RequestMime holds Base64 text that is decoded into a UTF-8 string.
						requestString = new String(Base64.decodeBase64(DOMUtil.getChildText(el)), "utf-8");
					}
				}
			}
			// Status and response are joined with CRLF; calcFieldDefinition then looks for the
			// first blank line in this text to find the body.
			_txtResponse.setText(status + "\r\n" + response);
			if (requestString.length()>0) {
				_txtRequest.setText(requestLine + "\r\n" + requestString);
			}
			calcFieldDefinition();
			// Index 2 is the Response tab added in the constructor.
			_tab.setSelectedIndex(2);
		} catch (IOException e) {
			MessageDialog.showError(e);
			return;
		} finally {
			// Runs even after an error, so the button reflects the definitions left by this call
			// and the editable state.
			_btnField.setEnabled(isEditable() && (_currentXmlFd != null || _currentJsonFd != null));
			setCursor(def);
		}
	}

	/**
	 * Copies each non-group property value and each category item list from the clone to the real
	 * component, adding every returned undo entry to the event.
	 */
	private void doPropertyImport(Component c2) {
		try {
			Iterator<Property> itProp = c2.getProperties(true);
			while (itProp.hasNext()) {
				Property prop = itProp.next();
				if (prop.getType().equals("group"))
					continue;

				Property prop2 = _component.getProperty(prop.getName());
				_event.addUndo(prop2.setValue(prop.getValue()));
			}

			Iterator<AdditionalPropertyInterface> it = c2.getAdditionalProperties();
			while (it.hasNext()) {
				// Each additional property is treated as a CategoryProperty and matched by name on
				// the real component.
				CategoryProperty prop = (CategoryProperty) it.next();

				CategoryProperty prop2 = (CategoryProperty) _component.getAdditionalProperty(prop.getName());

				List<CategoryItem> list = prop.getItemList();
				for (int i = 0; i < list.size(); i++) {
					CategoryItem item = list.get(i);
					// Items are cloned against the target property so that the new list belongs to
					// the real component's category.
					list.set(i, item.clone(prop2));
				}
				_event.addUndo(prop2.setItemList(list));
			}
		} catch (PropertyException e) {
			MessageDialog.showError(e);
			return;
		} finally {
			// The commit also runs after a PropertyException, so the undo entries added before the
			// failure are kept.
			_event.commit();
		}
	}

	/**
	 * The JSON definition is imported as type 512 unless the target stream has type 256. Otherwise
	 * the XML definition is imported as type 256. For example, a JSON object response with a
	 * type-256 stream imports the XML definition built from the converted document.
	 */
	private void doFieldImport() {
		if (_currentXmlFd == null && _currentJsonFd == null)
			return;

		// Only the first stream definition name is used.
		StreamDefinition sd = _component.getStreamDefinition(_component.getStreamDefinitionNames()[0]);
		if (_currentJsonFd != null && sd.getStreamType() != 256) {
			_event.addUndo(sd.importFieldDefinition(512, _currentJsonFd));
		} else {
			_event.addUndo(sd.importFieldDefinition(256, _currentXmlFd));
		}

		_event.commit();
	}

	/**
	 * Returns the stream of the output connector at the start of the first link into the default
	 * input, or null when nothing is linked.
	 */
	private StreamDefinition getPreviousStreamDefinition() {
		if (_component.getDefaultInputConnector().getLinkCount() == 0)
			return null;

		ComponentOutputConnector conPrev = (ComponentOutputConnector) _component.getDefaultInputConnector().getLink(0).getStartConnector();
		return conPrev.getStreamDefinition();
	}

	private boolean calcPostButtonEnabled() {
		Component cTest = (Component) _inspector.getPropertyEditable();
		String httpMethod = cTest.getProperty(PROP_HTTPMETHOD).getValueAsString();
		if (!"POST".equalsIgnoreCase(httpMethod))
			return false;

		StreamDefinition sd = getPreviousStreamDefinition();
		return sd != null && sd.getStreamType() == 8 && sd.getFieldDefinition().size() > 0;
	}

	private void doEditPostData() {
		if (!calcPostButtonEnabled())
			return;

		Component cTest = (Component) _inspector.getPropertyEditable();
		// Falls back to UTF-8 when no URL encoding is set.
		String encoding = cTest.getProperty(PROP_ENCODING).getValueAsString();
		if (encoding == null) {
			encoding = "utf-8";
		}

		PostDataDialog dlg = new PostDataDialog(this, _btnPost.getText(), getPreviousStreamDefinition(), encoding);
		try {
			dlg.setVisible(true);
			// The result is read after setVisible returns, and the dialog is disposed in finally
			// even if reading the data throws.
			if (dlg.isOK()) {
				_txtBody.setText(dlg.getPostData());
			}
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Takes the text after the first CRLF CRLF, trimmed, and picks a parser from its first
	 * character. For example, "200\r\nA: b\r\n\r\n [1]" gives "[1]", which is handled as a JSON
	 * array.
	 */
	private void calcFieldDefinition() {
		String str = _txtResponse.getText();
		if (str == null || str.length() == 0)
			return;

		int idx = str.indexOf("\r\n\r\n");
		if (idx == -1)
			return;
		str = str.substring(idx + 4).trim();
		if (str.length() == 0)
			return;

		if (str.charAt(0) == '<') {
			calcByXML(str);
		} else if (str.charAt(0) == '{') {
			calcByJSON(str, false);
		} else if (str.charAt(0) == '[') {
			calcByJSON(str, true);
		}
	}

	/**
	 * Parse and import failures are ignored, which leaves the XML definition null.
	 */
	private void calcByXML(String str) {
		try {
			Document doc = DOMUtil.newInstance().parse(new StringReader(str));
			calcByXML(doc);
		} catch (IOException e) {
		} catch (ProcessorException e) {
		}
	}

	private void calcByXML(Document doc) {
		try {
			XMLImporter importer = new XMLImporter();
			XMLFieldDefinition fd = importer.importFrom(doc);
			_currentXmlFd = fd;
		} catch (ImportException e) {
		}
	}

	/**
	 * For an array root, the JSON is only validated, and only when the stream type is not 256. An
	 * object root is also converted to an XML stream to build the XML definition. The JSON
	 * definition is always built from the original text, not the wrapped object.
	 */
	private void calcByJSON(String str, boolean rootarray) {
		try {
			boolean jsonValid = false;
			if (rootarray) {
				StreamDefinition sd = _component.getStreamDefinition(_component.getStreamDefinitionNames()[0]);
				if (sd.getStreamType() != 256) {
					new JSONArray(str);
					jsonValid = true;
				}
			} else {
				JSONObject obj = new JSONObject(str);
				// Converting to XML needs a single root key, so any other object is wrapped. For
				// example, {"a":1,"b":2} becomes {"json":{"a":1,"b":2}}.
				if (obj.length() != 1) {
					obj = new JSONObject().put("json", obj);
				}
				jsonValid = true;

				StreamDataXML stream = (StreamDataXML) JsonUtil.convertJsonToStream(obj, StreamFactory.getInstance(256));
				calcByXML(stream.getDocument());
			}
			if (jsonValid) {
				JsonDefImporter jsonImporter = new JsonDefImporter();
				_currentJsonFd = jsonImporter.importFrom(new ByteArrayInputStream(str.getBytes("utf-8")), new JSONOption());
			}
		} catch (JSONException e) {
		} catch (StreamException e) {
		} catch (JsonConvertException e) {
		} catch (ImportException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Uses the Default column and converts it through each row's Type.
	 */
	private void processCategory(CategoryProperty prop, PluginRequest request) {
		processCategory(prop, request, "Default", true);
	}

	/**
	 * Sends one parameter per row, named with the category and item names, for example
	 * "RequestHeaders.Accept". A missing value, or a failed type conversion, sends null.
	 */
	private void processCategory(CategoryProperty prop, PluginRequest request, String valueName, boolean useType) {
		for (int i = 0; i < prop.getRowCount(); i++) {
			CategoryItem item = prop.getItem(i);
			String itemName = item.getName();
			Object itemValue = item.getValue(valueName);
			String str = null;
			if (itemValue != null) {
				str = itemValue.toString();
				if (useType) {
					try {
						Object itemType = item.getValue("Type");
						Value value = new Value(Value.strToType(itemType.toString()), str);
						str = value.strValue();
					} catch (ValueConvertException e) {
						e.printStackTrace();
						str = null;
					}
				}
			}
			request.setParamString(prop.getName() + "." + itemName, str);
		}
	}

	/**
	 * The editable state is kept only as the enabled flag of the property import button.
	 */
	public boolean isEditable() {
		return _btnProperty.isEnabled();
	}

	/**
	 * Enabling also turns on field import, whether or not a definition exists; doFieldImport
	 * returns early when none does.
	 */
	public void setEditable(boolean b) {
		_btnProperty.setEnabled(b);
		_btnField.setEnabled(b);
	}

	/**
	 * Removes macros and mappings from every component property and category row, and resets the
	 * mapping types to 0.
	 */
	private void clearMacro(Component c) {
		Iterator<Property> itProp = c.getProperties(true);
		while (itProp.hasNext()) {
			Property prop = itProp.next();
			if (prop instanceof ComponentProperty) {
				ComponentProperty cp = (ComponentProperty) prop;
				cp.setMacro(null);
				cp.setMapping(null);
				cp.setMappingType(0);
			}
		}

		Iterator<AdditionalPropertyInterface> it = c.getAdditionalProperties();
		while (it.hasNext()) {
			AdditionalPropertyInterface o = it.next();
			if (o instanceof CategoryProperty) {
				CategoryProperty prop = (CategoryProperty) o;
				for (int i = 0; i < prop.getRowCount(); i++) {
					CategoryItem item = prop.getItem(i);
					item.setMapping(null);
					item.setMacro(null);
				}
				prop.setMappingType(0);
			}
		}
	}
}
