package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldNameChecker;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTransferable;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.VariableEditor;
import com.pelvonia.asteria.flowbuilder2.variable.VariableTableModel;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.io.ByteArrayOutputStreamEx;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputAdapter;

/**
 * 外部変数編集のためのダイアログ。
 */
public class ExternalVariablesDialog extends JDialog
	implements FieldNameChecker, DropTargetListener
{
	/**
	 * These values match RADIO_CHECKED and the radio buttons built in the constructor (0 none, 1
	 * now, 2 update). They must stay in step with the profile value.
	 */
	public static final int CHECK_NONE = 0;
	public static final int CHECK_NOW = 1;
	public static final int CHECK_UPDATE = 2;
	
// 定数定義
	private static final String[] TITLE_ARRAY = {
		UI.LABEL_CONSTANTS,
		UI.LABEL_REQUEST_VARIABLES,
		UI.LABEL_SESSION_VARIABLES,
		UI.LABEL_APPLICATION_VARIABLES
	};
	/**
	 * These four arrays, _varArray and _cpArray share one index order: constants, request,
	 * session, application. Kind 1 is treated as constants and forced read-only in
	 * createExternalVariables, so reordering breaks both the kinds and that rule.
	 */
	private static final int[] KIND_ARRAY = {
		1,
		2,
		3,
		4
	};	
	private static final Icon[] ICON_ARRAY = {
		Variable.CONSTANTS_ICON,
		Variable.REQUEST_ICON,
		Variable.SESSION_ICON,
		Variable.APPLICATION_ICON
	};
	
	/**
	 * Static, so every dialog shares them. They are updated on OK, Cancel, Escape and the check
	 * button, and persisted by collectProfile. Closing with the window button hides the dialog
	 * without updating them.
	 */
	private static Dimension SIZE = new Dimension(540, 600);
	private static int RADIO_CHECKED = 0;
	
	public static void collectProfile(UserProfile profile)
	{
		profile.set("ExVarDialog.size", ParserUtil.dimToStr(SIZE));
		profile.set("ExVarDialog.check", RADIO_CHECKED);
	}
	
	public static void setupProfile(UserProfile profile)
	{
		// A missing size key falls back to "540,600", and a missing check key to 0 (no check).
		SIZE = ParserUtil.strToDim(profile.getString("ExVarDialog.size", "540,600"), SIZE);
		RADIO_CHECKED = profile.getInt("ExVarDialog.check", 0);
	}
	
// 内部変数
	private String _dirname;							// ファイル保存ディレクトリ
	private JTextField _txtFilename;					// ファイル名
	private JTextField _txtName;						// 外部変数名
	private JTextField _txtDesc;						// 説明
	private JButton _btnEdit;
	private JButton _btnInit;
	private JButton _btnOK;
	private JButton _btnCheck;
	private JRadioButton _rbCheckNone;
	private JRadioButton _rbCheckNow;
	private JRadioButton _rbCheckUpdate;
	
	private VariableDefinition _varConstants;			// 定数変数定義
	private VariableDefinition _varRequest;				// リクエスト変数定義
	private VariableDefinition _varSession;				// セッション変数定義
	private VariableDefinition _varApplication;			// アプリケーション変数定義
	
	private VariableDefinition[] _varArray = new VariableDefinition[4];	// 変数定義配列
	private CollapsiblePane[] _cpArray = new CollapsiblePane[4];		// コラプシブルパネル配列
	
	private boolean _bNewFile = true;							// 新規作成か
	private ExternalVariables _originalExvar = null;				// 編集前の外部変数定義
	private boolean _bOK = false;								// OKされたか？
	
	private RootContext _root = null;

	private VariableDefinition _draggedData = null;
	private MouseEvent _dragTrigger = null;


	/**
	 * コンストラクタ。
	 */
	public ExternalVariablesDialog(JFrame parent, String title, RootContext root)
	{
		super(parent, title, true);
		_root = root;
		// Hiding rather than disposing keeps the dialog readable after it closes, e.g. for isOK
		// and getExternalVariables.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		// 外部変数定義の作成
		_varConstants = createVariableDefinition();
		_varRequest = createVariableDefinition();
		_varSession = createVariableDefinition();
		_varApplication = createVariableDefinition();

		// 変数定義配列を作成
		_varArray[0] = _varConstants;
		_varArray[1] = _varRequest;
		_varArray[2] = _varSession;
		_varArray[3] = _varApplication;
		
		// ヘッダーを作成
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);

		_txtFilename = new JTextField(20);
		JLabel lblFilename = new JLabel(UI.FILENAME + " ");
		pnlHead.add(lblFilename);
		pnlHead.add(_txtFilename);

		_txtName = new JTextField(20);
		JLabel lblName = new JLabel(UI.EXVAR_NAME + " ");
		pnlHead.add(lblName);
		pnlHead.add(_txtName);
		
		_txtDesc = new JTextField(30);
		JLabel lblDesc = new JLabel(UI.LABEL_DESCRIPTION + " ");
		pnlHead.add(lblDesc);
		pnlHead.add(_txtDesc);

		// 各ラベルの幅を調整
		int lblLen = Math.max(Math.max(lblFilename.getPreferredSize().width, lblName.getPreferredSize().width), lblDesc.getPreferredSize().width);
		lblFilename.setPreferredSize(new Dimension(lblLen, lblFilename.getPreferredSize().height));
		lblName.setPreferredSize(new Dimension(lblLen, lblName.getPreferredSize().height));
		lblDesc.setPreferredSize(new Dimension(lblLen, lblDesc.getPreferredSize().height));

		// SpringLayoutの制約を設定
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[] { lblFilename, _txtFilename }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtFilename, new Component[] { lblName, _txtName }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtName, new Component[] { lblDesc, _txtDesc }, 5, 5, 5);
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _txtDesc);
		layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _txtDesc);

		// 各コラプシブルパネルを配置
		CollapsiblePanes pnlVar = new CollapsiblePanes();

		final MouseInputAdapter dragHandler = new MouseInputAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				_dragTrigger = e;

				final JComponent source = (JComponent) e.getSource();
				final TransferHandler handler = source.getTransferHandler();
				if (handler != null)
				{
					// 一定時間押下が続いた場合にドラッグを開始する
					Thread t = new Thread()
					{
						public void run()
						{
							try {
								// The timed drag starts only if the mouse stays pressed and still
								// for 500 ms. mouseDragged and mouseReleased clear _dragTrigger,
								// so after a move or release the thread finds null and does
								// nothing. Ordinary drag gestures are left to setDragEnabled.
								Thread.sleep(500L);
							} catch (InterruptedException ex) {}
							
							// Re-read the shared field after the sleep rather than using the press
							// event, so a cancel during the wait is seen. exportAsDrag is then run
							// on the event dispatch thread.
							final MouseEvent e = _dragTrigger;
							if (e != null)
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										handler.exportAsDrag(source, e, TransferHandler.MOVE);
									}
								});
						}
					};
					t.start();
				}
			}

			public void mouseDragged(MouseEvent e)
			{
				_dragTrigger = null;
			}

			public void mouseReleased(MouseEvent e)
			{
				_dragTrigger = null;
				_draggedData = null;
			}
		};

		FocusAdapter focusAdapter = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// When one table gains focus, editing in the other three is stopped, so at most
				// one cell edit is open at a time.
				for (int i = 0; i < _cpArray.length; ++i) {
					JScrollPane sc = (JScrollPane) _cpArray[i].getContentPane();
					VariableEditor editor = (VariableEditor) sc.getViewport().getView();
					if (editor != e.getSource())
						editor.stopEditing();	// 編集中の場合編集をストップ
				}
			}
		};
		
		TransferHandler transferHandler = new MyTransferHandler();

		for (int i = 0; i < _varArray.length; ++i) {
			VariableEditor editor = new VariableEditor(false);

			// データモデルを作成
			VariableTableModel model = (VariableTableModel) _varArray[i].getModel();
			// Every table uses this dialog as its name checker, so a variable name must be unique
			// across all four kinds.
			model.setNameChecker(this);	// 名前をチェックする機能を入れる
			editor.setModel(model);

			editor.addFocusListener(focusAdapter);

			// コラプシブルパネルを作成
			CollapsiblePane cp = new CollapsiblePane(TITLE_ARRAY[i], ICON_ARRAY[i]);

			JScrollPane sp = new JScrollPane(editor);
			cp.setContentPane(sp);
			_cpArray[i] = cp;
			pnlVar.add(cp);
			
			// ドラッグ／ドロップ機能追加
			new DropTarget(editor, this);
			new DropTarget(sp, this);

			editor.setDragEnabled(true);
			editor.addMouseMotionListener(dragHandler);
			editor.addMouseListener(dragHandler);
			editor.setTransferHandler(transferHandler);
		}

		// 一番下まで下駄をはかす。
		pnlVar.addExpansion();

		// 右側のボタン類
		JPanel pnlSide = new JPanel(new BorderLayout());

		// アプリケーション変数に関するボタン
		JPanel pnlAppVar = new JPanel();
		pnlAppVar.setLayout(new JideBoxLayout(pnlAppVar, JideBoxLayout.Y_AXIS));

		// 変数初期化
		final JideButton btnInit = new JideButton(UI.LABEL_INITIALIZE, IconConstants.getImageIcon("init16.png"));
		btnInit.setButtonStyle(JideButton.TOOLBOX_STYLE);
		btnInit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				initAppVars();	// 変数の値を初期化
			}
		});
		
		// 変数編集
		final JideButton btnEdit = new JideButton(UI.LABEL_EDIT, IconConstants.getImageIcon("edit16.png"));
		btnEdit.setButtonStyle(JideButton.TOOLBOX_STYLE);
		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editAppVars();	// 変数の値を編集
			}
		});
		
		pnlAppVar.setBorder(new TitledBorder(UI.LABEL_APPLICATION_VARIABLES));
		pnlAppVar.add(btnInit, JideBoxLayout.FIX);
		pnlAppVar.add(btnEdit, JideBoxLayout.FIX);
		pnlSide.add(pnlAppVar, BorderLayout.NORTH);
		
		_btnEdit = btnEdit;
		_btnInit = btnInit;
		
		// 一番小さいコンポーネントの幅調整
		Dimension dim = new JLabel(UI.LABEL_APPLICATION_VARIABLES).getPreferredSize();
		dim.width += 60;
		pnlSide.setPreferredSize(dim);
		pnlSide.setBorder(new EmptyBorder(0, 10, 0, 5));

		layout = new SpringLayout();
		JPanel pnlFoot = new JPanel(layout);

		// OK／キャンセルボタンの作成
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (doOkAction(e)) {
						_bOK = true;	// OKされた事をマーク
						SIZE = getSize();	// サイズ退避
						RADIO_CHECKED = getCheckKind();
						setVisible(false);
					}
				}
			}
		);

		// 終了処理Action
		Action acClose = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				SIZE = getSize();	// サイズ退避
				RADIO_CHECKED = getCheckKind();
				setVisible(false);
			}
		};
		
		_btnOK = btnOK;
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acClose);

		dim = btnOK.getPreferredSize();
		if (btnCancel.getPreferredSize().width > dim.width)
			dim.width = btnCancel.getPreferredSize().width;
		if (btnCancel.getPreferredSize().height > dim.height)
			dim.height = btnCancel.getPreferredSize().height;

		btnOK.setPreferredSize(dim);
		btnCancel.setPreferredSize(dim);

		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);

		layout.putConstraint(SpringLayout.NORTH, btnOK, 10, SpringLayout.NORTH, pnlFoot);
		layout.putConstraint(SpringLayout.NORTH, btnCancel, 10, SpringLayout.SOUTH, btnOK);
		layout.putConstraint(SpringLayout.SOUTH, pnlFoot, 10, SpringLayout.SOUTH, btnCancel);

		layout.putConstraint(SpringLayout.EAST, btnOK, -5, SpringLayout.EAST, pnlFoot);
		layout.putConstraint(SpringLayout.EAST, btnCancel, 0, SpringLayout.EAST, btnOK);

		pnlSide.add(pnlFoot, BorderLayout.SOUTH);
		
		// 外部変数チェックのためのボタン作成
		SpringLayout layout2 = new SpringLayout();
		JPanel pnlCheck = new JPanel(layout2);

		_btnCheck = new JButton(UI.LABEL_CHECK_EXVAR_STATUS);
		_btnCheck.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// If an existing file has unsaved edits, confirming selects "check now" and
					// goes through OK, so the caller saves first and getCheckKind reports
					// CHECK_NOW. Declining leaves the dialog open.
					if (_originalExvar != null) {
						ExternalVariables ev2 = createExternalVariables();
						if (!ev2.equals(_originalExvar)) {
							// 編集内容が保存されていない場合の処理
							if (MessageDialog.showConfirm(1009,
									UI.LABEL_EXTERNAL_VARIABLES, ev2.getName(),
									0) != 0)
								return;			// 更新しない。

							_rbCheckNow.setSelected(true);
							_btnOK.doClick();	// OK　ボタンのクリック
							return;
						}
					}
					
	                SIZE = getSize();
	                RADIO_CHECKED = getCheckKind();
	                setVisible(false);
					
					// 外部変数更新処理は単独で動かす
					ExternalVariablesCheckAction action = new ExternalVariablesCheckAction((HomeNode) _root, getFilePath());
					action.actionPerformed(e);
				}
			}
		);
		
		if (!(_root instanceof HomeNode)) {
			_btnCheck.setEnabled(false); 
		}
		
		JPanel pnlCheck2 = new JPanel();
		pnlCheck2.setLayout(new JideBoxLayout(pnlCheck2, JideBoxLayout.Y_AXIS));
		_rbCheckNone = new JRadioButton(UI.LABEL_DO_NOTHING, RADIO_CHECKED == 0);
		_rbCheckNow = new JRadioButton(UI.LABEL_EXVAR_CHECK_NOW, RADIO_CHECKED == 1);
		_rbCheckUpdate = new JRadioButton(UI.LABEL_EXVAR_CHECK_UPDATE, RADIO_CHECKED == 2);
		
		ButtonGroup bgCheck = new ButtonGroup();
		bgCheck.add(_rbCheckNone);
		bgCheck.add(_rbCheckNow);
		bgCheck.add(_rbCheckUpdate);
		
		pnlCheck2.add(_rbCheckNone);
		pnlCheck2.add(_rbCheckNow);
		pnlCheck2.add(_rbCheckUpdate);
		pnlCheck2.setBorder(new TitledBorder(UI.LABEL_EXVAR_UPDATE_ACTION));
		
		pnlCheck.add(_btnCheck);
		pnlCheck.add(pnlCheck2);
		pnlSide.add(pnlCheck);
		
		SpringLayoutUtil.makeLine(layout2, pnlCheck, pnlCheck, pnlCheck, new Component[] { _btnCheck }, 5, 5, 10);
		SpringLayoutUtil.makeLine(layout2, pnlCheck, pnlCheck, _btnCheck, new Component[] { pnlCheck2 }, 5, 5, 10);

		// ダイアログに部品を配置
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(pnlVar, BorderLayout.CENTER);
		getContentPane().add(pnlSide, BorderLayout.EAST);

		// OKボタンをデフォルトにする
		getRootPane().setDefaultButton(btnOK);

		// ESC押下で終了
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Escape runs the same action as Cancel.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", acClose);
		
		_varApplication.addFieldDefinitionListener(new FieldDefinitionListener() {
			public void fieldChanged(FieldDefinitionEvent e)
			{
				calcAppButtonsEnabled();
			}
		});
		
		calcAppButtonsEnabled();
		
		// サイズ調整
		setSize(SIZE);
		setLocationRelativeTo(parent);
	}

	/**
	 * 外部変数のベースとなる情報を設定。
	 * 
	 * @param dirname ファイル保存ディレクトリ
	 * @param filename ファイル名
	 * @param vargroup 外部変数名
	 */
	public void setup(String dirname, String filename, String vargroup)
	{
		_dirname = dirname;
		_txtFilename.setText(filename);
		_txtName.setText(vargroup);
		_txtFilename.selectAll();
		_txtName.selectAll();
		// A new file has no saved state to check.
		_btnCheck.setEnabled(false);		// 新規作成の場合、更新チェックは無効とする
		_bNewFile = true;
	}
	
	/**
	 * 外部変数更新のチェック種別を返す。
	 */
	public int getCheckKind()
	{
		if (_rbCheckNow.isSelected())
			return CHECK_NOW;
		if (_rbCheckUpdate.isSelected())
			return CHECK_UPDATE;
		
		return CHECK_NONE;
	}

	/**
	 * ダイアログの編集可否を設定する。
	 * 
	 * @param b <code>true</code>なら編集可、<code>false</code>なら編集不可。
	 */
	public void setEditable(boolean b)
	{
		// This only ever disables. Passing true leaves the buttons as they are.
		if (!b) {
			_btnEdit.setEnabled(false);
			_btnInit.setEnabled(false);
			_btnOK.setEnabled(false);
		}
	}

	/**
	 * 編集する外部変数をダイアログに設定します。
	 * 
	 * @param ev 外部変数
	 */
	public void setup(ExternalVariables ev) {
		_txtFilename.setText(ev.getFilePath());
		_txtFilename.setEditable(false);
		_txtFilename.setEnabled(false);		// 編集不可
		
		_txtName.setText(ev.getName());
		if (ev.getDescription() != null)
			_txtDesc.setText(ev.getDescription().getText());

		for (int i = 0; i < _varArray.length; ++i) {
			List list = ev.getVariables(KIND_ARRAY[i]);
			if (list != null) {
				for (int j = 0; j < list.size(); ++j) {
					Variable v = (Variable) list.get(j);
					
					// The tables get new Variable objects built from each entry, not the objects
					// of ev. _originalExvar is kept for the unsaved-change comparison in the check
					// button.
					Variable v2 = new Variable(v);
					_varArray[i].add(v2);
				}
			}
			
			boolean bExpand = ev.isExpand(KIND_ARRAY[i]);
			if (!bExpand)
				_cpArray[i].collapse(true);		// あえてアニメーションさせない。
		}

		_originalExvar = ev;	// 本来の外部変数ファイルを記録
		_bNewFile = false;
	}

	/**
	 * OKを押されたかどうか。
	 */
	/** True while the dialog edits a new, not yet saved file. */
	public boolean isNewFile() {
		return _bNewFile;
	}

	public boolean isOK() {
		return _bOK;
	}
	
	/**
	 * OKボタン押下時の動作。
	 */
	private boolean doOkAction(ActionEvent e) {
		String filename = _txtFilename.getText();
		String name = _txtName.getText();
		
		// Name checks apply only to new files. For an existing file the name field is disabled.
		if (_bNewFile) {
			// ファイル名のチェックを行う。
			if (!FileUtil.isValidFileName(filename)) {
				MessageDialog.showError(2279, UI.LABEL_EXTERNAL_VARIABLES, filename);
				_txtFilename.requestFocus();
				_txtFilename.selectAll();
				return false;
			}
			
			// 拡張子が無い場合は「.xvar」をプラスする。
			if (!filename.toLowerCase().endsWith(".xvar")) {
				filename += ".xvar";
				_txtFilename.setText(filename);
			}
			
			String filepath = getFilePath();
			
			// 指定されたファイルが存在する場合、エラー表示
			if (_root != null && _root.isFileNameExists(filepath)) {
				MessageDialog.showError(2084, filepath);
				_txtFilename.requestFocus();
				_txtFilename.selectAll();
				return false;
			}
		}

		// 外部変数名のチェック
		if (!ExternalVariables.isValidExvarName(name)) {
			MessageDialog.showError(2000, UI.LABEL_EXTERNAL_VARIABLES, name);
			_txtName.requestFocus();
			_txtName.selectAll();
			return false;
		}

		// Stop any open cell edit before reporting success, so the edit is ended before the caller
		// reads the tables.
		for (int i = 0; i < _cpArray.length; ++i) {
			JScrollPane sc = (JScrollPane) _cpArray[i].getContentPane();
			VariableEditor editor = (VariableEditor) sc.getViewport().getView();
			editor.stopEditing();	// 編集中の場合編集をストップ
		}

		return true;
	}

	/**
	 * 外部変数を取得します。
	 */
	public ExternalVariables getExternalVariables() {
		// まず新しいExternalVariablesを作成します。
		ExternalVariables ev = createExternalVariables();
		
		return ev;
	}

	/**
	 * 画面情報から外部変数を作成します。
	 */
	private ExternalVariables createExternalVariables() {
		ExternalVariables ev = new ExternalVariables(getFilePath(), _txtName.getText());
		String desc = _txtDesc.getText();
		// An empty description leaves no Description set at all.
		if (desc != null && desc.length() > 0) {
			ev.setDescription(new Description(desc));
		}

		for (int i = 0; i < _varArray.length; ++i) {
			VariableDefinition vd = _varArray[i];

			for (int j = 0; j < vd.size(); ++j) {
				// A new Variable is built for each entry. Its kind comes from the panel it sits
				// in, not from what it held before.
				Variable v = new Variable((Variable) vd.getField(j));
				
				// 変数種別を記録。一応プロパティも合わせておく。
				v.setKind(KIND_ARRAY[i]);
				if (KIND_ARRAY[i] == 1)
					v.setReadOnly(true);

				ev.getVariables().add(v);
			}
			
			// 一応、パネルの折りたたみ状態も確認しておく。
			ev.setExpand(KIND_ARRAY[i], _cpArray[i].isExpanded());
		}
		
		return ev;
	}

	private String getFilePath() {
		// Backslashes become slashes and a null or empty directory yields the bare name. For
		// example, "a\b" and "x.xvar" give "a/b/x.xvar".
		String dirname = _dirname == null ? "" : _dirname.replace('\\', '/');
		String filename = _txtFilename.getText();

		if (dirname.length() > 0)
			filename = dirname + '/' + filename;
		
		return filename;
	}

	private static VariableDefinition createVariableDefinition()
	{
		VariableDefinition vd = new VariableDefinition();
		vd.setUseAccessSpecifier(false);
		vd.setUseReadOnly(false);

		return vd;
	}

	/**
	 * Fieldの名前が一意にできるかどうか。
	 * 
	 * @param fd フィールド定義
	 * @param name 検索する名前
	 */
	public boolean checkName(FieldDefinition fd, String name) {
		for (int i = 0; i < _varArray.length; ++i) {
			VariableDefinition vd = _varArray[i];

			// The definition being edited is skipped, so this checks only the other three tables.
			// It shows the error dialog itself before returning false.
			if (fd == vd)
				continue;

			for (int j = 0; j < vd.size(); ++j) {
				if (name.equals(vd.getField(j).getName())) {
					MessageDialog.showError(2202, UI.VARIABLE_NAME, name);
					return false;
				}
			}
		}
		
		return true;
	}

	public void dragEnter(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void dragOver(DropTargetDragEvent dtde) {
		if (!dtde.isDataFlavorSupported(FieldTransferable.FLAVOR)) {
			dtde.rejectDrag();
			return;
		}

		// ドロップ先Fieldの取得
		FieldDefinition fd = getFieldDefinition(dtde.getDropTargetContext().getComponent());
		
		// ドロップ元Field取得部も得なけれ場ならないが、ひとまず「fieldがnullでなく、同一FieldDefinitionじゃない」をチェック
		if (_draggedData != null && fd != null && fd != _draggedData) {
			// オブジェクトを移動する。
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
			return;
		}

		// 同じテーブルではドロップさせないようにする
		dtde.rejectDrag();
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void drop(DropTargetDropEvent dtde) {
		boolean bSuccess = false;
		try {
			if (!dtde.isDataFlavorSupported(FieldTransferable.FLAVOR)) {
				dtde.rejectDrop();
				return;
			}

			FieldTransferable.Data data = (FieldTransferable.Data) dtde.getTransferable().getTransferData(FieldTransferable.FLAVOR);
			// ドロップ先Fieldの取得
			FieldDefinition fd = getFieldDefinition(dtde.getDropTargetContext().getComponent());
			// A drop outside a VariableEditor, or onto the table the rows came from, is refused
			// here too, because dragOver's check is only advisory.
			if (fd == null || fd == data.getFieldDefinition()) {
				dtde.rejectDrop();
				return;
			}

			
			Field[] fields = data.getFields();
			for (int i = 0; i < fields.length; ++i) {
				// Each field is removed from the source definition before it is added to the
				// target, so it is never held by two tables at once. Its kind is reassigned from
				// the target panel in createExternalVariables.
				data.getFieldDefinition().remove(fields[i]);
				fd.add(fields[i]);
			}
			
			dtde.acceptDrop(dtde.getDropAction());
			bSuccess = true;
		}
		catch (UnsupportedFlavorException e) {
			// ignored...
		}
		catch (IOException e) {
			MessageDialog.showError(e);
		}
		finally {
			// dropComplete runs on every path. Early rejects and exceptions report false.
			dtde.dropComplete(bSuccess);
		}
	}

	private FieldDefinition getFieldDefinition(Component c)
	{
		VariableEditor editor = null;
		if (c instanceof CollapsiblePane)
			c = ((CollapsiblePane) c).getContentPane();
		if (c instanceof JScrollPane)
			c = ((JScrollPane) c).getViewport().getView();
		if (c instanceof VariableEditor)
			editor = (VariableEditor) c;

		return (editor != null) ? editor.getFieldDefinition() : null;
	}
	
	private void calcAppButtonsEnabled()
	{
		// ボタンの有効・無効を判定する。
		boolean b = true;
		// Both buttons need a HomeNode root, because editAppVars and saveAppVars cast to it, and
		// at least one application variable. The listener on _varApplication reruns this on every
		// change.
		if (!(_root instanceof HomeNode))
			b = false;				// ホームディレクトリ以外は無効とする。
		
		if (_varApplication.size() == 0)
			b = false;
		
		_btnEdit.setEnabled(b);
		_btnInit.setEnabled(b);
	}

	/**
	 * 変数の値を初期値に戻します。
	 */
	private void initAppVars() {
		if (MessageDialog.showConfirm(1019, 0) == 0) {
			saveAppVars(_varApplication);
		}
	}

	/**
	 * 変数の値を編集します。
	 */
	private void editAppVars() {
		Properties values = null;

		// ダイアログを出す際の手順を踏む。
		FileManager fm = ((HomeNode) _root).getFileManager();
		// Values live beside the definition file, e.g. "dir/vars.xvar.data", built from the
		// current file name field.
		String dataFilePath = getFilePath() + ".data";
		try {
			// If the data file is missing, values stays null. On a read error the message is shown
			// and the dialog still opens.
			if (fm.exists(dataFilePath)) {
				InputStream is = fm.load(dataFilePath);
				try {
					values = new Properties();
					values.load(is);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
			MessageDialog.showError(e);
		}

		// モーダルダイアログを表示する。
		ApplicationVariablesDialog dlg = new ApplicationVariablesDialog(this, _varApplication, values);
		try {
			dlg.setVisible(true);

			// 結果をもらう。
			if (dlg.isOK()) {
				saveAppVars(dlg.getVariableDefinition());
			}
		} finally {
			dlg.dispose();
		}
	}

	private void saveAppVars(VariableDefinition vd) {
		// 新規に作成する。
		Properties values = new Properties();

		// 変数ごとの値を設定する。
		for (int i = 0; i < vd.size(); ++i) {
			Variable v = (Variable) vd.getField(i);
			String name = v.getName();
			// A variable with no default value is stored as an empty string.
			String value = (v.getDefaultValue() == null) ? "" : v.getDefaultValue().strValue();

			values.setProperty(name, value);
		}

		// ByteArrayOutputStream.
		ByteArrayOutputStreamEx os = new ByteArrayOutputStreamEx();
		try {
			values.store(os, null);

			FileManager fm = ((HomeNode) _root).getFileManager();
			String dataFilePath = getFilePath() + ".data";
			fm.save(dataFilePath, os.toInputStream(), os.size());
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}

	private class MyTransferHandler extends TransferHandler {
		protected Transferable createTransferable(JComponent c) {
			VariableEditor editor = (VariableEditor) c;
			VariableDefinition vd = (VariableDefinition) editor.getFieldDefinition();
			int[] rows = editor.getSelectedRows();

			if (rows == null || rows.length == 0)
				return null;

			ArrayList list = new ArrayList(rows.length);
			for (int i = 0; i < rows.length; ++i) {
				int idx = rows[i];

				// Selected rows at or past vd.size() have no field behind them and are skipped. If
				// nothing is left, no drag starts.
				if (idx >= vd.size())
					continue;

				Field f = vd.getField(idx);
				list.add(f);
			}

			if (list.size() == 0) {
				return null;
			}

			Field[] fields = new Field[list.size()];
			list.toArray(fields);

			FieldTransferable ft = new FieldTransferable(vd, fields);
			// Remember the source table for dragOver, which cannot read the transfer data and
			// accepts a drag only while this is non-null. mouseReleased clears it again.
			_draggedData = vd;

			return ft;
		}

		public int getSourceActions(JComponent c) {
			// Only moves are offered, which matches the remove-then-add in drop.
			return MOVE;
		}
	}
}
