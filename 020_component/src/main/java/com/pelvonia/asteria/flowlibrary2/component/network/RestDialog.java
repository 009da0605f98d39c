/*
 * A modal dialog for trying out a REST call on a copy of a component and then copying the result
 * back. The constructor clones the component, clears macros and mappings on the clone, and shows
 * the clone in an inspector next to Body, Request and Response tabs. A test builds a PluginRequest
 * from the clone's properties, header and parameter rows and the body text, and sends it through
 * PluginUtil. It then fills the Request and Response tabs and tries to infer an XML field
 * definition from the response body. The import buttons write the clone's values, or that field
 * definition, onto the original component, adding each change as an undo step to the shared event
 * and committing it.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.PasswordProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLImporter;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The original component and the undo event are used only by the import actions; the edited clone
 * is reached through the inspector or the button listeners.
 */
class RestDialog extends JDialog {
	private static final String PROP_HTTPMETHOD = "HTTPMethod";
	private static final String PROP_ENCODING = "URLEncoding";

	private Component					_component;
	private BaseObjectUndoableEvent		_event;
	
	private JTextArea					_txtBody;
	private JTextArea					_txtRequest;
	private JTextArea					_txtResponse;
	
	private InspectorPane				_inspector;
	private JTabbedPane					_tab;
	
	private JButton						_btnProperty;
	private JButton						_btnField;
	private JButton						_btnPost;
	
	/**
	 * The field definition inferred from the latest test response; it is reset at the start of
	 * each test and stays null when the body cannot be parsed.
	 */
	private XMLFieldDefinition			_currentFd = null;
	
	public RestDialog(JFrame owner, Component c, BaseObjectUndoableEvent e) {
		super(owner, c.getMetaData().getResource("1"), true);
		
		_component = c;
		_event = e;

		// Edits in the inspector change only this clone, so the original keeps its values, macros
		// and mappings until the property import button copies values across.
		final Component testComponent = (Component)c.clone();
		clearMacro(testComponent);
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
				doTest(testComponent);
			}
		});
		
		_btnProperty = new JButton(c.getMetaData().getResource("3"));
		_btnProperty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doPropertyImport(testComponent);
			}
		});

		_btnPost = new JButton(c.getMetaData().getResource("5"));
		_btnPost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				doEditPostData();	
			}
		});
		
		_btnField = new JButton(c.getMetaData().getResource("4"));
		// Starts disabled and is switched on only after a test yields a field definition.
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
		// Only the first four buttons are chained in a row; the close button is pinned to the
		// right edge by the constraints below.
		SpringLayoutUtil.makeLine(layout, pnlFoot, pnlFoot, pnlFoot, new java.awt.Component[] {btnTest, _btnProperty, _btnPost, _btnField, }, 5, 5, 5);
		layout.putConstraint(SpringLayout.SOUTH, pnlFoot, 5, SpringLayout.SOUTH, btnTest);
		
		layout.putConstraint(SpringLayout.NORTH, btnClose, 5, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.EAST, btnClose, -5, SpringLayout.EAST, pnlFoot);

		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _tab, _inspector);
		
		getContentPane().add(split);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		// The inspector holds the clone, and calcPostButtonEnabled and doEditPostData read it back
		// from here.
		_inspector.setPropertyEditable(testComponent);
		
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// A proportional divider location only takes effect once the split pane has a real
				// size, so it is set when the window opens.
				split.setDividerLocation(0.6);
			}
		});
		
		testComponent.getProperty(PROP_HTTPMETHOD).addPropertyChangeListener(new PropertyChangeAdapter() {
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
	 * Sends every non-group property of the clone under its own name, so the test uses exactly
	 * what the inspector shows.
	 */
	private void doTest(Component c) {
		PluginRequest request = new PluginRequest(c.getObjectName());
		Iterator it = c.getProperties(true);
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			if (prop.getType().equals("group"))
				continue;
			
			String value = prop.getValueAsString();
			// Password properties send their encrypted value instead of the displayed string.
			if (prop.getType().equals("password"))
				value = ((PasswordProperty)PropertyUtil.getNakedProperty(prop)).getEncryptValue();
			
			request.setParamString(prop.getName(), value);
		}
		
		// Adds each non-empty row under a prefixed name, e.g. a RequestHeaders row Accept with
		// value application/json becomes the parameter "RequestHeaders.Accept".
		processCategory((CategoryProperty)c.getAdditionalProperty("URLParameters"), request);
		processCategory((CategoryProperty)c.getAdditionalProperty("RequestHeaders"), request);
		request.setParamString("Body", _txtBody.getText());
		
		// Set only for a POST whose preceding stream has type 8 and at least one field.
		if (calcPostButtonEnabled())
			request.setParamBoolean("ParameterList", true);
		
		// Cleared first, so a failed or unparsable test leaves no stale definition behind.
		_currentFd = null;
		Cursor defaultCursor = getCursor();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			PluginResponse pluginResponse = PluginUtil.pluginCall(request);

			String status = "";
			String response = "";
			String contentType = null;
			// Only element children of the response root are read; text nodes and unknown element
			// names are skipped.
			for (Node node = pluginResponse.getDocument().getDocumentElement().getFirstChild();
					node != null;
					node = node.getNextSibling()) {
				
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element element = (Element)node;
				// The request text shown is the returned request followed by the local body text,
				// not a body echoed back by the call.
				if (element.getLocalName().equals("Request"))
					_txtRequest.setText(DOMUtil.getChildText(element) + "\r\n" + _txtBody.getText());
				else if (element.getLocalName().equals("Status"))
					status = DOMUtil.getChildText(element);
				else if (element.getLocalName().equals("ContentType"))
					contentType = DOMUtil.getChildText(element);
				else if (element.getLocalName().equals("Response"))
					response = DOMUtil.getChildText(element);
			}
			// The status line goes first, so calcFieldDefinition later takes the body after the
			// first blank line, e.g. "200 OK\r\nContent-Type: x\r\n\r\n{...}" yields "{...}".
			_txtResponse.setText(status + "\r\n" + response);

			calcFieldDefinition();
			_tab.setSelectedIndex(2);
		} catch (IOException e) {
			MessageDialog.showError(e);
		} finally {
			// Runs in finally so the button reflects the outcome even when the call throws; it
			// needs both edit mode and an inferred definition.
			_btnField.setEnabled(isEditable() && (_currentFd != null));
			setCursor(defaultCursor);
		}
	}
	
	/**
	 * Matches properties by name, which works because c2 is a clone of _component; the commit in
	 * finally also records the changes made before any PropertyException.
	 */
	private void doPropertyImport(Component c2) {
		try {
			Iterator it = c2.getProperties(true);
			while (it.hasNext()) {
				Property prop = (Property)it.next();
				if (prop.getType().equals("group"))
					continue;
				
				Property prop2 = _component.getProperty(prop.getName());
				_event.addUndo(prop2.setValue(prop.getValue()));
			}
			
			it = c2.getAdditionalProperties();
			while (it.hasNext()) {
				CategoryProperty prop = (CategoryProperty)it.next();
				CategoryProperty prop2 = (CategoryProperty)_component.getAdditionalProperty(prop.getName());
				
				List list = prop.getItemList();
				for (int i = 0; i < list.size(); i++) {
					CategoryItem item = (CategoryItem)list.get(i);
					// Each item is cloned against the target category property before the list is
					// handed to prop2.
					list.set(i, item.clone(prop2));
				}
				
				_event.addUndo(prop2.setItemList(list));
			}
		} catch (PropertyException e) {
			MessageDialog.showError(e);
		} finally {
			_event.commit();
		}
	}
	
	private void doFieldImport() {
		if (_currentFd == null)
			return;

		// Only the first stream definition receives the imported fields.
		StreamDefinition sd = _component.getStreamDefinition(_component.getStreamDefinitionNames()[0]);
		_event.addUndo(sd.importFieldDefinition(256, _currentFd));

		_event.commit();
	}
	
	private StreamDefinition getPreviousStreamDefinition() {
		// Returns null when nothing is linked to the default input; only the first link is looked
		// at.
		if (_component.getDefaultInputConnector().getLinkCount() == 0)
			return null;

		ComponentOutputConnector conPrev = (ComponentOutputConnector)_component.getDefaultInputConnector().getLink(0).getStartConnector();
		return conPrev.getStreamDefinition();
	}
	
	/**
	 * Reads the method from the clone, ignoring case: "post" with a linked stream of type 8 that
	 * has fields gives true, and "GET" gives false without checking the input.
	 */
	private boolean calcPostButtonEnabled() {
		Component cTest = (Component)_inspector.getPropertyEditable();
		String httpMethod = cTest.getProperty(PROP_HTTPMETHOD).getValueAsString();
		if ("POST".equalsIgnoreCase(httpMethod) == false)
			return false;
		
		StreamDefinition sd = getPreviousStreamDefinition();
		return (sd != null) && (sd.getStreamType() == 8) && (sd.getFieldDefinition().size() > 0);	
	}
	
	private void doEditPostData() {
		if (calcPostButtonEnabled() == false)
			return;

		Component cTest = (Component)_inspector.getPropertyEditable();
		String encoding = cTest.getProperty(PROP_ENCODING).getValueAsString();
		// A missing encoding property value falls back to utf-8.
		if (encoding == null)
			encoding = "utf-8";
		
		// The body text is replaced only when the dialog ends with OK, and the dialog is disposed
		// in every case.
		PostDataDialog dlg = new PostDataDialog(this, _btnPost.getText(), getPreviousStreamDefinition(), encoding);
		try {
			dlg.setVisible(true);
			
			if (dlg.isOK())
				_txtBody.setText(dlg.getPostData());
		} finally {
			dlg.dispose();
		}
	}
	
	/**
	 * Skips the status and header lines, then picks the parser by the first character: '<' for
	 * XML, '{' for a JSON object; anything else, such as an array, infers nothing.
	 */
	private void calcFieldDefinition() {
		String text = _txtResponse.getText();
		if ((text == null) || (text.length() == 0))
			return;
		
		int idx = text.indexOf("\r\n\r\n");
		if (idx == -1)
			return;
		
		text = text.substring(idx + "\r\n\r\n".length()).trim();
		if (text.length() == 0)
			return;
		
		if (text.charAt(0) == '<')
			calcByXML(text);
		else if (text.charAt(0) == '{')
			calcByJSON(text);
	}
	
	/**
	 * Parse failures are swallowed, which leaves _currentFd null and the field button disabled.
	 */
	private void calcByXML(String text) {
		try {
			calcByXML(DOMUtil.newInstance().parse(new StringReader(text)));
		} catch (IOException e) {
			// no-op
		} catch (ProcessorException e) {
			// no-op
		}
	}
	private void calcByXML(Document doc) {
		XMLImporter importer = new XMLImporter();
		try {
			XMLFieldDefinition fd = importer.importFrom(doc);
			_currentFd = fd;
		} catch (ImportException e) {
			// no-op
		}
	}
	
	private void calcByJSON(String text) {
		try {
			JSONObject obj = new JSONObject(text);
			// wrap in a single root element unless there is exactly one
			String[] names = JSONObject.getNames(obj);
			// getNames returns null for {}, so an empty object is wrapped too; {"a":1,"b":2}
			// becomes {"json":{...}}, while {"root":{...}} is kept as it is.
			if ((names == null) || (names.length != 1)) 
				obj = new JSONObject().put("json", obj);
			
			// The JSON is turned into an XML stream so it can share the XML import path.
			StreamDataXML stream = (StreamDataXML)JsonUtil.convertJsonToStream(obj, StreamFactory.getInstance(256));
			calcByXML(stream.getDocument());
		} catch (JSONException e) {
			// no-op
		} catch (StreamException e) {
			// no-op
		} catch (JsonConvertException e) {
			// no-op
		}
	}

	/**
	 * Rows whose "Default" value is null or empty are left out of the request.
	 */
	private void processCategory(CategoryProperty prop, PluginRequest request) {
		for (int i = 0; i < prop.getRowCount(); i++) {
			CategoryItem item = prop.getItem(i);
			String name = item.getName();
			Object value = item.getValue("Default");
			String text = (value == null) ? null : value.toString();
			
			if ((text == null) || (text.length() == 0))
				continue;
			
			request.setParamString(prop.getName() + "." + name, text);
		}
	}
	
	/**
	 * Edit mode is held in the enabled state of the property button; the post button is not
	 * affected.
	 */
	public boolean isEditable() {
		return _btnProperty.isEnabled();
	}
	public void setEditable(boolean editable) {
		_btnProperty.setEnabled(editable);
		_btnField.setEnabled(editable);
	}
	
	/**
	 * Clears macros, mappings and mapping types on component properties and on every row of each
	 * category property.
	 */
	private void clearMacro(Component c) {
		Iterator it = c.getProperties(true);
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			if (prop instanceof ComponentProperty == false)
				continue;
			
			ComponentProperty cp = (ComponentProperty)prop;
			cp.setMacro(null);
			cp.setMapping(null);
			cp.setMappingType(0);
		}
		
		it = c.getAdditionalProperties();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof CategoryProperty == false)
				continue;
			
			CategoryProperty prop = (CategoryProperty)object;
			for (int i = 0; i < prop.getRowCount(); i ++) {
				CategoryItem item = prop.getItem(i);
				item.setMapping(null);
				item.setMacro(null);
			}
			prop.setMappingType(0);
		}
	}
}
