/*
 * Provides a modal dialog for trying out a REST component's settings against a live call without
 * touching the component itself. The dialog works on a clone with macros and mappings cleared,
 * which the user edits in an inspector alongside a free-text request body. A test call goes
 * through the plugin layer, and the request and response texts fill the tabs. The response body,
 * taken after the first blank line, is then parsed as XML or JSON into field definitions. Separate
 * buttons copy the clone's properties, or the derived field definitions, back into the real
 * component, recording every change on the caller's undoable event and committing it.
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

import org.apache.soap.encoding.soapenc.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The third superclass constructor argument makes the dialog modal, so the caller blocks until it
 * is hidden.
 */
class RestDialog
    extends JDialog
{
    /**
     * Holds the HTTP method; calcPostButtonEnabled compares its value case-insensitively with
     * POST, and a change listener on the clone's property of this name re-evaluates the POST
     * button.
     */
    private static final String PROP_HTTPMETHOD = "HTTPMethod";
    /**
     * Read by doEditPostData to get the character encoding handed to PostDataDialog; a null value
     * falls back to utf-8.
     */
    private static final String PROP_ENCODING   = "URLEncoding";
    
    /**
     * The real component; only doPropertyImport and doFieldImport change it, and each change is
     * added as an undo to _event.
     */
    private Component            _component;
    private BaseObjectUndoableEvent _event;
    private JTextArea            _txtBody;
    private JTextArea            _txtRequest;
    private JTextArea            _txtResponse;
    private InspectorPane        _inspector;
    private JTabbedPane          _tab;
    private JButton             _btnProperty;
    private JButton             _btnField;
    private JButton             _btnPost;
    
    /**
     * These two field definitions are derived from the latest test response; doTest resets both to
     * null before each call, and the field button is enabled only while at least one is non-null.
     */
    private XMLFieldDefinition           _currentXmlFd = null;
    private JSONFieldDefinition          _currentJsonFd = null;
    
    public RestDialog(
        JFrame frame, Component component, BaseObjectUndoableEvent e)
    {
        super(frame, component.getMetaData().getResource("1"), true);
        _component = component;
        _event = e;
        
        // The inspector edits this clone, and every test is built from it, so nothing reaches the
        // real component until the property button is pressed.
        final Component copy = (Component)component.clone();

        // Clears macros, mappings and mapping types only on the clone; the category items that
        // doPropertyImport later copies back are clones of these cleared items.
        clearMacro(copy);
        
        // Only the body area is editable; the request and response areas are filled by doTest.
        _txtBody     = createTextArea(true);
        _txtRequest  = createTextArea(false);
        _txtResponse = createTextArea(false);
        _inspector   = new InspectorPane();
        
        // Tab order is relied on: doTest selects index 2 to show the Response tab.
        _tab = new JideTabbedPane();
        _tab.add("Body",     new JScrollPane(_txtBody));
        _tab.add("Request",  new JScrollPane(_txtRequest));
        _tab.add("Response", new JScrollPane(_txtResponse));
        
        // 下部のボタンパネル
        SpringLayout layout = new SpringLayout();
        JPanel pnlFoot = new JPanel(layout);
        JButton btnTest = new JButton(component.getMetaData().getResource("2"));
        btnTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doTest(copy);
            }
        });
        _btnProperty = new JButton(component.getMetaData().getResource("3"));
        _btnProperty.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doPropertyImport(copy);
            }
        });
        _btnPost = new JButton(component.getMetaData().getResource("5"));
        _btnPost.addActionListener(
            new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) {
                    doEditPostData();
                }
            }
        );
        
        _btnField = new JButton(component.getMetaData().getResource("4"));
        // Starts disabled; doTest enables it only once a response yields a field definition and
        // the dialog is editable.
        _btnField.setEnabled(false);
        _btnField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doFieldImport();
            }
        });
        
        JButton btnClose = new JButton(UI.LABEL_CLOSE);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; the caller gets control back from the modal wait and
                // still owns the instance.
                setVisible(false);
            }
        });
        
        pnlFoot.add(btnTest);
        pnlFoot.add(_btnProperty);
        pnlFoot.add(_btnPost);
        pnlFoot.add(_btnField);
        pnlFoot.add(btnClose);
        // Lines up the four left-hand buttons in a row with 5-pixel gaps; the close button is
        // anchored to the right edge separately below.
        SpringLayoutUtil.makeLine(
            layout, pnlFoot, pnlFoot, pnlFoot,
            new java.awt.Component[] { btnTest, _btnProperty, _btnPost, _btnField },
            5, 5, 5);
        // Makes the panel's bottom follow the test button, which fixes the height of the footer.
        layout.putConstraint(SpringLayout.SOUTH,  pnlFoot, 5, SpringLayout.SOUTH, btnTest);
        layout.putConstraint(SpringLayout.NORTH,  btnClose, 5, SpringLayout.NORTH, pnlFoot);
        layout.putConstraint(SpringLayout.EAST,   btnClose, -5, SpringLayout.EAST, pnlFoot);
        
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _tab, _inspector);
        
        getContentPane().add(split);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        
        // calcPostButtonEnabled and doEditPostData read the clone back from the inspector through
        // getPropertyEditable.
        _inspector.setPropertyEditable(copy);

        addWindowListener(
            new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    // A proportional divider location only takes effect once the split pane has a
                    // size, so it is applied when the window first opens.
                    split.setDividerLocation(0.6);
                }
            }
        );

        // POSTボタンの有効・無効を設定
        copy.getProperty(PROP_HTTPMETHOD).addPropertyChangeListener(
            new PropertyChangeAdapter()
            {
                public void propertyChanged(PropertyChangeEvent event)
                {
                    // Re-evaluated on every method change; the upstream stream condition is
                    // otherwise checked only here, at construction and when POST is pressed.
                    _btnPost.setEnabled(calcPostButtonEnabled());
                }
            }
        );
        _btnPost.setEnabled(calcPostButtonEnabled());
        
        setPreferredSize(new Dimension(800, 600));
        pack();
        setLocationRelativeTo(frame);
    }

    private static JTextArea createTextArea(boolean editable)
    {
        JTextArea txt = new JTextArea();
        txt.setLineWrap(false);
        txt.setTabSize(4);
        txt.setWrapStyleWord(true);
        txt.setEditable(editable);
        
        return txt;
    }

    /**
     * Builds a plugin request named after the clone's object name, with each non-group property
     * sent as a string and password properties sent as their encrypted value. Category rows become
     * prefixed parameters, for example a URLParameters row named id becomes URLParameters.id. The
     * body text is added last, then the call is made and the reply's root children are spread over
     * the request and response tabs.
     */
    private void doTest(Component c)
    {
        PluginRequest request = new PluginRequest(c.getObjectName());
        
        for (Iterator it = c.getProperties(true); it.hasNext();)
        {
            Property prop = (Property)it.next();
            if (prop.getType().equals("group"))
            {
                continue;
            }
            String value = prop.getValueAsString();
            if (prop.getType().equals("password"))
            {
                value = ((PasswordProperty)PropertyUtil.getNakedProperty(prop))
                    .getEncryptValue();
            }
            request.setParamString(prop.getName(), value);
        }
        processCategory((CategoryProperty)c.getAdditionalProperty("URLParameters"), request);
        processCategory((CategoryProperty)c.getAdditionalProperty("RequestHeaders"), request);
        processCategory((CategoryProperty)c.getAdditionalProperty("Attachments"), request, "FilePath");
        request.setParamString("Body", _txtBody.getText());
        
        // The ParameterList flag is sent only under the same condition that enables the POST
        // button.
        if (calcPostButtonEnabled())
        {
            request.setParamBoolean("ParameterList", true);
        }
        
        // Resetting here means a failed call or an unparsable response leaves no stale definition
        // behind.
        _currentXmlFd = null;
        _currentJsonFd = null;

        // The cursor saved here is restored in the finally block even when the call throws.
        final Cursor defaultCursor = this.getCursor();
        try
        {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            PluginResponse res = PluginUtil.pluginCall(request);
            
            String status = "";
            String response = "";
            String requestLine = "";
            String requestString = "";
            String contentType = null;
            
            // Walks only the direct children of the reply's root element, skipping text and other
            // non-element nodes; an unrecognised element is ignored.
            for (
                Node node = res.getDocument().getDocumentElement().getFirstChild();
                node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() != Element.ELEMENT_NODE)
                {
                    continue;
                }
                Element el = (Element)node;
                if (
                    el.getLocalName().equals("Request"))
                {
                    // The request tab shows the request text followed by the current body, but it
                    // is replaced below when a non-empty RequestMime element was present.
                    _txtRequest.setText(DOMUtil.getChildText(el) + 
                            "\r\n" + _txtBody.getText());
                }
                else if (
                    el.getLocalName().equals("Status"))
                {
                    status = DOMUtil.getChildText(el);
                }
                else if (
                    el.getLocalName().equals("ContentType"))
                {
                    contentType = DOMUtil.getChildText(el);
                }
                else if (
                    el.getLocalName().equals("Response"))
                {
                    response = DOMUtil.getChildText(el);
                }
                else if (el.getLocalName().equals("RequestLine"))
                {
                    requestLine = DOMUtil.getChildText(el);
                }
                else if (el.getLocalName().equals("RequestMime"))
                {
                    // RequestMime arrives Base64-encoded and is decoded to text as UTF-8.
                    requestString = new String(
                       Base64.decode(DOMUtil.getChildText(el)), "utf-8");
                }
            }
            // calcFieldDefinition re-reads this text and drops everything up to the first CRLF
            // CRLF, so a body is only analysed when the response text contains a blank line before
            // it.
            _txtResponse.setText(status + "\r\n" + response);

            if (requestString.length() > 0)
            {
                _txtRequest.setText(requestLine + "\r\n" + requestString);
            }

            calcFieldDefinition();
            
            _tab.setSelectedIndex(2);    // Response
        }
        catch (IOException e)
        {
            MessageDialog.showError(e);
        }
        finally
        {
            // Runs in finally, so after an IOException the button ends up disabled because both
            // definitions were reset; a read-only dialog never enables it.
            _btnField.setEnabled(isEditable() && (_currentXmlFd != null || _currentJsonFd != null));
            this.setCursor(defaultCursor);
        }
    }
    
    /**
     * Copies every non-group property value, matched by name, from the clone into the real
     * component, then replaces each category's item list with items re-cloned for the target
     * category. Each setter's undo is added to _event; the finally block commits even after a
     * PropertyException, so changes made before the failure are kept as one undoable step.
     */
    private void doPropertyImport(Component c2)
    {
        try
        {
            for (Iterator it = c2.getProperties(true); it.hasNext();)
            {
                Property prop = (Property)it.next();
                if (prop.getType().equals("group"))
                {
                    continue;
                }
                
                Property prop2 = _component.getProperty(prop.getName());
                _event.addUndo(prop2.setValue(prop.getValue()));
            }
            
            for (Iterator it = c2.getAdditionalProperties(); it.hasNext();)
            {
                CategoryProperty prop = (CategoryProperty)it.next();
                CategoryProperty prop2 = (CategoryProperty)_component.getAdditionalProperty(prop.getName());
                
                List list = prop.getItemList();
                for (int i = 0; i < list.size(); i++)
                {
                    CategoryItem item = (CategoryItem)list.get(i);
                    // Each entry is replaced in place by a clone bound to the target category
                    // before the list is installed there.
                    list.set(i, item.clone(prop2));
                }
                _event.addUndo(prop2.setItemList(list));
            }
        }
        catch (PropertyException e)
        {
            MessageDialog.showError(e);
        }
        finally
        {
            _event.commit();
        }
        
    }
    
    /**
     * Imports into the first stream definition of the real component. The XML definition is used
     * when no JSON definition exists or the target stream type is 256; otherwise the JSON
     * definition is imported as type 512. A root-array response only sets a JSON definition when
     * the target type is not 256, so that case always takes the JSON branch.
     */
    private void doFieldImport()
    {
        if (_currentXmlFd == null && _currentJsonFd == null)
        {
            return;
        }
        StreamDefinition sd = _component.getStreamDefinition(_component.getStreamDefinitionNames()[0]);
        if (_currentJsonFd == null || sd.getStreamType() == 256)
        {
            _event.addUndo(sd.importFieldDefinition(256, _currentXmlFd));
        }
        else
        {
            _event.addUndo(sd.importFieldDefinition(512, _currentJsonFd));
        }
        _event.commit();
    }
    
    /**
     * Returns null when nothing is linked to the default input; otherwise returns the stream
     * definition of the output connector at the start of the first link, ignoring any further
     * links.
     */
    private StreamDefinition getPreviousStreamDefinition()
    {
        // 元になる入力ストリームを取得
        if (_component.getDefaultInputConnector().getLinkCount() == 0)
        {
            return null;
        }
        ComponentOutputConnector conPrev =
            (ComponentOutputConnector)_component.getDefaultInputConnector().getLink(0).getStartConnector();
        return conPrev.getStreamDefinition();
    }
    
    /**
     * True only when the clone's HTTP method is POST and the upstream stream has type 8 with at
     * least one field definition.
     */
    private boolean calcPostButtonEnabled()
    {
        Component cTest = (Component)_inspector.getPropertyEditable();
        String httpMethod = cTest.getProperty(PROP_HTTPMETHOD).getValueAsString();
        if (!"POST".equalsIgnoreCase(httpMethod))
        {
            return false;
        }
        StreamDefinition sd = getPreviousStreamDefinition();
        if (sd == null || sd.getStreamType() != 8 ||
            sd.getFieldDefinition().size() <= 0)
        {
            return false;
        }
        
        return true;

    }
    
    /**
     * The body text is replaced only when the user confirms with OK; the sub-dialog is disposed in
     * finally either way.
     */
    private void doEditPostData()
    {
        if (!calcPostButtonEnabled())
        {
            return;
        }
        Component cTest = (Component)_inspector.getPropertyEditable();
        String encoding = cTest.getProperty(PROP_ENCODING).getValueAsString();
        if (encoding == null)
        {
            encoding = "utf-8";
        }
        PostDataDialog dlg = new PostDataDialog(
            this, _btnPost.getText(), getPreviousStreamDefinition(), encoding);
        try
        {
            dlg.setVisible(true);
            if (dlg.isOK())
            {
                _txtBody.setText(dlg.getPostData());
            }
        }
        finally
        {
            dlg.dispose();
        }
    }
    
    /**
     * Returns with both definitions still null when the response text is empty, has no blank line,
     * or the remaining body is empty. Example: "200\r\nX: y\r\n\r\n {\"a\":1}" is cut and trimmed
     * to {"a":1} and sent to calcByJSON as an object; a body starting with any other character
     * leaves both definitions null.
     */
    private void calcFieldDefinition()
    {
        String str = _txtResponse.getText();
        if (str == null || str.length() == 0)
        {
            return;
        }
        
        // 最初の空行以前をカット
        int idx = str.indexOf("\r\n\r\n");
        if (idx == -1)
        {
            return;
        }
        // Adding 4 skips the CRLF CRLF separator itself.
        str = str.substring(idx + 4).trim();        // \r\n\r\n
        if (str.length() == 0)
        {
            return;
        }
        
        if (str.charAt(0) == '<')
        {
            calcByXML(str);
        }
        else if (str.charAt(0) == '{')
        {
            calcByJSON(str, false);
        }
        else if (str.charAt(0) == '[')
        {
            calcByJSON(str, true);
        }
    }

    /**
     * Parse failures are swallowed, so an invalid XML body just leaves both definitions null.
     */
    private void calcByXML(String str)
    {
        try
        {
            calcByXML(
                DOMUtil.newInstance().parse(new StringReader(str)));
        }
        catch (IOException e)
        {
            // パースに失敗したのでなにもしない
        }
        catch (ProcessorException e)
        {
            // パースに失敗したのでなにもしない
        }
    }
    
    private void calcByXML(Document doc)
    {
        try
        {
            // XML定義解析
            XMLFieldDefinition fd = new XMLImporter().importFrom(doc);
            _currentXmlFd = fd;
        }
        catch (ImportException e)
        {
            // 解析に失敗したのでなにもしない
        }
    }
    
    /**
     * Object roots yield both an XML definition, through conversion to a type 256 stream, and a
     * JSON definition. Array roots yield only a JSON definition, and only when the first stream
     * type is not 256. jsonValid guards the JSON import so that an array reply with a type 256
     * target imports nothing.
     */
    private void calcByJSON(String str, boolean rootArray)
    {
        // JSON解析
        try
        {
            boolean jsonValid = false;
            JSONObject obj;
            if (rootArray)
            {
                // 出力先JSONの場合のみ配列構文に対応
                StreamDefinition sd = _component.getStreamDefinition(_component.getStreamDefinitionNames()[0]);
                if (sd.getStreamType() != 256)
                {
                	// 配列構文であった場合、エラーが発生する可能性あり。そのチェックをするだけ。
                	new JSONArray(str);
                	jsonValid = true;    // 配列構文であると正常に認識された時のみtrue, でないとfalse
                }
            }
            else
            {
                obj = new JSONObject(str);
                // ROOTオブジェクトが1つでないときはjsonをROOTにする
                String[] names = JSONObject.getNames(obj);
                // Example: {"a":1,"b":2} has two names and becomes {"json":{"a":1,"b":2}}, while
                // {"root":{...}} is kept as is; an empty object, for which getNames returns null,
                // is wrapped too.
                if (names == null || names.length != 1)
                {
                    obj = new JSONObject().put("json", obj);
                }
                jsonValid = true;
                
                // 項目をXMLに変換
                StreamDataXML stream = (StreamDataXML)JsonUtil.convertJsonToStream(obj, StreamFactory.getInstance(256)); 
                
                // XMLとして解析
                calcByXML(stream.getDocument());
            }
            if (jsonValid)
            {
            	JsonDefImporter jsonImporter = new JsonDefImporter();
            	 // The JSON importer reads the original response text as UTF-8 bytes, not the
            	 // possibly wrapped object.
            	 _currentJsonFd = jsonImporter.importFrom(new ByteArrayInputStream(str.getBytes("utf-8")), new JSONOption());
            }
        }
        catch (JSONException e)
        {
            // 解析に失敗したのでなにもしない
        }
        catch (StreamException e)
        {
            // 解析に失敗したのでなにもしない
        }
        catch (JsonConvertException e)
        {
            // 解析に失敗したのでなにもしない
        }
		catch (ImportException e)
		{
            // 解析に失敗したのでなにもしない
		}
    	catch (IOException e)
    	{
	        // 解析に失敗したのでなにもしない
    	}
    }

    private void processCategory(CategoryProperty prop, PluginRequest request)
    {
        processCategory(prop, request, "Default");
    }
    /**
     * Sends each row as a parameter named "<category>.<row name>" with the value of the given
     * column, or null when that column has no value; the two-argument form uses the Default column
     * and attachments use FilePath.
     */
    private void processCategory(CategoryProperty prop, PluginRequest request, String valueName)
    {
        for (int i = 0; i < prop.getRowCount(); i++ )
        {
            CategoryItem item = prop.getItem(i);
            String name = item.getName();
            Object value = item.getValue(valueName);
            String str = value == null ? null : value.toString(); 
            request.setParamString(prop.getName() + "." + name, str);
        }
    }

    /**
     * The editable state lives only in the enabled state of the property button.
     */
    public boolean isEditable()
    {
        return _btnProperty.isEnabled();
    }
    /**
     * Leaves the test and POST buttons untouched, and doTest still re-checks this state before
     * enabling the field button.
     */
    public void setEditable(boolean b)
    {
        _btnProperty.setEnabled(b);
        _btnField.setEnabled(b);
    }
    private void clearMacro(Component c)
    {
        for (Iterator it = c.getProperties(true); it.hasNext(); )
        {
            Property prop = (Property)it.next();
            if (prop instanceof ComponentProperty)
            {
                ComponentProperty cp = (ComponentProperty)prop;
                cp.setMacro(null);
                cp.setMapping(null);
                cp.setMappingType(0);
            }
        }
        for (Iterator it = c.getAdditionalProperties(); it.hasNext(); )
        {
            Object o = it.next();
            if (o instanceof CategoryProperty)
            {
                CategoryProperty prop = (CategoryProperty)o;
                for (int i = 0; i < prop.getRowCount(); i++)
                {
                    CategoryItem item = prop.getItem(i);
                    item.setMapping(null);
                    item.setMacro(null);
                }
                prop.setMappingType(0);
            }
        }
        
    }
}
