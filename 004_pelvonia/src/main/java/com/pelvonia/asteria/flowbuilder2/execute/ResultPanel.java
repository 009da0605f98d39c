/*
 * A Swing panel shows the outcome of a flow run: the return value goes in a read-only field and
 * the stream output or error text goes in a text area. The caller hands a FlowResponse to
 * setResponse, which renders the stream (indented when it is XML and the checkbox is ticked), may
 * save its bytes to a local file or upload them to the server, and then cleans the stream. The
 * combo's selected index is shared state: 0 means no output, 1 means local and 2 means server.
 * Index 2 exists only after setRootContext supplies a ServerHomeNode.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.filechooser.AFileChooser;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

/**
 * 結果を表示するコンポーネント
 */
class ResultPanel extends JPanel {
	private JTextField _txtReturnValue;
	private JComboBox _cmbOutputStream;
	private JTextField _txtFilename;
	private JButton _btnReference;
	private JTextArea _txtResult;
	private JCheckBox _chkIndent;		//XML書式化の有無
	/**
	 * Stays null until setRootContext is called; only a ServerHomeNode enables the server option,
	 * the server file chooser and the upload.
	 */
	private RootContext _rc = null;

	public ResultPanel() {
		super(new BorderLayout());
		
		//上部
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		
		//戻り値とストリーム出力設定行
		JLabel lblReturnValue = new JLabel(UI.LABEL_RETURN_VALUE);
		_txtReturnValue = new JTextField(40);
		_txtReturnValue.setEditable(false);
		JLabel lblOS = new JLabel(UI.OUTPUT_STREAM);
		_cmbOutputStream = new JComboBox();
		// The combo is filled before the item listener is added, so filling it here fires no
		// events while _txtFilename is still null.
		setupCmbOutputStream();
		_cmbOutputStream.setEditable(false);	//明示的指定
		_cmbOutputStream.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int index = _cmbOutputStream.getSelectedIndex();
				boolean editable = (index != 0);	//出力なし以外なら
				_txtFilename.setEditable(editable);
				_btnReference.setEnabled(editable);
				
				//入力値の絶対パス・相対パス指定整合
				String text = _txtFilename.getText();
				// A relative path is not kept for local output, and an absolute one is not kept
				// for server output. For example, switching to index 1 with "out/a.xml" clears the
				// field, and switching to index 2 with an absolute local path clears it too.
				if(index == 0 || text == null || text.length() == 0) return;
				boolean bAbsolute = new File(text).isAbsolute();
				if((index == 1 && !bAbsolute) || (index == 2 && bAbsolute))
					_txtFilename.setText("");
			}
		});
		_txtFilename = new JTextField(40);
		_txtFilename.setEditable(false);
		_btnReference = new JButton(UI.LABEL_REFERENCE);
		_btnReference.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = _cmbOutputStream.getSelectedIndex();
				if(index == 1) {	//ローカルへの出力
					JFileChooser chooser = FileChooserUtil.getInstance();
					if(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						_txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
					}
					// The chooser's directory is remembered even when the dialog was cancelled.
					FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
				} else if(index == 2 && _rc instanceof ServerHomeNode) {
					JFileChooser chooser = new AFileChooser(new FileClient(((ServerHomeNode)_rc).getClient()));
					if(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						// getPath keeps the server path as chosen rather than making it absolute
						// against the local file system.
						_txtFilename.setText(chooser.getSelectedFile().getPath());
					}
				}
			}
		});
		_chkIndent = new JCheckBox(UI.LABEL_INDENT_XML, true);
		
		//配置
		pnlHead.add(lblReturnValue);
		pnlHead.add(_txtReturnValue);
		pnlHead.add(lblOS);
		pnlHead.add(_cmbOutputStream);
		pnlHead.add(_txtFilename);
		pnlHead.add(_btnReference);
		pnlHead.add(_chkIndent);
		// Three rows are stacked, each below the component named as its anchor: return value, then
		// output settings, then the indent checkbox.
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[]{lblReturnValue, _txtReturnValue}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtReturnValue, new Component[]{lblOS, _cmbOutputStream, _txtFilename}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtFilename, new Component[]{_chkIndent}, 10, 10, 5);
		// The panel's width follows the return-value field, and the reference button is
		// right-aligned with that field.
		layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _txtReturnValue);
		layout.putConstraint(SpringLayout.NORTH, _btnReference, 5, SpringLayout.SOUTH, _txtReturnValue);
		layout.putConstraint(SpringLayout.EAST, _btnReference, 0, SpringLayout.EAST, _txtReturnValue);
		// The filename field stretches to fill the gap between the combo and the reference button.
		layout.putConstraint(SpringLayout.EAST, _txtFilename, -10, SpringLayout.WEST, _btnReference);
		layout.putConstraint(SpringLayout.WEST, _txtFilename, 10, SpringLayout.EAST, _cmbOutputStream);
		// Closing the bottom edge gives the panel a preferred height, so the NORTH slot of
		// BorderLayout is sized to fit it.
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _chkIndent);
		
		//結果欄
		_txtResult = new JTextArea(20, 20);
		_txtResult.setWrapStyleWord(true);
		
		//配置
		add(pnlHead, BorderLayout.NORTH);
		add(new JScrollPane(_txtResult));
	}

	/**
	 * 出力先オプションを準備する
	 */
	private void setupCmbOutputStream() {
		_cmbOutputStream.removeAllItems();
		_cmbOutputStream.addItem(UI.OUTPUT_NONE);
		_cmbOutputStream.addItem(UI.OUTPUT_LOCAL);
		// Refilling the combo from setRootContext fires the item listener, which resets the
		// filename field's editable state to match the new selection.
		if(_rc instanceof ServerHomeNode) {
			_cmbOutputStream.addItem(UI.OUTPUT_SERVER);
		}
	}

	/**
	 * 接続ルートコンテキストを設定することで出力先を切り替える
	 */
	public void setRootContext(RootContext rc) {
		_rc = rc;
		setupCmbOutputStream();
	}
	
	/**
	 * 結果を設定する
	 * @param response	結果
	 */
	public void setResponse(FlowResponse response) {
		if(response.isSucceed()) {
			String returnValue = response.getReturnValue();
			_txtReturnValue.setText(returnValue);
			StreamDataObject os = response.getStream();
			if(os != null) {
				try {
					String value = null;
					// Indentation is used only for XML streams; any other stream is shown as plain
					// strValue text.
					if(os instanceof StreamDataXML && _chkIndent.isSelected()) {	//XMLインデント整形
						value = ((StreamDataXML)os).strValueWithIndent();
					} else {
						value = os.strValue();
					}
					_txtResult.setText(value);
				} catch (StreamException e) {
					// setException blanks the return-value field, so the value is put back; the
					// error text replaces the stream text.
					setException(e);
					_txtReturnValue.setText(returnValue);
				} catch (UnsupportedOperationException e) {
					setException(e);
					_txtReturnValue.setText(returnValue);
				}
				
				//ストリームを書き出す
				int index = _cmbOutputStream.getSelectedIndex();
				String text = _txtFilename.getText();
				// When no output is chosen or no filename is given, the stream is cleaned and the
				// method returns without writing anything.
				if(index == 0 || text == null || text.length() == 0) {
					os.clean();
					return;
				}
				try {
					// The whole stream is read into memory once, and the same bytes are used for
					// the local write and for the upload length.
					byte[] data = os.byteValue();
					if(index == 1) {
						FileUtil.writeFile(new File(text), data);
					} else if(index == 2 && _rc instanceof ServerHomeNode) {
						FileClient client = new FileClient(((ServerHomeNode)_rc).getClient());
						client.upload(text, new ByteArrayInputStream(data), data.length);
					}
				} catch (IOException e) {
					setException(e);
					_txtReturnValue.setText(returnValue);
				} catch (StreamException e) {
					setException(e);
					_txtReturnValue.setText(returnValue);
				} finally {
					os.clean();
				}
			}
		} else {
			// On failure the error is shown and any stream is cleaned without being written.
			setException(response.getException());
			StreamDataObject os = response.getStream();
			if(os != null) os.clean();
		}
	}
	
	/**
	 * エラーを設定する
	 */
	public void setException(Exception exception) {
		// The return value is cleared, so a caller that wants to keep it must set it again
		// afterwards.
		_txtReturnValue.setText("");
		StringBuffer buf = new StringBuffer();
		if(exception instanceof FlowException) {
			FlowException fe = (FlowException)exception;
			String cname = fe.getComponentName();
			if(cname != null) {
				// Lines are separated with CRLF: the component line comes first, then the function
				// line for mapper errors, then the message.
				buf.append(UI.LABEL_COMPONENT).append(": ").append(cname).append("\r\n");
			}
			if(exception instanceof MapperException) {
				MapperException me = (MapperException)exception;
				String fname = me.getItemName();
				if(fname != null) {
					buf.append(UI.LABEL_FUNCTION).append(": ").append(fname).append("\r\n");
				}
			}
		}
		buf.append(MessageDialog.getMessage(exception));
		//実行モード1と6ではスタックトレースを出さない
		if(getExecuteMode() != 1 && getExecuteMode() != 6) {
			buf.append("\r\n");		//多少改行を空けておく
			// The stack trace is captured through a PrintStream into a byte buffer and decoded
			// with the platform default charset.
			ByteArrayOutputStream os =  new ByteArrayOutputStream();
			try {
				exception.printStackTrace(new PrintStream(os));
				buf.append(new String(os.toByteArray()));
				os.close();
			} catch (IOException e) {}
		}
		_txtResult.setText(buf.toString());
	}
	
	/**
	 * 実行モードを取得する
	 */
	private int getExecuteMode() {
		// When the panel is not inside an ExecuteDialog (for example, before it is shown), the
		// mode falls back to 1, so stack traces are suppressed.
		Window window = SwingUtilities.getWindowAncestor(this);
		if(window instanceof ExecuteDialog) {
			return ((ExecuteDialog)window).getExecuteMode();
		} else {
			return 1;
		}
	}
	
	/**
	 * 結果だけクリアする
	 */
	public void clear() {
		// Only the displayed results are cleared; the output target and filename stay as they
		// were.
		_txtReturnValue.setText("");
		_txtResult.setText("");
	}
	
	/**
	 * 出力先も含めてクリアする
	 */
	public void clearAll() {
		clear();
		// Selecting index 0 triggers the listener when the selection changes, which locks the
		// filename field and disables the reference button.
		_cmbOutputStream.setSelectedIndex(0);
		_txtFilename.setText("");
	}

}
