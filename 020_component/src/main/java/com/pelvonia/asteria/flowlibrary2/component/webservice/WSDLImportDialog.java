/*
 * Presents a modal Swing dialog in which the user picks a service, port and operation from a
 * parsed WSDL, previews that operation's address, protocol, header and body fields, and chooses
 * the input and output stream formats. The three lists cascade through their selection listeners.
 * Picking a service reloads the ports and selects the first one. Picking a port reloads the
 * operations. Picking an operation, or changing a format radio button, reruns updateDetail, which
 * rebuilds the preview, caches the field and header definitions and enables OK. setup must be
 * called after construction to fill the lists. Afterwards the caller reads isOK, the selected
 * names, the formats, the converted definitions and the header items. The Import button loads a
 * different WSDL and runs setup again.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamUtil;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.webservice.Initializer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.UndoableEdit;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.rpc.ServiceException;

import org.apache.axis.constants.Style;
import org.w3c.dom.Node;

/**
 * Holds the state of one WSDL selection session; the cached definition fields change whenever
 * updateDetail runs with a full service, port and operation selection.
 */
public class WSDLImportDialog extends JDialog {
	static{
		// Webサービス関連の初期化
		Initializer.init();
	}
	
	/**
	 * Kept null while setup fills the lists, so the selection listeners fired by that filling
	 * return at once instead of cascading; it is assigned only at the end of setup.
	 */
	private WSDLWrapper _wsdl = null;
	
	/**
	 * Stays false unless the OK button hides the dialog; Cancel and Escape set it back to false.
	 */
	private boolean _bOK = false;
	/**
	 * Gates both the OK button, inside updateDetail, and the Import button.
	 */
	private boolean _bEditable = true;
	/**
	 * Starts as the constructor value, is replaced only after a successful import, and is the
	 * default text of the URL prompt.
	 */
	private String _wsdlFilename = null;
	private Context _context = null;
	/**
	 * When true, doImport opens a file chooser; when false, it asks for a URL.
	 */
	private boolean _bFile;
	
	private JList _lstService;
	private JList _lstPort;
	private JList _lstOp;
	private JLabel _lblLog;
	private JLabel _lblDetail;
	private JRadioButton _rbInXML;
	private JRadioButton _rbInPL;
	private JRadioButton _rbOutXML;
	private JRadioButton _rbOutPL;
	private JButton _btnOK;
	private JButton _btnImport;
	
	/**
	 * Body definitions from the last full-selection updateDetail; each is null when the operation
	 * has no input or output, or nothing importable was found.
	 */
	private FieldDefinition _inFd = null;
	private FieldDefinition _outFd = null;
	/**
	 * Header definitions from the same run; a non-null value also switches the preview to the
	 * two-row Header/Body layout.
	 */
	private XMLFieldDefinition _inHead = null;
	private XMLFieldDefinition _outHead = null;
	
	/**
	 * Builds only the widgets and layout; no WSDL is read here, so the lists stay empty until
	 * setup is called.
	 */
	public WSDLImportDialog(Frame parent,String title,Context context,String wsdlFilename,boolean bFile){
		super(parent,title,true);
		
		_context = context;
		_wsdlFilename = wsdlFilename;
		_bFile = bFile;
		
		// Service
		_lstService = new JList(new DefaultListModel());
		// Single selection guarantees that getSelectedValue names exactly one service, which the
		// port lookup needs.
		_lstService.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane scService = new JScrollPane(_lstService);
		scService.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scService.setBorder(new TitledBorder(UI.WSDL_SERVICE_LIST));
		
		// Also fires on programmatic selection, which is how setup and doServiceChanged drive the
		// cascade down to the operation list.
		_lstService.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				doServiceChanged();
			}
		});
		
		// Port
		_lstPort = new JList(new DefaultListModel());
		_lstPort.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane scPort = new JScrollPane(_lstPort);
		scPort.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scPort.setBorder(new TitledBorder(UI.WSDL_PORT_LIST));
		
		_lstPort.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				doPortChanged();
			}
		});
		
		// Operation
		_lstOp = new JList(new DefaultListModel());
		_lstOp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane scOp = new JScrollPane(_lstOp);
		scOp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scOp.setBorder(new TitledBorder(UI.WSDL_OPERATION_LIST));
		
		_lstOp.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				updateDetail();
			}
		});

		JSplitPane split1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scService,scPort);
		split1.setResizeWeight(0.5);
		JSplitPane split2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT,split1,scOp);
		split2.setResizeWeight(0.333);
		
		// Log
		_lblLog = new JLabel();
		_lblLog.setHorizontalAlignment(SwingConstants.LEFT);
		_lblLog.setVerticalAlignment(SwingConstants.TOP);
		JScrollPane scLog = new JScrollPane(_lblLog);
		scLog.setBorder(new TitledBorder(UI.WSDL_PARSE_RESULT));
		
		// Detail
		_lblDetail = new JLabel();
		_lblDetail.setHorizontalAlignment(SwingConstants.LEFT);
		_lblDetail.setVerticalAlignment(SwingConstants.TOP);
		JScrollPane scDetail = new JScrollPane(_lblDetail);
		scDetail.setBorder(new TitledBorder(UI.WSDL_OPERATION_DETAIL));
		
		JSplitPane split3 = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scDetail,scLog);
		split3.setResizeWeight(0.667);
		
		// Options
		JPanel pnlOption = new JPanel();
		// The two labels come from StreamType for the codes 256 and 8, the same codes
		// getInputStreamFormat and getOutputStreamFormat return.
		_rbInXML = new JRadioButton(StreamType.toString(256));
		_rbInPL = new JRadioButton(StreamType.toString(8));
		JPanel pnlIn = new JPanel();
		pnlIn.setBorder(new TitledBorder(UI.INPUT_STREAM_FORMAT));
		pnlIn.add(_rbInXML);
		pnlIn.add(_rbInPL);
		// Makes the two input buttons exclusive; the output pair below gets its own group.
		ButtonGroup bgIn = new ButtonGroup();
		bgIn.add(_rbInXML);
		bgIn.add(_rbInPL);
		
		_rbOutXML = new JRadioButton(StreamType.toString(256));
		_rbOutPL = new JRadioButton(StreamType.toString(8));
		JPanel pnlOut = new JPanel();
		pnlOut.setBorder(new TitledBorder(UI.OUTPUT_STREAM_FORMAT));
		pnlOut.add(_rbOutXML);
		pnlOut.add(_rbOutPL);
		ButtonGroup bgOut = new ButtonGroup();
		bgOut.add(_rbOutXML);
		bgOut.add(_rbOutPL);
		
		// The previewed field definitions depend on the chosen format, so every toggle rebuilds
		// the detail; a switch fires once for the deselected button and once for the selected one.
		ItemListener ilStreamType = new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				updateDetail();
			}
		};
		_rbInXML.addItemListener(ilStreamType);
		_rbInPL.addItemListener(ilStreamType);
		_rbOutXML.addItemListener(ilStreamType);
		_rbOutPL.addItemListener(ilStreamType);
		
		_btnImport = new JButton(UI.LABEL_IMPORT);
		// doImport casts the root context to HomeNode, so the button is enabled only when that
		// cast holds.
		_btnImport.setEnabled(context != null && context.getRootContext() instanceof HomeNode);
		_btnImport.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				doImport();
			}
		});
		
		pnlOption.add(pnlIn);
		pnlOption.add(pnlOut);
		pnlOption.add(_btnImport);
		
		// EAST
		JPanel pnlEast = new JPanel(new BorderLayout());
		pnlEast.add(split3,BorderLayout.CENTER);
		pnlEast.add(pnlOption,BorderLayout.SOUTH);
		
		// Main
		final JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,split2,pnlEast);
		spMain.setResizeWeight(0.333);
		spMain.setPreferredSize(new Dimension(640,480));
		
		// Footer
		_btnOK = new JButton(UI.OK);
		// Because the dialog is modal, hiding it returns control to the caller, which then reads
		// isOK.
		_btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				_bOK = true;
				WSDLImportDialog.this.setVisible(false);
			}
		});
		
		JButton btnCancel = new JButton(UI.CANCEL);
		// Shared by the Cancel button and the Escape key binding below, so both close the dialog
		// the same way.
		Action acClose = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				_bOK = false;
				WSDLImportDialog.this.setVisible(false);
			}
		};
		btnCancel.addActionListener(acClose);
		
		JPanel pnlFoot = new JPanel();
		pnlFoot.add(_btnOK);
		pnlFoot.add(btnCancel);
		
		getContentPane().add(spMain,BorderLayout.CENTER);
		getContentPane().add(pnlFoot,BorderLayout.SOUTH);
		
		// Enter presses OK, but only while updateDetail has left it enabled.
		getRootPane().setDefaultButton(_btnOK);
		
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke("ESCAPE"),"Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close",acClose);
		
		pack();
		setLocationRelativeTo(parent);
		
		// Proportional divider positions need realized component sizes, so they are applied once
		// the window opens rather than after pack.
		addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e){
				split1.setDividerLocation(0.5);
				split2.setDividerLocation(0.667);
				split3.setDividerLocation(0.8);
				spMain.setDividerLocation(0.3);
			}
		});
	}
	
	/**
	 * Fills the lists straight from the arguments while _wsdl is null, so the listeners do not
	 * overwrite the requested selections. It re-enables both 8-code buttons, which an earlier
	 * updateDetail may have disabled. For example, doImport calls
	 * setup(wsdl,null,null,null,256,256): the service list is filled, the port and operation lists
	 * are cleared, and both 256 buttons are selected. Then, because no service is selected, index
	 * 0 is selected, which cascades to the first port, the first operation and updateDetail.
	 */
	public void setup(WSDLWrapper wsdl,String service,String port,String op,int inSt,int outSt){
		_wsdl = null;
		_rbInPL.setEnabled(true);
		_rbOutPL.setEnabled(true);
		
		List list = wsdl.getServiceNames();
		DefaultListModel model = (DefaultListModel)_lstService.getModel();
		model.clear();
		if(list != null && list.size() > 0){
			for(int i = 0;i < list.size();i++){
				model.addElement(list.get(i));
			}
		}
		// A requested name that is not in the list is ignored and leaves the list unselected.
		if(service != null && model.indexOf(service) != -1){
			_lstService.setSelectedValue(service,true);
		}
		
		model = (DefaultListModel)_lstPort.getModel();
		model.clear();
		if(service != null){
			// The second argument is passed through unchanged, as in doServiceChanged.
			list = wsdl.getPortNames(service,1);
			if(list != null && list.size() > 0){
				for(int i = 0;i < list.size();i++){
					model.addElement(list.get(i));
				}
			}
			if(port != null && model.indexOf(port) != -1){
				_lstPort.setSelectedValue(port,true);
			}
		}

		model = (DefaultListModel)_lstOp.getModel();
		model.clear();
		// Operations are listed only when both a service and a port were passed in.
		if(service != null && port != null){
			list = wsdl.getOperationNames(service,port);
			if(list != null && list.size() > 0){
				for(int i = 0;i < list.size();i++){
					model.addElement(list.get(i));
				}
			}
			if(op != null && model.indexOf(op) != -1){
				_lstOp.setSelectedValue(op,true);
			}
		}
		
		// Applies the requested formats before _wsdl is set, so the radio listeners these calls
		// trigger do nothing yet.
		setStreamFormat(true,inSt);
		setStreamFormat(false,outSt);
		
		_wsdl = wsdl;
		
		// With no preselected service, selecting the first one starts the full cascade now that
		// _wsdl is set; otherwise the preselected names are previewed directly.
		if(_lstService.getSelectedIndex() == -1 && _lstService.getModel().getSize() > 0){
			// set selection internally
			_lstService.setSelectedIndex(0);
		}else{
			updateDetail();
		}
	}
	
	// from WSDL
	public String getServiceName(){
		// Returns null when no service is selected; the same holds for the port and operation
		// getters.
		return (String)_lstService.getSelectedValue();
	}
	
	public String getPortName(){
		return (String)_lstPort.getSelectedValue();
	}

	public String getOperationName(){
		return (String)_lstOp.getSelectedValue();
	}
	
	/**
	 * Returns the path of the last successful import, or the constructor value if none succeeded.
	 */
	public String getReplacedWSDLFileName(){
		return _wsdlFilename;
	}
	
	public int getInputStreamFormat(){
		// Returns 8 whenever the 256 button is not selected, including when neither button of the
		// pair is selected.
		return _rbInXML.isSelected() ? 256 : 8;
	}

	public int getOutputStreamFormat(){
		return _rbOutXML.isSelected() ? 256 : 8;
	}
	
	/**
	 * Returns null when no importable body was cached or when the conversion fails.
	 */
	public com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition getInputFieldDefinition(){
		return convertFieldDefinition(_inFd);
	}

	public com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition getOutputFieldDefinition(){
		return convertFieldDefinition(_outFd);
	}
	
	private com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition convertFieldDefinition(FieldDefinition fd){
		if(fd == null){
			return null;
		}
		
		// The code is chosen from the definition's runtime class: an XMLFieldDefinition converts
		// with 256, anything else with 8.
		int st = fd instanceof XMLFieldDefinition ? 256 : 8;
		try{
			return StreamUtil.toClientFieldDefinition(fd,st);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Rebuilds the request header items from the cached input header definition and returns the
	 * edit produced by replacing the item list.
	 */
	public UndoableEdit updateRequestHeaders(CategoryProperty prop){
		return updateHeaders(prop,_inHead);
	}

	public UndoableEdit updateResponseHeaders(CategoryProperty prop){
		return updateHeaders(prop,_outHead);
	}
	
	/**
	 * Replaces the whole item list with one item per leaf field of fd, starting at index 1 as the
	 * header preview does. An existing item with the same Path keeps its Name and Default, so user
	 * edits survive a re-import. For example, an old item with Path p, Name x and Default 1 comes
	 * back with Name x, Default 1 and the newly read Type. Items whose path has gone are dropped.
	 * A null fd clears every item.
	 */
	private UndoableEdit updateHeaders(CategoryProperty prop,XMLFieldDefinition fd){
		List list = new ArrayList();
		if(fd != null){
			for(int i = 1;i < fd.getFieldCount();i++){
				CategoryItem item = prop.createNewItem();
				FieldXML f = (FieldXML)fd.getField(i);
				if(!f.hasChildNodes()){
					// 末端ノードのみ
					String path = SOAPInvoker.getHeaderNameOrPath(f,true);
					String name = SOAPInvoker.getHeaderNameOrPath(f,false);
					String type = f.getType().toString();
					
					Object value = null;
					CategoryItem oldItem = getItemByPath(prop,path);
					if(oldItem != null){
						name = oldItem.getName();
						value = oldItem.getValue("Default");
					}
					
					item.setValue("Name",name);
					item.setValue("Path",path);
					item.setValue("Type",type);
					item.setValue("Default",value);
					list.add(item);
				}
			}
		}
		return prop.setItemList(list);
	}
	
	/**
	 * Linear scan over the current rows that returns the first item whose Path equals path, or
	 * null if none matches.
	 */
	private CategoryItem getItemByPath(CategoryProperty prop,String path){
		for(int i = 0;i < prop.getRowCount();i++){
			CategoryItem item = prop.getItem(i);
			
			String value = (String)item.getValue("Path");
			if(path.equals(value)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Any code other than 256, such as 8, selects the second button of the pair. The button is
	 * enabled first, because updateDetail may have disabled it.
	 */
	private void setStreamFormat(boolean bInput,int n){
		JRadioButton rb = null;
		if(n == 256){
			rb = bInput ? _rbInXML : _rbOutXML;
		}else{
			rb = bInput ? _rbInPL : _rbOutPL;
		}
		rb.setEnabled(true);
		rb.setSelected(true);
	}
	
	public boolean isOK(){
		return _bOK;
	}
	
	/**
	 * Reloads the ports of the selected service and selects the first one, which triggers
	 * doPortChanged. When there are no ports, nothing is selected.
	 */
	private void doServiceChanged(){
		if(_wsdl == null){
			return;
		}
		
		String service = (String)_lstService.getSelectedValue();
		
		List list = service == null ? null : _wsdl.getPortNames(service,1);
		
		DefaultListModel model = (DefaultListModel)_lstPort.getModel();
		model.clear();
		if(list != null && list.size() > 0){
			for(int i = 0;i < list.size();i++){
				model.addElement(list.get(i));
			}
			_lstPort.setSelectedIndex(0);
		}
	}
	
	/**
	 * Reloads the operations of the selected service and port and selects the first one, which
	 * triggers updateDetail through the operation list listener.
	 */
	private void doPortChanged(){
		if(_wsdl == null){
			return;
		}
		
		String service = (String)_lstService.getSelectedValue();
		String port = (String)_lstPort.getSelectedValue();
		
		List list = null;
		if(service != null && port != null){
			list = _wsdl.getOperationNames(service,port);
		}
		
		DefaultListModel model = (DefaultListModel)_lstOp.getModel();
		model.clear();
		if(list != null && list.size() > 0){
			for(int i = 0;i < list.size();i++){
				model.addElement(list.get(i));
			}
			_lstOp.setSelectedIndex(0);
		}
	}
	
	private void updateDetail(){
		String serviceName = (String)_lstService.getSelectedValue();
		String portName = (String)_lstPort.getSelectedValue();
		String opName = (String)_lstOp.getSelectedValue();
		
		// OK is usable only when the dialog is editable and the current selection resolved to a
		// real service, port and operation.
		_btnOK.setEnabled(_bEditable && updateDetail(serviceName,portName,opName));
	}
	/**
	 * Builds the HTML preview in buf and the error text in errlog. It returns false when _wsdl is
	 * null, when any name is null, or when any of the service, port or operation cannot be
	 * resolved. It returns true once all three resolve, whether or not body definitions were
	 * found.
	 */
	private boolean updateDetail(String serviceName,String portName,String opName){
		if(_wsdl == null){
			return false;
		}
		
		StringBuffer errlog = new StringBuffer();
		
		boolean ret = false;
		
		StringBuffer buf = new StringBuffer();
		buf.append("<html>");
		
		if(serviceName != null && portName != null && opName != null){
			Service service = _wsdl.getService(serviceName);
			Port port = _wsdl.getPort(serviceName,portName);
			Operation op = _wsdl.getOperation(serviceName,portName,opName);
			Style opStyle = _wsdl.getOperationStyle(serviceName,portName,opName);
			Input input = op != null ? op.getInput() : null;
			Output output = op != null ? op.getOutput() : null;
			// The cached definitions are reset only on this full-selection path, so a partial
			// selection keeps the previous values.
			_inFd = null;
			_outFd = null;
			_inHead = null;
			_outHead = null;
			
			buf.append("<table border='1'><tr><td colspan='2'>Operation</td><td>");
			buf.append(opName).append("</td></tr>");

			if(service != null && port != null && op != null){
				// The port address is taken from a SOAP or HTTP address extension; any other
				// extension adds no row.
				List portEx = port.getExtensibilityElements();
				for(int i = 0;i < portEx.size();i++){
					Object o = portEx.get(i);
					if(o instanceof SOAPAddress){
						buf.append("<tr><td colspan='2'>Port Address</td><td>");
						buf.append(((SOAPAddress)o).getLocationURI());
						buf.append("</td></tr>");
					}else if(o instanceof HTTPAddress){
						buf.append("<tr><td colspan='2'>Port Address</td><td>");
						buf.append(((HTTPAddress)o).getLocationURI());
						buf.append("</td></tr>");
					}
				}
				
				Binding binding = port.getBinding();
				List binEx = binding.getExtensibilityElements();
				for(int i = 0;i < binEx.size();i++){
					Object o = binEx.get(i);
					if(o instanceof SOAPBinding){
						// The binding operation is looked up by operation name together with the
						// input and output names, which tells overloaded operations apart.
						BindingOperation binOp = binding.getBindingOperation(
								op.getName(),
								input == null ? null : input.getName(),
								output == null ? null : output.getName());
						List binOpEx = binOp.getExtensibilityElements();

						// The style defaults to document, a binding-level style overrides it, and
						// an operation-level style overrides that. For example, an rpc binding
						// with a document operation shows document.
						String strStyle = "document";
						String str = ((SOAPBinding)o).getStyle();
						if(str != null && str.length() > 0){
							strStyle = str;
						}
						String strTransport = ((SOAPBinding)o).getTransportURI();
						
						String soapAction = null;
						// If several SOAPOperation extensions are present, the last one decides
						// the action and the style.
						for(int j = 0;j < binOpEx.size();j++){
							Object o2 = binOpEx.get(j);
							if(o2 instanceof SOAPOperation){
								soapAction = ((SOAPOperation)o2).getSoapActionURI();
								str = ((SOAPOperation)o2).getStyle();
								if(str != null && str.length() > 0){
									strStyle = str;
								}
							}
						}
						
						buf.append("<tr><td colspan='2'>Protocol</td><td>SOAP</td></tr>");
						if(strStyle != null && strStyle.length() > 0){
							buf.append("<tr><td colspan='2'>Style</td><td>").append(strStyle).append("</td></tr>");
						}
						if(strTransport != null && strTransport.length() > 0){
							buf.append("<tr><td colspan='2'>Transport</td><td>").append(strTransport).append("</td></tr>");
						}
						if(soapAction != null && soapAction.length() > 0){
							buf.append("<tr><td colspan='2'>SOAPAction</td><td>").append(soapAction).append("</td></tr>");
						}
					}else if(o instanceof HTTPBinding){
						BindingOperation binOp = binding.getBindingOperation(
								op.getName(),
								input == null ? null : input.getName(),
								output == null ? null : output.getName());
						List binOpEx = binOp.getExtensibilityElements();
						
						((HTTPBinding)o).getVerb();
						
						String strAddress = null;
						for(int j = 0;j < binOpEx.size();j++){
							Object o2 = binOpEx.get(j);
							if(o2 instanceof HTTPOperation){
								strAddress = ((HTTPOperation)o2).getLocationURI();
							}
						}
						
						buf.append("<tr><td colspan='2'>Protocol</td><td>HTTP</td></tr>");
						if(strAddress != null && strAddress.length() > 0){
							buf.append("<tr><td colspan='2'>Operation Address</td><td>").append(strAddress).append("</td></tr>");
						}
					}
				}
				
				// ヘッダ定義を先に取得
				try{
					_inHead = _wsdl.getInputHeaderDefinition(serviceName,portName,opName);
					_outHead = _wsdl.getOutputHeaderDefinition(serviceName,portName,opName);
				}catch(ServiceException e){
					errlog.append(e.getMessage()).append("<br>");
				}
				
				// Input
				buf.append("<tr><td");
				if(_inHead == null){
					buf.append(" colspan='2'");
				}else{
					buf.append(" rowspan='2'");
				}
				buf.append(">Input</td><td>");
				if(_inHead != null){
					buf.append("Header</td><td>");
					appendFieldDefinition(buf,_inHead,true);
					buf.append("</td></tr><tr><td>Body</td><td>");
				}
				if(input == null){
					buf.append("(NONE)</td></tr>");
				}else{
					FieldDefinition fd = null;
					// Only RPC-style operations try the 8-code definition, and whether it exists
					// decides if the 8-code input button stays enabled. If none is found, the 256
					// button is forced and the 256 definition is loaded. If one is found but 256
					// is chosen, it is replaced by the 256 definition. For example, a
					// document-style operation disables the 8 button and previews the 256
					// definition.
					if(opStyle == Style.RPC){
						try{
							fd = _wsdl.getInputFieldDefinition(serviceName,portName,opName,8);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}
					
					_rbInPL.setEnabled(fd != null);
					if(fd == null){
						_rbInXML.setSelected(true);
						try{
							fd = _wsdl.getInputFieldDefinition(serviceName,portName,opName,256);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}else if(getInputStreamFormat() == 256){
						try{
							fd = _wsdl.getInputFieldDefinition(serviceName,portName,opName,256);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}
					
					// With no definition, _inFd stays null, so getInputFieldDefinition returns
					// null for this operation.
					if(fd == null){
						buf.append("(Not importable)</td></tr>");
					}else{
						_inFd = fd;
						appendFieldDefinition(buf,_inFd,false);
						buf.append("</td></tr>");
					}
				}
				
				// Output
				ret = true;

				buf.append("<tr><td");
				if(_outHead == null){
					buf.append(" colspan='2'");
				}else{
					buf.append(" rowspan='2'");
				}
				buf.append(">Output</td><td>");
				if(_outHead != null){
					buf.append("Header</td><td>");
					appendFieldDefinition(buf,_outHead,true);
					buf.append("</td></tr><tr><td>Body</td><td>");
				}
				if(output == null){
					buf.append("(NONE)</td></tr>");
				}else{
					FieldDefinition fd = null;
					// Same format choice as for the input, applied to the output buttons and
					// _outFd.
					if(opStyle == Style.RPC){
						try{
							fd = _wsdl.getOutputFieldDefinition(serviceName,portName,opName,8);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}
					
					_rbOutPL.setEnabled(fd != null);
					if(fd == null){
						_rbOutXML.setSelected(true);
						try{
							fd = _wsdl.getOutputFieldDefinition(serviceName,portName,opName,256);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}else if(getOutputStreamFormat() == 256){
						try{
							fd = _wsdl.getOutputFieldDefinition(serviceName,portName,opName,256);
						}catch(ServiceException e){
							errlog.append(e.getMessage()).append("<br>");
						}
					}
					
					if(fd == null){
						buf.append("(Not importable)</td></tr>");
					}else{
						_outFd = fd;
						appendFieldDefinition(buf,_outFd,false);
						buf.append("</td></tr>");
					}
				}
			}
			
			buf.append("</table>");
		}
		
		buf.append("</html>");
		// The detail label is always replaced, but the log label changes only when this run
		// recorded errors.
		_lblDetail.setText(buf.toString());
		
		if(errlog.length() > 0){
			_lblLog.setText("<html>" + errlog.toString() + "</html>");
		}
		
		return ret;
	}
	
	/**
	 * Writes a nested borderless table with one row per field. Header definitions skip field 0.
	 * Fields with child nodes show a blank cell, and every other field shows its type in
	 * parentheses.
	 */
	private void appendFieldDefinition(StringBuffer buf,FieldDefinition fd,boolean header){
		int start = header ? 1 : 0;
		
		buf.append("<table border='0'>");
		for(int i = start;i < fd.getFieldCount();i++){
			Field f = fd.getField(i);

			buf.append("<tr><td>").append(getIndentedName(f,header)).append("</td><td>");
			if(f instanceof FieldXML && ((FieldXML)f).hasChildNodes()){
				buf.append("&nbsp;");
			}else{
				buf.append("(").append(f.getType().toString()).append(")");
			}
			buf.append("</td></tr>");
		}
		buf.append("</table>");
	}
	
	/**
	 * Indents XML fields by two non-breaking spaces per ancestor. For headers, counting stops at
	 * the SOAP envelope Header element, so a field under Header, then A, gets one indent.
	 * Attributes get an @ prefix and repeated body fields get a [ ] suffix. A field without a
	 * parent, or one that is not an XML field, returns its bare name.
	 */
	private String getIndentedName(Field field,boolean header){
		if(field instanceof FieldXML){
			FieldXML xmlField = (FieldXML)field;
			String nodeName = xmlField.getNodeName();
			
			if(xmlField.getParent() == null){
				return nodeName;
			}else{
				// 親を辿り階層を表すためにインデントを付加
				StringBuffer sb = new StringBuffer();
				FieldXML parent = xmlField;
				while((parent = parent.getParent()) != null){
					if(header
							&& "http://schemas.xmlsoap.org/soap/envelope/".equals(parent.getNamespaceURI())
							&& "Header".equals(parent.getLocalName())){
						break;
					}else{
						sb.append("&nbsp;&nbsp;");
					}
				}
				// attributeの場合、"@"で示す
				if(xmlField.getNodeType() == Node.ATTRIBUTE_NODE){
					sb.append("@");
				}

				sb.append(nodeName);
				if(!header && xmlField.isRepeat()){
					// 繰り返し要素を示す
					sb.append("&nbsp;[&nbsp;]");
				}
				return sb.toString();
			}
		}else{
			return field.getName();
		}
	}
	
	public boolean isEditable(){
		return _bEditable;
	}
	
	/**
	 * Passing false disables Import, and passing true later does not enable it again. The OK
	 * button picks up the new value on the next updateDetail.
	 */
	public void setEditable(boolean b){
		_bEditable = b;
		
		if(!b){
			_btnImport.setEnabled(false);
		}
	}
	
	/**
	 * Any missing piece returns silently: no context, no file manager, no chooser, a cancelled
	 * dialog or no selected file. An empty or null path is ignored as well. If loading fails, the
	 * error is shown and the current WSDL and file name stay as they were.
	 */
	private void doImport(){
		if(_context == null){
			return;
		}
		
		// Relies on the Import button being enabled only when the root context is a HomeNode.
		HomeNode hn = (HomeNode)_context.getRootContext();
		FileManager fm = hn.getFileManager();
		if(fm == null){
			return;
		}
		
		String path = null;
		
		if(_bFile){
			// file
			String dir = ContextUtil.getDirectory(_context);
			JFileChooser chooser = fm.getFileChooser(dir);
			if(chooser == null){
				return;
			}
			
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileFilterImpl wsdlFilter = new FileFilterImpl(UI.FILE_DESCRIPTION_WSDL,"wsdl");
			chooser.addChoosableFileFilter(wsdlFilter);
			chooser.addChoosableFileFilter(new FileFilterImpl(UI.FILE_DESCRIPTION_XML,"xml"));
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileFilter(wsdlFilter);
			if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
				return;
			}
	
			File f = chooser.getSelectedFile();
			if(f == null){
				return;
			}
			// The stored path is the file manager's normalized form of the file, not its raw
			// absolute path.
			String filename = fm.normalizeFilePath(f);
			path = filename;
		}else{
			// URL
			path = JOptionPane.showInputDialog(this,"URL",_wsdlFilename);
		}
		
		if(path != null && path.length() != 0){
			try{
				WSDLWrapper wsdl = new WSDLLoader(hn).load(path);
				// Restarts the dialog on the new WSDL with no requested selection and both formats
				// set to 256; the file name is updated only after loading succeeded.
				setup(wsdl,null,null,null,256,256);
				_wsdlFilename = path;
			}catch(ServiceException ex){
				MessageDialog.showError(ex);
			}catch(IOException ex){
				MessageDialog.showError(ex);
			}
		}
	}
}
