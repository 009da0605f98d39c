/*
 * Modal dialog for composing an XPath over an XML structure shown as a tree. The structure comes
 * either from setXML or from a sample document the user loads, which is converted into a field
 * definition; setXML replaces the tree model's definition and the XPathBuilder together, so paths
 * are built against the displayed fields. Selecting a node shows its path and, when a sample
 * exists, the values it selects; the copy button moves that path into the editable target, and the
 * parameter button adds a predicate from a chosen sample value or variable name. After the dialog
 * hides, the caller reads isOK, getXPath and the sample settings.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLImporter;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.tree.JTreeEx;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPathを作成するダイアログ
 */
public class XPathDialog extends JDialog {
	
	// サンプルインスタンスを保存するかどうかのチェックボックス
	private JCheckBox _chkSaveSample;
	// 現在選択中のインスタンスの位置
	private JTextField _txtSelected;
	// 生成したXPathを格納するテキストフィールド
	private JTextField _txtXPath;
	// 現在選択している項目のサンプル値
	private JList _lstValue;
	// 変数名
	private JList _lstVariables;
	// XMLツリー（スキーマ）
	private JTreeEx _tree;
	
	// OKが選択されたかどうか
	private boolean _bOK = false;
	// ツリーモデル
	private XMLTreeModel _model = new XMLTreeModel();
	// XPathを補助するクラス
	private XPathBuilder _builder = null;
	// サンプルのインスタンスドキュメント
	private Document _doc = null;
	
	/**
	 * XPathダイアログのインスタンスを生成します。
	 * @param owner オーナーのウィンドウ
	 * @param title タイトル
	 */
	public XPathDialog(Frame owner, String title) {
		// Modal, so showing the dialog blocks the caller until OK, Cancel or Escape hides it.
		super(owner, title, true);
		init();
	}

	/**
	 * XPathダイアログのインスタンスを生成します。
	 * @param owner オーナーのダイアログ
	 * @param title タイトル
	 */
	public XPathDialog(Dialog owner, String title) {
		super(owner, title, true);
		init();
	}

	/**
	 * コンポーネントの初期化をします。
	 */
	private void init() {
		// ウィンドウの設定
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		// ボタンパネルを生成
		// トップのボタンパネル
		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// チェックボタン
		_chkSaveSample = new JCheckBox(UI.XPATH_SAVE_SAMPLE);
		// Stays disabled until a sample document is set, since there is nothing to save before
		// that.
		_chkSaveSample.setEnabled(false);
		
		// サンプルを読み込むボタン
		JButton btnLoadSample = new JButton(UI.XPATH_LOAD_SAMPLE);
		btnLoadSample.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = FileChooserUtil.getInstance();
				// ファイルフィルタ
				FileFilter filter = new FileFilterImpl(
					UI.FILE_DESCRIPTION_XML,
					".xml");
				// The XML filter is added to the shared chooser and made the active filter.
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);
				if (chooser.showOpenDialog(XPathDialog.this) !=
					JFileChooser.APPROVE_OPTION)
				{
					return;
				}
				// Remembers the chosen folder for the next file dialog.
				FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
				try {
					// Errors from reading, parsing or importing the file are shown in an error
					// dialog instead of propagating.
					Document doc = DOMUtil.newInstance().
						parse(chooser.getSelectedFile());
					setSampleInstance(doc);
				} catch (ImportException ex) {
					MessageDialog.showError(ex);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (ProcessorException ex) {
					MessageDialog.showError(ex);
				}
			}
		});
		pnlHead.add(btnLoadSample);
		pnlHead.add(_chkSaveSample);
		
		// ツリーを生成
		_tree = new JTreeEx(_model);
		// The root is shown because it is the first field of the definition, the document's top
		// element.
		_tree.setRootVisible(true);
		
		// 下部のツリー付属のパネルを生成（左右スプリットパネルの前に）
		// 下部のパネルを生成
		JPanel pnlFoot = new JPanel();
		pnlFoot.setLayout(new JideBoxLayout(pnlFoot, JideBoxLayout.Y_AXIS));
		// 下部のパネルの上部を生成
		JPanel pnlXPath = new JPanel();
		pnlXPath.setLayout(new SpringLayout());
		// 現在選択項目を指す文字列用テキストフィールド
		_txtSelected = new JTextField(40);
		_txtSelected.setEditable(false);
		// XPathターゲット用テキストフィールド
		_txtXPath = new JTextField(40);
		// ラベルとテキストフィールドを追加
		pnlXPath.add(new JLabel(UI.XPATH_SELECTED_PATH));
		pnlXPath.add(_txtSelected);
		pnlXPath.add(new JLabel(UI.XPATH_TARGET_PATH));
		pnlXPath.add(_txtXPath);
		// Lays the two labels and two fields out as a 2 by 2 grid.
		SpringLayoutUtil.makeCompactGrid((SpringLayout)pnlXPath.getLayout(),
			pnlXPath,
			2, 2,	// 行数・列数
			5, 5,	// 初期位置のX & Y
			5, 5);	// 横・縦の間隔
		// 下部のパネルの真ん中を生成
		JPanel pnlCopy = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Final so that the copy, tab, list and tree listeners can all update its enabled state.
		final JButton btnParam = new JButton(UI.XPATH_ADD_PARAM);
		// 選択パスをコピーするボタン
		final JButton btnCopy = new JButton(UI.XPATH_COPY_SELECTED);
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copying replaces the target path, so whether a parameter can be added is
				// recomputed.
				_txtXPath.setText(_txtSelected.getText());
				btnParam.setEnabled(calcParamButton(false));
			}
		});
		pnlCopy.add(btnCopy);
		// 下部のパネルの下部を生成
		JPanel pnlButtons = new JPanel();
		// OKボタンを生成
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only OK sets this flag; Cancel and Escape just hide the dialog.
				_bOK = true;
				setVisible(false);
			}
		});
		// Enter presses OK.
		getRootPane().setDefaultButton(btnOK);
		// ダイアログを閉じる処理
		final Action acClose = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		// キャンセルボタンを生成
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acClose);
		pnlButtons.add(btnOK);
		pnlButtons.add(btnCancel);
		pnlButtons.setBorder(new BevelBorder(BevelBorder.RAISED));
		pnlFoot.add(pnlXPath);
		pnlFoot.add(pnlCopy);
		pnlFoot.add(pnlButtons);
		
		// 左右パネル用のツールパネルを生成
		JPanel pnlSide =
			new JPanel(new BorderLayout());
		JTabbedPane tab = new JTabbedPane();
		// 値
		_lstValue = new JList();
		tab.add(UI.LABEL_VALUE, new JScrollPane(_lstValue));
		// 変数
		_lstVariables = new JList();
		tab.add(UI.LABEL_VARIABLES, new JScrollPane(_lstVariables));
		JPanel pnlParam = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Starts disabled; the listeners enable it once calcParamButton finds a usable selection.
		btnParam.setEnabled(false);
		btnParam.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Adds the predicate to the target path; the returned flag is not used here.
				calcParamButton(true);
			}
		});
		pnlParam.add(btnParam);
		pnlSide.add(tab);
		pnlSide.add(pnlParam, BorderLayout.SOUTH);
		// Switching tabs changes which list supplies the value, so the button state is recomputed.
		tab.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				btnParam.setEnabled(calcParamButton(false));
			}
		});
		// リスト選択リスナーの生成
		ListSelectionListener lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				btnParam.setEnabled(calcParamButton(false));
			}
		};
		// One listener serves both lists.
		_lstValue.addListSelectionListener(lsl);
		_lstVariables.addListSelectionListener(lsl);
		
		// スプリットパネルの生成
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			new JScrollPane(_tree),
			pnlSide);
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// Applied when shown because a proportional divider location takes effect only
				// once the split pane has a size; it gives 60 percent of the width to the tree.
				split.setDividerLocation(0.6d);
			}
		});
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = e.getPath();
				String xpath = null;
				if (path != null || _builder != null) {
					FieldXML field = (FieldXML)path.getLastPathComponent();
					// The selected field's path comes from the builder of the current definition,
					// is shown in the read-only field and is evaluated against the sample.
					xpath = _builder.getXPath(field);
					_txtSelected.setText(xpath);
					calcXPathValues(xpath);
				}
				// Copy is enabled only when a non-empty path was produced.
				btnCopy.setEnabled(xpath != null && xpath.length() > 0);
				btnParam.setEnabled(calcParamButton(false));
			}
		});
		
		// コンテントペインに各パネルを配置
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(split);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		// Escape closes the dialog while focus is anywhere inside it.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", acClose);
	}
	
	/**
	 * ツリーとして表現しているXMLフィールド定義を取得します。
	 * @return XMLフィールド定義
	 */
	public XMLFieldDefinition getXML() {
		return _model.getXML();
	}

	/**
	 * ツリーとして表現するXMLフィールド定義を設定します。
	 * @param xml XMLフィールド定義
	 */
	public void setXML(XMLFieldDefinition xml) {
		// Identity check; the builder is rebuilt alongside the model so both use the same
		// definition.
		if (getXML() != xml) {
			_model.setXML(xml);
			_builder = new XPathBuilder(xml);
		}
	}

	/**
	 * サンプルのインスタンスを設定します。指定されたインスタンスに基づいて、
	 * XMLFieldDefinition オブジェクトに変換してツリーとして表示します。
	 * @param doc サンプルのインスタンス
	 */
	public void setSampleInstance(Document doc) throws ImportException {
		// Setting the same document again does nothing. A null document clears the sample and
		// disables the save option but keeps the tree that is shown.
		if (_doc != doc) {
			_doc = doc;
			if (doc != null)
				setXML(new XMLImporter().importFrom(doc));
			_chkSaveSample.setEnabled(doc != null);
		}
	}
	
	/**
	 * サンプルインスタンスを取得します。
	 * @return サンプルインスタンス
	 */
	public Document getSampleInstance() {
		return _doc;
	}
	
	/**
	 * サンプルインスタンスを保存するかどうかを設定します。
	 * @param save サンプルインスタンスを保存するかどうか
	 */
	public void setSaveSampleInstance(boolean save) {
		_chkSaveSample.setSelected(save);
	}
	
	/**
	 * サンプルインスタンスを保存するかどうかを取得します。
	 * @return サンプルインスタンスを保存するかどうか
	 */
	public boolean isSaveSampleInstance() {
		return _chkSaveSample.isSelected();
	}
	
	/**
	 * OKで終了しているかどうかを返します。
	 * @return OKで終了しているかどうか
	 */
	public boolean isOK() {
		return _bOK;
	}

	/**
	 * 文字列で指定されたXPathを取得します。
	 * @return XPath
	 */
	public String getXPath() {
		return _txtXPath.getText();
	}

	/**
	 * 文字列で指定されたXPathの指定をします。
	 * @param xpath XPath
	 */
	public void setXPath(String xpath) {
		_txtXPath.setText(xpath);
	}

	/**
	 * 指定されたXPathに基づいたサンプルインスタンスのノードの内容を計算して
	 * 表示します。
	 * @param xpath XPath
	 */
	private void calcXPathValues(String xpath) {
		// Without a sample there are no values to compute, and the value list keeps its previous
		// content.
		if (_doc == null)
			return;
		try {
		// Evaluates the path against the sample document.
		NodeList nodes = XPathUtil.newInstance().selectNodes(_doc, xpath);
		Vector values = new Vector();
		
		if (nodes != null && nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// An attribute contributes its value. An element contributes its first text child
				// only when it has no child elements and that text is non-empty; <b>x<!--c-->y</b>
				// gives x and <b>1<c/></b> gives nothing. Other node types are skipped.
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					values.add(node.getNodeValue());
				} else
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String text = null;
					boolean textOnly = true;
					for (Node child = node.getFirstChild(); child != null;
						child = child.getNextSibling())
					{
						if (child.getNodeType() == Node.TEXT_NODE) {
							if (text == null)
								text = child.getNodeValue();
						} else
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							textOnly = false;
							break;
						}
					}
					if (textOnly) {
						if (text != null && text.length() > 0) {
							values.add(text);
						}
					}
				}
			}
		}
		_lstValue.setListData(values);
		// Selecting the first value fires the list listener, so the parameter button is
		// re-evaluated at once.
		if (values.size() > 0)
			_lstValue.setSelectedIndex(0);
		} catch (ProcessorException e) {
			// A path that cannot be evaluated is reported in an error dialog.
			MessageDialog.showError(e);
		}
	}
	
	/**
	 * 指定された変数名を設定します。
	 * @param vars 変数名
	 */
	public void setVariables(String[] vars) {
		_lstVariables.setListData(vars);
	}
	
	/**
	 * 現在選択しているフィールドにパラメータが定義されているかどうかを表す
	 * プロパティを設定するとともに、必要であれば選択しているフィールドに対し
	 * てパラメータを追加します。
	 * @param bAdd パラメータを追加するかどうか
	 * @return パラメータが定義されているかどうか
	 */
	private boolean calcParamButton(boolean bAdd) {
		// Returns false, and adds nothing, unless a builder, a tree selection, a non-empty target
		// path and a selected list value all exist.
		if (_builder == null)	return false;
		TreePath path = _tree.getSelectionPath();
		if (path == null)	return false;
		FieldXML field = (FieldXML)path.getLastPathComponent();
		String xpath = getXPath();
		if (xpath == null || xpath.length() == 0)	return false;
		// Finds the tab pane that holds the value list; tab 0 is the value tab because it was
		// added first, and any other tab means the variables list.
		JTabbedPane tab = (JTabbedPane)SwingUtilities.
			getAncestorOfClass(JTabbedPane.class, _lstValue);
		JList list = tab.getSelectedIndex() == 0 ?
			_lstValue : _lstVariables;
		String value = (String)list.getSelectedValue();
		if (value == null)	return false;
		if (bAdd) {
			// パラメータを追加
			if (list == _lstValue)
				value = "\"" + value + "\"";
			String xpath2 = _builder.addParameter(xpath, field, value);
			setXPath(xpath2);
			// True only when addParameter changed the path, which it does not when the path misses
			// the field.
			return ! xpath.equals(xpath2);
		} else {
			// Without adding, the result says whether the target path runs through the selected
			// field, the case in which a parameter can be added.
			return _builder.containsField(xpath, field);
		}
	}
}
