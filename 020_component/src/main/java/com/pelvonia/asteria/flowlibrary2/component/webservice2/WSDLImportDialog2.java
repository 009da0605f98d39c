/*
 * Builds a modal Swing dialog that reads a WSDL from a file or a URL, lets the user pick a
 * service, port and operation, and turns the chosen operation's request and response layout into
 * field definitions and SOAP header item lists. doImport gets a nested map of services, ports,
 * binding values and operations from PluginMethods, then setup fills the three lists in sorted
 * order and selects defaults. Each later list selection re-runs setup or updateOperation, which
 * asks PluginMethods for a DOM of the operation's streams and hands its root element to
 * updateDetail. updateDetail walks the namespaces, head and body nodes, writes an HTML summary
 * into the detail label, refills both header CategoryProperty objects, and rebuilds the input and
 * output FieldDefinition fields. The _ready flag stops selection events fired during setup from
 * starting nested updates. Callers set the header properties and output type, call doImport, show
 * the dialog, then read isOK and the getters once it is hidden.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamUtil;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilderXML;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.webservice.Initializer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Modal because the super call passes true, so setVisible(true) blocks the caller until OK, Cancel
 * or Escape hides the dialog; the results are then read through the getters.
 */
public class WSDLImportDialog2 extends JDialog {
    
    /**
     * Extensions for the chooser's two filters; the WSDL filter is preselected in doImport.
     */
    private static final String FILE_FILTER_WSDL = "wsdl";
    private static final String FILE_FILTER_XML = "xml";

    /**
     * Passed as the message argument of JOptionPane.showInputDialog when the WSDL comes from a
     * URL.
     */
    private static final String URL_INPUT_DIALOG_TITLE = "URL";

    /**
     * Set true only by the OK button and false by Cancel or Escape; callers read it through isOK
     * after the dialog is hidden.
     */
    private boolean   _bOK = false;
    /**
     * Changed only by setEditable and read only through isEditable.
     */
    private boolean   _bEditable = true;
    private Context   _context = null;
    /**
     * Path last loaded by doImport; updateOperation passes it again to getStreamInfo together with
     * the current selections.
     */
    private String    _wsdlPath;
    /**
     * True means a file chooser and false a URL prompt in doImport; it is also passed to both
     * PluginMethods calls.
     */
    private boolean   _bFile;
    
    /**
     * All three lists hold DefaultListModel instances, which setup casts to in order to clear and
     * refill them.
     */
    private JList<String>    _lstService;
    private JList<String>    _lstPort;
    private JList<String>    _lstOp;
    
    /** リクエストのデータをJob出力、レスポンスのデータをJob出力選択肢表示用 */
    private JList<String>    _lstOutput;
    
    /**
     * Shows the HTML text built by updateDetail; it sits in a scroll pane so long operations stay
     * readable.
     */
    private JLabel    _lblDetail;
    private JButton   _btnOK;
    private JButton   _btnImport;
    private JTextField _txtFilePath;
    private JLabel     _lblStyle;
    private JLabel     _lblVersion;
    private JLabel     _lblSoapUri;
    private JLabel     _lblTransportUri;
    /**
     * Read-only fields that show the _selected binding values after each setup;
     * getSoapEnvelopeNamespaceUrl reads _txtVersion, so it must be filled before any body is
     * parsed.
     */
    private JTextField _txtStyle;
    private JTextField _txtVersion;
    private JTextField _txtSoapUri;
    private JTextField _txtTransportUri;

    /**
     * Rebuilt by every updateDetail and null until an operation has been parsed; the public
     * getters convert them on each call.
     */
    private FieldDefinition _inFd = null;
    private FieldDefinition _outFd = null;
    
    /**
     * Supplied by setSOAPHeaderInfo and refilled in place by perseHeaderNode, which calls
     * clearItems on them, so both must be non-null before the first operation is parsed.
     */
    private CategoryProperty _requestHeaderCategory = null;
    private CategoryProperty _responseHeaderCategory = null;
    
    /**
     * Set by setup only once a port is resolved; when setup returns earlier, these keep the
     * previous port's values and those are still copied into the text fields.
     */
    private String         _selectedStyle = null;
    private String         _selectedVersion = null;
    private String         _selectedSoapUri = null;
    private String         _selectedTransportUri  = null;
    /**
     * Maps namespace URI to prefix; replaced with a new map on every updateDetail and used by
     * perseElement to show prefixed names.
     */
    private Map<String, String> _namespaces = new HashMap<String, String>();
    

    /** リクエストのデータをJob出力、レスポンスのデータをJob出力選択肢 */
    private boolean _isResponseOutputType = true;               //デフォルトレスポンスにする

    /**
     * False while setup changes list selections, so the listeners' calls to update and
     * updateOperation do nothing; it first becomes true at the end of a successful setup in
     * doImport.
     */
    private boolean _ready = false;

    
    /**
     * Builds the widgets only; no WSDL is read here, and wsdlPath merely pre-fills the path field
     * for a later doImport.
     */
    public WSDLImportDialog2(Frame parent, String title, Context context, String wsdlPath, boolean bFile) {
        super(parent, title, true);
        
        _context = context;
        _bFile = bFile;
        
        _lstService = new JList<String>(new DefaultListModel<String>());
        _lstService.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scService = new JScrollPane(_lstService);
        scService.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scService.setBorder(new TitledBorder(UI.WSDL_SERVICE_LIST));
        _lstService.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                try{
                    // Passing null port and operation makes setup choose the first port and first
                    // operation of the new service in sorted order.
                    update(_lstService.getSelectedValue(), null, null);
                }catch(final IOException|CompileException ex){
                    MessageDialog.showError(ex);

                }
            }
        });

        _lstPort = new JList<String>(new DefaultListModel<String>());
        _lstPort.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scPort = new JScrollPane(_lstPort);
        scPort.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scPort.setBorder(new TitledBorder(UI.WSDL_PORT_LIST));
        _lstPort.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                try{
                    // Keeps the selected service and passes a null operation, so setup selects the
                    // first operation of the new port.
                    update(_lstService.getSelectedValue(),_lstPort.getSelectedValue(),null);
                }catch(final IOException|CompileException ex){
                    MessageDialog.showError(ex);
                }
            }
        });

        _lstOp = new JList<String>(new DefaultListModel<String>());
        _lstOp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scOp = new JScrollPane(_lstOp);
        scOp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scOp.setBorder(new TitledBorder(UI.WSDL_OPERATION_LIST));
        _lstOp.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                try{
                    // Changing the operation leaves the lists as they are and re-parses only that
                    // operation's streams.
                    updateOperation();
                }catch(final IOException|CompileException ex){
                    MessageDialog.showError(ex);
                }
            }
        });

        
        //----------------------------------
        //    Output Type   リストボックス
        //----------------------------------
        final DefaultListModel<String> outputModel = new DefaultListModel<String>();      //文字列を取り扱うリストボックス
        // Entries are display strings; getOutputTypeValueString maps anything other than the
        // response string, a missing selection included, to RequestEnvelope.
        outputModel.addElement(UI.WSDL_OUTPUT_TYPE_RESPONSE);       
        outputModel.addElement(UI.WSDL_OUTPUT_TYPE_REQUEST);       
        _lstOutput = new JList<String>(outputModel);
        
        JScrollPane scOutput = new JScrollPane(_lstOutput);
        scOutput.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scOutput.setBorder(new TitledBorder(UI.WSDL_OUTPUT_TYPE_LIST));
        _lstOutput.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _lstOutput.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                // The flag is updated before updateOperation so updateDetail builds _outFd from
                // the chosen side; before the first import updateOperation does nothing.
                setOutputType2(_lstOutput.getSelectedValue());
                try{
                    updateOperation();
                }catch(final IOException|CompileException ex){
                    MessageDialog.showError(ex);
                }
            }
        });
        
        
        // Stacks the service, port, operation and output type lists in nested vertical splits; the
        // resize weights give most extra height to the upper panes.
        JSplitPane split1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scService, scPort);
        split1.setResizeWeight(0.5);
        JSplitPane split2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, split1, scOp);
        split2.setResizeWeight(0.4);
        JSplitPane split3 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, split2, scOutput);     //追加したPanelをセット
        split3.setResizeWeight(0.8);
        

        //--------------------------------------------------
        //      WSDL Detail
        //--------------------------------------------------
        _lblDetail = new JLabel();
        _lblDetail.setHorizontalAlignment(SwingConstants.LEFT);
        _lblDetail.setVerticalAlignment(SwingConstants.TOP);
        JScrollPane scDetail = new JScrollPane(_lblDetail);
        scDetail.setBorder(new TitledBorder(UI.WSDL_OPERATION_DETAIL));


        //--------------------------------------------------
        //      Input/Reference(File)
        //--------------------------------------------------
        JPanel filePanel = new JPanel();
        _btnImport = new JButton(UI.LABEL_IMPORT);
        _btnImport.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // selectFile true always opens the chooser or URL prompt, and the null names make
                // setup select the first entry at each level.
                doImport(null, null, null, true);
            }
        });
        
        // doImport reuses this text without prompting when selectFile is false and the text is not
        // empty.
        _txtFilePath = new JTextField((wsdlPath != null) ? wsdlPath : "");
        _txtFilePath.setPreferredSize(new Dimension(550, 20));
        filePanel.add(_txtFilePath);
        filePanel.add(_btnImport);

        
        //--------------------------------------------------
        //      選択したWSDLのバインド情報
        //--------------------------------------------------
        JPanel bindingInfoPanel = new JPanel();
        
        _lblStyle = new JLabel(UI.WSDL_SOAP_STYLE);
        _lblVersion = new JLabel(UI.WSDL_SOAP_VERSION);
        _lblSoapUri = new JLabel(UI.WSDL_SOAP_ADDRESS);
        _lblTransportUri = new JLabel(UI.WSDL_SOAP_TRANSPORT);
        _lblStyle.setPreferredSize(new Dimension(100, 18));
        _lblVersion.setPreferredSize(new Dimension(100, 18));
        _lblSoapUri.setPreferredSize(new Dimension(100, 18));
        _lblTransportUri.setPreferredSize(new Dimension(100, 18));
        _lblStyle.setHorizontalAlignment(SwingConstants.RIGHT);
        _lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
        _lblSoapUri.setHorizontalAlignment(SwingConstants.RIGHT);
        _lblTransportUri.setHorizontalAlignment(SwingConstants.RIGHT);
        
        _txtStyle = new JTextField();
        _txtVersion = new JTextField();
        _txtSoapUri = new JTextField();
        _txtTransportUri = new JTextField();
        _txtStyle.setPreferredSize(new Dimension(200, 18));
        _txtVersion.setPreferredSize(new Dimension(200, 18));
        _txtSoapUri.setPreferredSize(new Dimension(200, 18));
        _txtTransportUri.setPreferredSize(new Dimension(200, 18));
        // The binding fields are display only; their values come from setup, not from user input.
        _txtStyle.setEditable(false);
        _txtVersion.setEditable(false);
        _txtSoapUri.setEditable(false);
        _txtTransportUri.setEditable(false);
        _txtStyle.setBackground(Color.white);
        _txtVersion.setBackground(Color.white);
        _txtSoapUri.setBackground(Color.white);
        _txtTransportUri.setBackground(Color.white);
        _txtStyle.setForeground(Color.DARK_GRAY);
        _txtVersion.setForeground(Color.DARK_GRAY);
        _txtSoapUri.setForeground(Color.DARK_GRAY);
        _txtTransportUri.setForeground(Color.DARK_GRAY);

        bindingInfoPanel.setLayout(new BoxLayout(bindingInfoPanel, BoxLayout.Y_AXIS));
        // Glue is requested so each label and field pair stays packed to the left of its row.
        bindingInfoPanel.add(createBox(_lblStyle, _txtStyle, true));
        bindingInfoPanel.add(createBox(_lblVersion, _txtVersion, true));
        bindingInfoPanel.add(createBox(_lblSoapUri, _txtSoapUri, true));
        bindingInfoPanel.add(createBox(_lblTransportUri, _txtTransportUri, true));
        

        // --------------------------------------------------
        // JSplitPaneの左右2分割
        // --------------------------------------------------
        final JPanel pnlEast = new JPanel(new BorderLayout());
        pnlEast.add(bindingInfoPanel, BorderLayout.NORTH);
        pnlEast.add(scDetail, BorderLayout.CENTER);
        
        // The lists take the left side and the binding fields plus detail view take the right.
        final JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, split3, pnlEast);
        spMain.setResizeWeight(0.333);
        spMain.setPreferredSize(new Dimension(640, 480));


        //--------------------------------------------------
        //      Button
        //--------------------------------------------------
        _btnOK = new JButton(UI.OK);
        _btnOK.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Hiding the modal dialog returns control to the code that called
                // setVisible(true).
                _bOK = true;
                setVisible(false);
            }
        });

        JButton btnCancel = new JButton(UI.CANCEL);
        // Shared by the Cancel button and the Escape key binding registered below, so both close
        // with _bOK false.
        Action acClose = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                _bOK = false;
                setVisible(false);
            }
        };
        btnCancel.addActionListener(acClose);

        JPanel pnlFoot = new JPanel();
        pnlFoot.add(_btnOK);
        pnlFoot.add(btnCancel);
        
        
        //--------------------------------------------------
        //      Main
        //--------------------------------------------------
        getContentPane().add(filePanel, BorderLayout.NORTH);
        getContentPane().add(spMain, BorderLayout.CENTER);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        
        // Enter in any field presses OK as the default button.
        getRootPane().setDefaultButton(_btnOK);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape reach the Close action whichever child
        // holds the focus.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", acClose);

        pack();
        setLocationRelativeTo(parent);   
        
        addWindowListener(new WindowAdapter(){
            public void windowOpened(WindowEvent e){
                // Proportional divider locations rely on the pane's real size, which is only known
                // once the window is shown, so they are applied in windowOpened rather than before
                // pack.
                split1.setDividerLocation(0.5);
                split2.setDividerLocation(0.6);
                split3.setDividerLocation(0.8);
                spMain.setDividerLocation(0.3);                
            }
        });


    }
    
    
    
    
    /**
     *  属性値をリストボックスの表示文字列に変換
     * 
     * @param propertyValue 属性名の内容(string)   ※「Job出力設定」の値
     * @return  表示文字列
     */
    private String getOutputTypeUIString(String propertyValue) {
        // propertyValue must not be null, as equals is called on it; any value other than
        // ResponseEnvelope, such as RequestEnvelope or an empty string, gives the request display
        // string.
        if (propertyValue.equals("ResponseEnvelope")) {
            return UI.WSDL_OUTPUT_TYPE_RESPONSE;
        } else {
            return UI.WSDL_OUTPUT_TYPE_REQUEST;
        }
    }
    
    
    /**
     * リストボックスの表示文字列を属性値に変換
     * （保存先へ渡す書式に変換）
     * @param propertyUIString 
     * @return 
     */
    private String getOutputTypeValueString(String propertyUIString) {
        // The comparison runs on the constant, so a null display string is accepted and yields
        // RequestEnvelope.
        if (UI.WSDL_OUTPUT_TYPE_RESPONSE.equals(propertyUIString)) {
            return "ResponseEnvelope";
        } else {
            return "RequestEnvelope";
        }
    }

    
    
    /**
     * Keyed by service name; each value holds an endpoint map keyed by port name, whose values
     * hold style, version, soapuri, transporturi and an operation map keyed by operation name.
     * Filled by doImport.
     */
    private Map<String, Map<String, Object>> _wsdlInfo = null;
    
    static{
        // Runs once when the class loads, before any dialog is built or any WSDL is read.
        Initializer.init();
    }
    
    /**
     * Dialog初期化
     * @param serviceName
     * @param portName
     * @param operationName 
     */
    public void setup(String serviceName, String portName, String operationName){
        // Does nothing before an import; clearing the models fires selection events, which callers
        // silence by clearing _ready first.
        if(_wsdlInfo == null) return;

        DefaultListModel<String> serviceModel = (DefaultListModel<String>)_lstService.getModel();
        serviceModel.clear();
        DefaultListModel<String> endpointModel = (DefaultListModel<String>)_lstPort.getModel();
        endpointModel.clear();
        DefaultListModel<String> operationModel = (DefaultListModel<String>)_lstOp.getModel();
        operationModel.clear();
        
        // Keys are copied into a list so they can be sorted for display.
        List<String> listService = new ArrayList<String>();        
        Iterator<String> ite = _wsdlInfo.keySet().iterator();
        while(ite.hasNext()){
            String name = ite.next();
            listService.add(name);            
        }
        if(listService.size() == 0){
            return;
        }

        
           // サービス
        
        Collections.sort(listService);
        ite = listService.iterator();
        while(ite.hasNext()){
            String name = ite.next();
            serviceModel.addElement(name);
        }
        // Example: with serviceName null and keys B and A, the sorted list is A, B and A is
        // selected; a given name that is absent stops here, leaving port and operation lists
        // empty.
        String service = (serviceName == null) ? listService.get(0) : serviceName;
        if(service == null || serviceModel.indexOf(service) == -1)
            return;
        
        // The selection event this fires is ignored while _ready is false; true scrolls the entry
        // into view.
        _lstService.setSelectedValue(service, true);
            // エンドポイント
        Map<String, Object> serviceMap = _wsdlInfo.get(service); 

        // A service without an endpoint entry leaves the port and operation lists empty and the
        // binding fields unchanged.
        Map<String, Map<String, Object>> endpointMap = (Map<String, Map<String, Object>>)serviceMap.get("endpoint");
        
        if(endpointMap == null) return;
        List<String> listEnd = new ArrayList<String>();
        
        ite = endpointMap.keySet().iterator();
        while(ite.hasNext()){
            String name = ite.next();
            listEnd.add(name);            
        }
        if(listEnd.size() == 0){
            return;
        }
        
        
        Collections.sort(listEnd);
        ite = listEnd.iterator();
        while(ite.hasNext()){
            String name = ite.next();
            endpointModel.addElement(name);
        }
        
        // Same default rule as for services: null picks the first sorted port and an unknown name
        // stops filling.
        String endpoint = (portName == null) ? listEnd.get(0) : portName;
        if (endpoint == null || endpointModel.indexOf(endpoint) == -1)
            return;
        _lstPort.setSelectedValue(endpoint, true);
        // ▼ OperationName
        Map<String, Object> endpointInfoMap = endpointMap.get(endpoint);
        
        // Binding values are taken from the chosen port and shown by the caller after setup
        // returns.
        _selectedStyle = (String)endpointInfoMap.get("style");
        _selectedVersion = (String)endpointInfoMap.get("version");
        _selectedSoapUri = (String)endpointInfoMap.get("soapuri");
        _selectedTransportUri = (String)endpointInfoMap.get("transporturi");

        // A port without an operation entry leaves the operation list empty, so updateOperation
        // later passes a null operation.
        Map<String, Map<String, Object>> operationsMap = (Map<String, Map<String, Object>>)endpointInfoMap.get("operation");
        if (operationsMap == null){
            return;
        }
        List<String> listOpe = new ArrayList<String>();
        ite = operationsMap.keySet().iterator();
        while (ite.hasNext()) {
            String name = ite.next();
            listOpe.add(name);
        }
        if (listOpe.size() == 0) {
            return;
        }
        Collections.sort(listOpe);
        ite = listOpe.iterator();
        while (ite.hasNext()) {
            String name = ite.next();
            operationModel.addElement(name);
        }
        // ▲▲ OperationName


        String operation = (operationName == null) ? listOpe.get(0) : operationName;
        // An operation name that is not listed leaves the operation list without a selection.
        if (operation == null || operationModel.indexOf(operation) == -1) return;
        
        _lstOp.setSelectedValue(operation, true);
    }

    
    
    
    /**
     * Returns the field's current text, which the user can edit without importing, so it may
     * differ from _wsdlPath.
     */
    public String getReplacedWSDLFileName() {
        return _txtFilePath.getText();
    }

    
    /**
     * Selections are read straight from the lists and are null when a list has no selection.
     */
    public String getServiceName(){
        return _lstService.getSelectedValue();
    }
    public String getPortName(){
        return _lstPort.getSelectedValue();
    }
    public String getOperationName(){
        return _lstOp.getSelectedValue();
    }
    /**
     * Fixed value; convertFieldDefinition uses the same 256 for XMLFieldDefinition instances.
     */
    public int getInputStreamFormat(){
        return 256;
    }
    public int getOutputStreamFormat(){
        return 256;
    }
    
    
    /**
     * Converted anew on each call; null when no operation has been parsed or when conversion
     * fails.
     */
    public com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition getInputFieldDefinition(){
        return convertFieldDefinition(_inFd);
    }
    
    
    public com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition getOutputFieldDefinition() {
        return convertFieldDefinition(_outFd);
    }
    
    /**
     * Picks 256 for an XMLFieldDefinition and 8 otherwise; any conversion exception is printed and
     * null returned, so a null result can mean either no definition or a failure.
     */
    private com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition convertFieldDefinition(FieldDefinition fd) {
        if (fd == null) {
            return null;
        }
        // XML形式なら256、それ以外は8
        int streamFormat = (fd instanceof XMLFieldDefinition) ? 256 : 8;

        try {
            return StreamUtil.toClientFieldDefinition(fd, streamFormat);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    
    
    /**
     * Returns the object given to setSOAPHeaderInfo, with items replaced by the last parsed
     * operation.
     */
    public CategoryProperty getRequestSoapHeader(){
        return _requestHeaderCategory;
    }
    
    public CategoryProperty getResponseSoapHeader(){
        return _responseHeaderCategory;
    }
    

    /**
     * Must run before doImport, because updateDetail clears and refills both properties without a
     * null check.
     */
    public void setSOAPHeaderInfo(CategoryProperty request, CategoryProperty response){
        this.setRequestCategoryProperty(request);
        this.setResponseCategoryProperty(response);
    }
    
    private void setRequestCategoryProperty(CategoryProperty cp){
        _requestHeaderCategory = cp;
    }
    private void setResponseCategoryProperty(CategoryProperty cp){
        _responseHeaderCategory = cp;
    }   
    
    

    /**
     * Selects the entry matching the stored property value, and that selection fires the listener
     * that updates _isResponseOutputType; type must not be null.
     */
    public void setOutputType(String type) {
        for (int i = 0; i < _lstOutput.getModel().getSize(); i++) {
            String value = _lstOutput.getModel().getElementAt(i);
            if (value.equals(getOutputTypeUIString(type))) {
                _lstOutput.setSelectedIndex(i);
                return;
            }
        }
    }    

    /**
     * Takes a display string, not a property value; for example the response string gives
     * ResponseEnvelope and sets the flag true, while null or any other text sets it false.
     */
    public void setOutputType2(String type) {
        _isResponseOutputType = "ResponseEnvelope".equals(getOutputTypeValueString(type));
    }    
 
    
    /**
     * With nothing selected this returns RequestEnvelope, even though _isResponseOutputType starts
     * as true.
     */
    public String getOutputType() {
        return getOutputTypeValueString(_lstOutput.getSelectedValue());
    }

    
    
    public boolean isOK(){
        return _bOK;
    }
    public boolean isEditable(){
        return _bEditable;
    }
    /**
     * Passing false disables the import button; passing true does not enable it again.
     */
    public void setEditable(boolean b){
        _bEditable = b;
        if(!b)
            _btnImport.setEnabled(false);
    }
    

    
    
    //-------------------------------------------------
    //
    // ユーティリティ
    //
    //-------------------------------------------------    
    
    private static Box createBox(Component c1, Component c2, boolean glue){
        // Lays out the first component, then a 10 pixel gap and the second component when given,
        // and trailing glue when requested.
        Box box = Box.createHorizontalBox();
        box.add(c1);
        if(c2 != null){
            box.add(Box.createRigidArea(new Dimension(10, 0)));
            box.add(c2);
        }
        if(glue) box.add(Box.createHorizontalGlue());
        return box;
    }
    /**
     * The root context is cast to HomeNode through Object; null is returned when the dialog has no
     * context.
     */
    private FileManager getFileManager(){
        if(_context == null)
            return null;

        HomeNode hn = (HomeNode)(Object)_context.getRootContext();
        return hn.getFileManager();
    }
    /**
     * Opens in the context's directory; fm must be non-null, which doImport checks before calling.
     */
    private JFileChooser getFileChooser(FileManager fm){
        if(_context == null)
            return null;

        final String dir = ContextUtil.getDirectory(_context);
        return fm.getFileChooser(dir);
    }
    
    
    /**
     * One indent level in the detail HTML: five non-breaking space entities, repeated once per
     * depth by getAppendSpace.
     */
    final private static String WSDL_DETAIL_SPACE_STRING = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    
    
    //-------------------------------------------------
    //
    // WSDL読み込み
    //-------------------------------------------------

    /**
     * 
     * @param serverName
     * @param portName
     * @param operationName
     * @param selectFile 
     */
    public void doImport(String serverName, String portName, String operationName,boolean selectFile){
       
        // The path field is reused as is unless selectFile is true or the field is empty; either
        // of those opens the chooser or the URL prompt.
        String path = _txtFilePath.getText();
        if(selectFile || StringUtil.isEmpty(path)){
            // In file mode, cancelling the chooser or getting no file returns without changing any
            // state.
            if(_bFile){
                // ファイル
                FileManager fm = getFileManager();
                if(fm == null) return;

                final JFileChooser chooser = getFileChooser(fm);
                if(chooser == null) return;

                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                final FileFilterImpl wsdlFilter = new FileFilterImpl(UI.FILE_DESCRIPTION_WSDL, FILE_FILTER_WSDL); 
                chooser.addChoosableFileFilter(wsdlFilter); 
                chooser.addChoosableFileFilter(new FileFilterImpl(UI.FILE_DESCRIPTION_XML, FILE_FILTER_XML) );
                
                // The all-files filter stays available while the WSDL filter is preselected.
                chooser.setAcceptAllFileFilterUsed(true);
                chooser.setFileFilter(wsdlFilter);
                
                if(chooser.showOpenDialog(WSDLImportDialog2.this) != JFileChooser.APPROVE_OPTION) return;
                final File f = chooser.getSelectedFile();
                if(f == null) return;
                // The chosen file is normalized by FileManager before it becomes the path.
                final String filename = fm.normalizeFilePath(f);                
                path =  filename;
            }else{
                // URL
                path = JOptionPane.showInputDialog(WSDLImportDialog2.this, URL_INPUT_DIALOG_TITLE, _txtFilePath.getText());
            }
        }
        // An empty path stops the import before any state is changed.
        if(StringUtil.isEmpty(path)) return;
        
        // 保持
        _wsdlPath = path;

        try{
            // getWSDLInfo parses the WSDL; an IOException or CompileException skips the UI refresh
            // and is shown to the user.
            final PluginMethods plugin = new PluginMethods();
            
            _wsdlInfo = plugin.getWSDLInfo(path, _bFile);     //WSDLの内容解析

            _txtFilePath.setText(path);
            
            // UI初期化 処理
            _ready = false;
            // _ready was cleared just above so that selection events raised inside setup do not
            // call update or updateOperation mid-fill.
            setup(serverName,
                    portName, 
                    operationName);
            
            // The version field must be filled before updateOperation, because the envelope
            // namespace chosen for the body fields is read from it.
            _txtStyle.setText(_selectedStyle);
            _txtVersion.setText(_selectedVersion);
            _txtSoapUri.setText(_selectedSoapUri);
            _txtTransportUri.setText(_selectedTransportUri);

            _ready = true;
            // After _ready is restored, the current operation is parsed once explicitly, since the
            // events fired during setup were ignored.
            updateOperation();
        }catch(final IOException |CompileException ex){
            // The error is printed and shown; lists already filled by setup are kept.
            ex.printStackTrace();
            MessageDialog.showError(ex);
        }
    }
    
    
    
    //---------------------------------------    
    //  エイリアス名選択時
    // 
    //<【呼び出し元】 public void valueChanged(ListSelectionEvent e)
    //---------------------------------------
    private void update(String serviceName,String portName,String operationName) throws IOException, CompileException{
        // Acts only after an import; it clears _ready so the selections setup makes do not
        // re-enter here, then repeats doImport's refresh steps without reading the WSDL again.
        if(_ready){
            _ready = false;
            setup(serviceName, portName, operationName);
            _txtStyle.setText(_selectedStyle);
            _txtVersion.setText(_selectedVersion);
            _txtSoapUri.setText(_selectedSoapUri);
            _txtTransportUri.setText(_selectedTransportUri);
            _ready = true;
            updateOperation();
        }
    }
    
    
    //---------------------------------------    
    //  Operation名選択時
    // 
    //<【呼び出し元】 public void valueChanged(ListSelectionEvent e)
    //---------------------------------------    
    private void updateOperation() throws IOException, CompileException{
        // Reads all three current selections and passes the stored path again to getStreamInfo;
        // the returned document's root element drives updateDetail.
        if(_ready){
            PluginMethods plugin = new PluginMethods();
            String service = _lstService.getSelectedValue();
            String endpoint = _lstPort.getSelectedValue();
            String operation = _lstOp.getSelectedValue();
            Document doc = plugin.getStreamInfo(_wsdlPath, _bFile, service, endpoint, operation);
            Node rootNode = doc.getDocumentElement();
            updateDetail(rootNode);
        }
    }
    
    /**
     * Fixed prefix under which the envelope namespace is registered on the output builders.
     */
    private String getSoapEnvelopeNamespacePrefix() {
        return "soapenv";
    }
    
    /**
     * Uses the displayed version text: exactly 1.2 gives the SOAP 1.2 envelope namespace, and
     * anything else, empty text included, gives the SOAP 1.1 one.
     */
    private String getSoapEnvelopeNamespaceUrl() {
        if ( _txtVersion.getText().equals("1.2"))
            return "http://www.w3.org/2003/05/soap-envelope";
        else
            return "http://schemas.xmlsoap.org/soap/envelope/";
    }
    

    //---------------------------------------
    //  
    // <【呼び出し元】　private void updateOperation()
    //---------------------------------------    
    private void updateDetail(Node rootNode) throws CompileException{
        // The input builder takes the body fields without an Envelope and Body wrapper, so it gets
        // no soapenv prefix.
        FieldDefinitionBuilderXML inBuilder = new FieldDefinitionBuilderXML();
        FieldDefinitionBuilderXML outBuilder = new FieldDefinitionBuilderXML();
        // Only the output builders get the soapenv prefix, because only they are parsed with
        // startWithEnvelopeNode true and wrapped in Envelope/Body.
        outBuilder.addNamespace(getSoapEnvelopeNamespacePrefix(), getSoapEnvelopeNamespaceUrl());
        
        
        // リクエスト用FieldDefinition (別インスタンス)
        FieldDefinitionBuilderXML outBuilderRequest = null;
        // A third builder is made only in request mode, so the request body can be wrapped in
        // Envelope and Body without touching the input definition.
        if(!_isResponseOutputType){
            outBuilderRequest = new FieldDefinitionBuilderXML();
            outBuilderRequest.addNamespace(getSoapEnvelopeNamespacePrefix(), getSoapEnvelopeNamespaceUrl());
        }
        
        // A new map each time keeps prefixes from a previously parsed operation from leaking into
        // this one.
        _namespaces = new HashMap<String, String>();
        
        //-------------------------------------
        //  
        // namespaceを取得
        //-------------------------------------
        NodeList nodes = rootNode.getChildNodes();
        // Only the first namespaces child is read, because of the break below; for a URI listed
        // twice, the later prefix wins in _namespaces.
        for(int i=0;i<nodes.getLength();i++){
            Node node = nodes.item(i);
            String name = node.getNodeName();

            //-------------------------------------
            //  Node名が「namespaces」の場合
            //-------------------------------------
            if(name.equals("namespaces")){
                NodeList namespaceNodes = node.getChildNodes();
                
                //namespaceの個数分だけ回す
                for(int n=0;n<namespaceNodes.getLength();n++){
                    // The instanceof check skips whitespace text nodes lying between the namespace
                    // elements.
                    Node namespaceNode = namespaceNodes.item(n);
                    
                    // Elementタグ要素の場合
                    if(namespaceNode instanceof Element){
                        // _namespaces maps URI to prefix for display, while the builders receive
                        // prefix and URI.
                        _namespaces.put(((Element)namespaceNode).getAttribute("uri"),((Element)namespaceNode).getAttribute("prefix"));
                        inBuilder.addNamespace(((Element)namespaceNode).getAttribute("prefix"),((Element)namespaceNode).getAttribute("uri"));
                        outBuilder.addNamespace(((Element)namespaceNode).getAttribute("prefix"),((Element)namespaceNode).getAttribute("uri"));
                        
                        // リクエスト用FieldDefinition
                        if(outBuilderRequest != null){
                            outBuilderRequest.addNamespace(((Element)namespaceNode).getAttribute("prefix"),((Element)namespaceNode).getAttribute("uri"));
                        }
                        
                    }
                }
                
                break;
            }
        }
        
        Node inHeaderNode = null;
        Node outHeaderNode = null;
        Node inBodyNode = null;
        Node outBodyNode = null;
        
        // Second pass over the same children; if a name appears twice, the later node replaces the
        // earlier one.
        for(int j=0;j<nodes.getLength();j++){
            Node node = nodes.item(j);
            String name = node.getNodeName();

            // 以下4つの Nodeに分かれている
            if(name.equals("inhead")){              //inhead
                inHeaderNode = node;
            }else if(name.equals("inbody")){        //inbody
                inBodyNode = node;
            }else if(name.equals("outhead")){       //outhead
                outHeaderNode = node;
            }else if(name.equals("outbody")){       //outbody
                outBodyNode = node;
            }
        }
        
        
        // The summary puts input header and body first and output header and body after a rule,
        // matching the order of parsing below.
        StringBuffer buf = new StringBuffer();
        buf.append("<html>");
        // All four nodes and both header properties must be present, as perseHeaderNode and
        // perseBodyNode read them without null checks.
        String inHeader = perseHeaderNode(inHeaderNode , _requestHeaderCategory);
        String inBody = perseBodyNode(inBodyNode, _namespaces, inBuilder, false);
        String outHeader = perseHeaderNode(outHeaderNode , _responseHeaderCategory);
        // The output body is always parsed into outBuilder for the HTML, but outBuilder's
        // definition is used only in response mode.
        String outBody = perseBodyNode(outBodyNode, _namespaces, outBuilder, true);
        buf.append("<h2>Input</h2>");
        buf.append(inHeader);
        buf.append(inBody);
        buf.append("<br><hr width='100%'><br>");
        buf.append("<h2>Output</h2>");
        buf.append(outHeader);
        buf.append(outBody);
        buf.append("</html>");

        // JLabel renders the text as HTML because it starts with the html tag.
        _lblDetail.setText(buf.toString());

        //-------------------------------------
        //  現在選択しているWSDLの情報を
        //  「FieldDefinition」型に変換
        //-------------------------------------
        _inFd = inBuilder.getFieldDefinition();
        
        // リクエスト/レスポンスのデータ 切り替え
        if(_isResponseOutputType){
            // Response mode: the output definition is the response body inside Envelope and Body.
            _outFd = outBuilder.getFieldDefinition();
        }else{
            // Parses the inbody into the request builder. The returned HTML is
            // discarded, since the detail text has already been set above.
            perseBodyNode(inBodyNode, _namespaces, outBuilderRequest, true);
            // Request mode: the output definition is the request body parsed a second time, now
            // inside Envelope and Body.
            _outFd = outBuilderRequest.getFieldDefinition();
        }
        
    }


    
    /**
     * XML Fileの「inhead」「outhead」ノード情報
     * @param node
     *          要素ノード
     * @return 
     */
    private String perseHeaderNode(Node node  , CategoryProperty headerCategoryProperty ) {
        // Items are cleared first so the property reflects only the current operation; each
        // element child adds one table row and one CategoryItem, while no children at all shows a
        // dash line and only text children give an empty table.
        headerCategoryProperty.clearItems();
        StringBuffer buf = new StringBuffer();
        buf.append("<br>SOAP Header<br><br>");
        NodeList nodes = node.getChildNodes();
        if(nodes.getLength() > 0){
            buf.append("<table border='1'>");
            for(int i=0;i<nodes.getLength();i++){
                Node fieldNode = nodes.item(i);
                
                if(fieldNode instanceof Element){
                    final Element fieldElement = (Element)fieldNode;
                    
                    buf.append("<tr>");
                    buf.append("<td>").append(fieldElement.getAttribute("path")).append("</td>");
                    buf.append("<td>").append(fieldElement.getAttribute("type")).append("</td>");
                        buf.append("</tr>");
                    
                        final CategoryItem item = new CategoryItem(headerCategoryProperty);
                        item.setValue("Path", fieldElement.getAttribute("path"));
                        // The stored Type is the normalized FieldType text, so an unlisted type
                        // such as long is saved as the STRING constant.
                        item.setValue("Type", toFieldType(fieldElement.getAttribute("type")).toString());
                        item.setValue("Name", fieldElement.getAttribute("name"));
                        headerCategoryProperty.addItem(item);
                }
            }
            buf.append("</table>");
        }else{
            buf.append("----<br/>");
        }
        return buf.toString();
    }    
    
    
    
    /**
     * 
     * @param node
     * @param namespaces
     *          namespaceのuri/prefix 対応Map
     * @param builder
     * @param startWithEnvelopeNode
     * @return
     * @throws CompileException 
     */
    private String perseBodyNode(Node node, Map<String,String> namespaces, FieldDefinitionBuilderXML builder, boolean startWithEnvelopeNode) throws CompileException{
        // With startWithEnvelopeNode true, an Envelope root and Body child are built in the
        // namespace for the displayed SOAP version and top-level elements hang under Body;
        // otherwise body stays null and each top-level element becomes a root field.
        StringBuffer buf = new StringBuffer();
        buf.append("<br>SOAP Body<br><br>");
        
        FieldXML body = null;
        if(startWithEnvelopeNode){
            FieldXML envelope = builder.createRootField(new QName(getSoapEnvelopeNamespaceUrl(), "Envelope"), FieldType.STRING);
            // The int argument 1 is the value this file passes for element fields, while
            // perseElement passes 2 for attribute fields.
            body = builder.createField(new QName(getSoapEnvelopeNamespaceUrl(), "Body"), FieldType.STRING, 1, false, envelope);
        }
        
        NodeList nodes = node.getChildNodes();
        if(nodes.getLength() > 0){
            buf.append("<table border='1'>");
            for(int i=0;i<nodes.getLength();i++){
                Node eleNode = nodes.item(i);
                
                if(eleNode instanceof Element){
                    // Top-level body elements start at depth 0, so they are not indented.
                    perseElement((Element)eleNode, namespaces, buf, 0, builder, body);
                }
            }
            buf.append("</table>");
        }else{
            buf.append("----<br/>");
        }
        
        return buf.toString();
    }
    
    
    /**
     * ノード情報を開始情報とし、その配下のNodeに対して、再帰的にたどる
     * 
     * 
     * @param element
     *              要素ノード
     * @param namespaces
     *              namespaceのuri/prefix 対応Map
     * @param buf
     * @param appendSpaceCount
     * @param builder
     * @param parent
     * @throws CompileException 
     */
    private void perseElement(Element element, Map<String,String> namespaces, StringBuffer buf, int appendSpaceCount, FieldDefinitionBuilderXML builder, FieldXML parent) throws CompileException {
        // The node name is used bare; the namespace attribute holds a URI that is looked up in the
        // URI to prefix map, and DOM getAttribute returns an empty string for a missing attribute,
        // so the equals calls below never see null.
        String name = element.getNodeName();
        String loop = element.getAttribute("loop");
        String namespace = element.getAttribute("namespace");
        
        String attribute = element.getAttribute("attribute");
        boolean isAttribute = false;
        // Only the literal value true marks an attribute field.
        if((!StringUtil.isEmpty(attribute)) && (attribute.equals("true"))) isAttribute = true;
        
        if(!StringUtil.isEmpty(namespace)){
            // A URI with no mapped prefix leaves the bare element name.
            name = (namespaces.get(namespace) != null) ? namespaces.get(namespace) + ":" +  name : name;
        }
        // One WSDL_DETAIL_SPACE_STRING per depth level. Depth 2 gives 10 &nbsp; entities. Example:
        // "item" at depth 1, with its uri mapped to prefix "a" and loop="true", shows as five
        // &nbsp; followed by "a:item [ ] ".
        String nameWithSpace = getAppendSpace(appendSpaceCount);


        //-------------------------------------------------
        //   要素名称 表示
        //-------------------------------------------------
        if(isAttribute){
            // Attribute fields are shown with an @ before the name.
            nameWithSpace = nameWithSpace + "@"+ name;
        }else{
            nameWithSpace = nameWithSpace +  name;
        }

        // The type is shown as written, while the field is created with the normalized type from
        // toFieldType.
        String type = element.getAttribute("type");
        buf.append("<tr>");
        buf.append("<td>").append(nameWithSpace);
        // loop equal to true adds the bracket marker to the display and passes true as the loop
        // argument of createField.
        if(loop.equals("true")) buf.append(" [ ] ");
        buf.append("</td>");
        buf.append("<td>").append(type).append("</td>");
        buf.append("</tr>");
        FieldXML current = null;
        // A field without a parent becomes a root field typed STRING, whatever its declared type
        // or loop value.
        if(parent == null){
            // The QName uses the namespace URI and the bare node name, not the prefixed display
            // name.
            current = builder.createRootField(new QName(namespace, element.getNodeName()), FieldType.STRING);
        }else{
            if(isAttribute){
                // An attribute's field is not kept, so current stays null for the recursion below.
                builder.createField(new QName(namespace, element.getNodeName()), toFieldType(type), 2, loop.equals("true"), parent);
            }else{
                current = builder.createField(new QName(namespace, element.getNodeName()), toFieldType(type), 1, loop.equals("true"), parent);
            }
        }
        
        // Incremented before recursing so each child is indented one level deeper than this
        // element.
        appendSpaceCount++;
        NodeList nodes = element.getChildNodes();
        for(int i=0;i<nodes.getLength();i++){
            Node eleNode = nodes.item(i);
            
            if(eleNode instanceof Element){
                perseElement((Element)eleNode, namespaces, buf, appendSpaceCount, builder, current);
            }
        }
    }
    
    
    /**
     * A count of zero or less returns an empty string, which is the case for top-level body
     * elements.
     */
    private String getAppendSpace(int count){
        StringBuffer buf = new StringBuffer();
        
        for(int i=0;i<count;i++){
            buf.append(WSDL_DETAIL_SPACE_STRING);
        }
        return buf.toString();
    }
    

    /**
     * "string" "int" "integer" "decimal" "double" "boolean" いずれか以外は「文字列」扱い
     * @param value
     * @return サポートしているXML Schema型 Enumを返す
     */
    private FieldType toFieldType(String value){
        // Comparisons run on the constants, so null is accepted; int and integer both give
        // INTEGER, and any unlisted type such as float or date gives STRING.
        if("string".equals(value)){
            return FieldType.STRING;
        }
        if("int".equals(value)){
            return FieldType.INTEGER;
        }
        if("integer".equals(value)){
            return FieldType.INTEGER;
        }
        if("decimal".equals(value)){
            return FieldType.DECIMAL;
        }
        if("double".equals(value)){
            return FieldType.DOUBLE;
        }
        if("boolean".equals(value)){
            return FieldType.BOOLEAN;
        }
        
        return FieldType.STRING;
    }
    
    

}
