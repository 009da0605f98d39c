/*
 * Modal Swing dialog that exports chosen SOAP triggers as a single WSDL file. Construction
 * replaces each trigger in the caller's vector with a checkbox wrapper, fills a combo with the
 * distinct target object URIs, and checks and enables only the triggers whose URI matches the
 * combo's selection. The reference button picks a path through AFileChooser over an
 * ExternalFileClient. OK runs doExport, which validates the selection and path, confirms any
 * overwrite, builds the document with a creator class loaded by reflection, writes it as indented
 * XML and uploads the bytes through the same kind of file client. Cancel and Escape only hide the
 * dialog.
 */
package com.pelvonia.asteria.tm.wsdl;

import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.filechooser.AFileChooser;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.ipex.stream.OutputStreamByByte;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.swing.DefaultSelectable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;

public class WSDLDialog extends JDialog {
	private JTextField _txtHost;
	private JComboBox _cmbTargetNamespace;
	private JTextField _txtFilePath;
	/**
	 * Holds the Wrapper entries built in init; their checked and enabled states carry the export
	 * selection.
	 */
	private CheckBoxListWithSelectable _list;
	/**
	 * Session used for the user name, the default host and every file-client operation.
	 */
	private FlowDeployClient _client;
	
	/**
	 * init must run before setLocationRelativeTo, because pack gives the dialog the size that the
	 * placement uses.
	 */
	public WSDLDialog(JFrame parent, FlowDeployClient client, Vector triggers) {
		super(parent, UI.LABEL_WSDL_EXPORT, true);
		_client = client;
		init(triggers);
		setLocationRelativeTo(parent);
	}

	public WSDLDialog(JDialog parent, FlowDeployClient client, Vector triggers) {
		super(parent, UI.LABEL_WSDL_EXPORT, true);
		_client = client;
		init(triggers);
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Instantiates the creator by class name through its (AsteriaSessionClient, String, String,
	 * String) constructor, so no compile-time link to the implementation is needed. A malformed
	 * URL or any reflective failure is printed and then surfaces as IllegalStateException, so a
	 * null is never returned. doExport catches only IOException, so that exception leaves doExport
	 * uncaught.
	 */
	private WSDLCreator createWSDLCreator(String tns) {
		try {
			Class clazz = Class.forName("com.pelvonia.asteria.flowbuilder2.wsdl.WSDLCreatorImpl2");
			Class[] paramTypes = {
					AsteriaSessionClient.class, // client
					String.class, // host
					String.class, // defname
					String.class // targetns
			};
			// Only the part after the last slash is kept, e.g. "group/user" becomes "user"; a name
			// with no slash is used whole.
			String defname = _client.getUserName();
			int idx = defname.lastIndexOf('/');
			if (idx != -1) {
				defname = defname.substring(idx + 1);
			}
			
			String host = _txtHost.getText();
			// An empty host field falls back to the host of the client URL, the same value init
			// puts in the field.
			if (host == null || host.length() == 0) {
				host = new URL(_client.getURL()).getHost();
			}
			
			Object[] params = {
					_client,
					host,
					defname,
					tns
			};
			
			Constructor c = clazz.getConstructor(paramTypes);
			return (WSDLCreator)c.newInstance(params);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		throw new IllegalStateException();		
	}
	
	/**
	 * Each element of triggers must be a SOAPTrigger or the cast throws; the caller's vector is
	 * changed in place so that it holds Wrapper objects afterwards. tnsList keeps each distinct
	 * target URI once, in first-seen order, so the combo starts on the first trigger's URI.
	 */
	private void init(Vector triggers) {
		Vector tnsList = new Vector();
		for (int i = 0; i < triggers.size(); i++) {
			SOAPTrigger t = (SOAPTrigger)triggers.get(i);
			triggers.set(i, new Wrapper(t));
			String tns = t.getTargetObjectURI(); 
			if (!tnsList.contains(tns)) {
				tnsList.add(tns);
			}
		}
		
		getContentPane().setLayout(new BorderLayout());

		// ヘッダー部の作成
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		
		JLabel lblHost = new JLabel(UI.LABEL_HOST + ":  ");
		_txtHost = new JTextField(30);
		// A malformed client URL is printed and the host field stays empty; createWSDLCreator then
		// reparses the same URL.
		try {
			_txtHost.setText(new URL(_client.getURL()).getHost());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		pnlHead.add(lblHost);
		pnlHead.add(_txtHost);
		
		JLabel lblTargetNamespace = new JLabel("TargetNamespace:  ");
		_cmbTargetNamespace = new JComboBox(tnsList);
		_cmbTargetNamespace.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				doTargetNamespaceChanged();
			}
		});
		pnlHead.add(lblTargetNamespace);
		pnlHead.add(_cmbTargetNamespace);
		
		JLabel lblFilePath = new JLabel(UI.LABEL_FILENAME + ":  ");
		_txtFilePath = new JTextField(30);
		pnlHead.add(lblFilePath);
		pnlHead.add(_txtFilePath);
		
		JButton btnRef = new JButton(UI.LABEL_REFERENCE);
		btnRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFile();
			}
		});
		pnlHead.add(btnRef);
		
		// The three labels get a common width so that the fields in the rows line up.
		GuiUtil.adjustWidth(new JComponent[] { lblHost, lblTargetNamespace, lblFilePath });
		// Each makeLine call places a row under the component given as its fourth argument,
		// chaining host, namespace and file rows from the top.
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[] { lblHost, _txtHost }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtHost, new Component[] { lblTargetNamespace, _cmbTargetNamespace }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _cmbTargetNamespace, new Component[] { lblFilePath, _txtFilePath, btnRef }, 5, 5, 5);
		// Ties the panel's bottom and right edges to the last row and to the button, so the
		// panel's preferred size fits its content for pack.
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 5, SpringLayout.SOUTH, _txtFilePath);
		layout.putConstraint(SpringLayout.EAST, pnlHead, 5, SpringLayout.EAST, btnRef);

		// トリガーリストの作成
		_list = new CheckBoxListWithSelectable(triggers);
		_list.selectAll();
		// Called once by hand because the item listener fires only on later changes; it makes the
		// initial checks match the combo's first URI.
		doTargetNamespaceChanged();
		
		// ボタンの作成
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doExport();
			}
		});
		
		JButton btnCancel = new JButton(UI.CANCEL);
		// Shared by the Cancel button and the Escape binding below, so both only hide the dialog.
		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		btnCancel.addActionListener(cancelAction);
		
		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);

		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_list));
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		getRootPane().setDefaultButton(btnOK);

		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", cancelAction);

		pack();
	}
	
	/**
	 * With an empty trigger list the combo selection is null and the loop has nothing to visit.
	 */
	private void doTargetNamespaceChanged() {
		String tns = (String)_cmbTargetNamespace.getSelectedItem();
		for (int i = 0; i < _list.getModel().getSize(); i++) {
			Wrapper w = (Wrapper)_list.getModel().getElementAt(i);
			// Each entry is enabled before its selection is set, then left enabled only when its
			// URI equals the selected one, so just the matching triggers end up checked and
			// changeable.
			w.setEnabled(true);
			boolean b = w.getTrigger().getTargetObjectURI().equals(tns);
			w.setSelected(b);
			w.setEnabled(b);
		}
		_list.repaint();
	}
	
	/**
	 * Cancelling the chooser leaves the path field as it was.
	 */
	private void selectFile() {
		AFileChooser chooser = new AFileChooser(new ExternalFileClient(_client));
		javax.swing.filechooser.FileFilter filter = FileFilterImpl.getWSDLFilter();
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		
		int n = chooser.showSaveDialog(this);
		if (n != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		File f = chooser.getSelectedFile();
		// A name without a period gets ".wsdl", e.g. "orders" becomes "orders.wsdl"; "orders.v2"
		// is kept as typed.
		if (f.getName().indexOf('.') == -1) {
			f = new File(f.getParent(), f.getName() + ".wsdl");
		}
		_txtFilePath.setText(f.toString());
	}

	/**
	 * Each check below shows an error and returns with the dialog still open; only a completed
	 * upload hides it.
	 */
	private void doExport() {
		Object[] objs = _list.getSelectedObjects();
		if (objs == null || objs.length == 0) {
			MessageDialog.showError(UI.TRIGGER_NOT_SELECTED);
			return;
		}
		// The first selected trigger's URI is the reference that every selected trigger must
		// share, and it becomes the creator's target namespace.
		String tns = ((SOAPTrigger)objs[0]).getTargetObjectURI();
		((SOAPTrigger)objs[0]).getEndpoint();
		
		// 選択されたトリガーのtargetNamespaceはみな等しいかチェック。
		for (int i = 0; i < objs.length; i++) {
			SOAPTrigger t = (SOAPTrigger)objs[i];
			if (!tns.equals(t.getTargetObjectURI())) {
				MessageDialog.showError(UI.TARGET_OBJECT_URI_DIFFERED);
				return;
			}
		}
		
		String filepath = _txtFilePath.getText();
		if (filepath == null || filepath.length() == 0) {
			MessageDialog.showError(UI.FILEPATH_NOT_SELECTED);
			return;
		}
		
		FileClient fc = new ExternalFileClient(_client);
		try {
			// Declining the overwrite prompt returns before any document is built.
			if (fc.exists(filepath)) {
				// ファイルは存在していた。上書き確認ダイアログを表示する。
				String msg = MessageUtil.getFormatString(UI.CONFIRM_FILE_OVERWRITE, filepath);
				if (MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			WSDLCreator wsdl = createWSDLCreator(tns);
			// Triggers are added in the list's selection order before the document is requested.
			for (int i = 0; i < objs.length; i++) {
				SOAPTrigger t = (SOAPTrigger)objs[i];
				wsdl.addTrigger(t);
			}
			Document doc = wsdl.getDocument();

			byte[] data = null;
			OutputStreamByByte os = new OutputStreamByByte();
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);

				data = os.getBuffer();
			} finally {
				// The stream is closed even when writing fails; the IOException still reaches the
				// outer catch.
				os.close();
			}
			
			fc.upload(filepath, new ByteArrayInputStream(data), data.length);
						
			// The error text is shown after the upload, so the file is written even when the
			// creator reports an error.
			if (wsdl.getErrorMessage() != null) {
				MessageDialog.showError(wsdl.getErrorMessage());
			}
			setVisible(false);
		} catch (IOException ex) {
			MessageDialog.showError(MessageUtil.extractMessage(ex));
		}
	}
	
	/**
	 * Adapts a SOAPTrigger to the checkbox list, keeping the trigger as the selectable's object.
	 */
	private static class Wrapper extends DefaultSelectable {
		public Wrapper(SOAPTrigger t) {
			super(t);
		}
		
		public SOAPTrigger getTrigger() {
			return (SOAPTrigger)getObject();
		}
		
		/**
		 * Yields "name(operation)" when the trigger has a name, e.g. "Order(submit)", and just the
		 * operation name, e.g. "submit", when the name is null or empty.
		 */
		public String toString() {
			SOAPTrigger trigger = getTrigger(); 
			StringBuffer buf = new StringBuffer();
			String name = trigger.getName();
			if (name != null && name.length() > 0) {
				buf.append(name).append('(');
			}
			buf.append(trigger.getOperationName());
			if (name != null && name.length() > 0) {
				buf.append(')');
			} 
			return buf.toString();
		}
	}
}
