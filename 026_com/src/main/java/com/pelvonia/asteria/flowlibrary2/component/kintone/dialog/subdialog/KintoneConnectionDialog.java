/*
 * Builds and runs a Swing dialog where the user enters or edits the settings of a Kintone
 * connection: name, URL, password or API-token authentication, optional Basic authentication,
 * timeout and proxy use. The constructors lay out the fields and set defaults. setEditConnection
 * or setConnection can then copy an existing entry into them. show() attaches the listeners that
 * enable and disable field groups. Save runs isValidValue and sets _isModified, while Cancel
 * clears it. After the dialog closes, createNewConnectionEntry or updateConnectionEntry turns the
 * field values into a KintoneConnectionEntry and registers it with the given ConnectionProvider,
 * but only if the dialog was saved.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog;

import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.usutils.swing.DefaultDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Kintone設定画面
 */
public class KintoneConnectionDialog extends DefaultDialog {

	private static final long serialVersionUID = -5529906532279991028L;

	/**　ボタンスペース */
	private static final int BUTTON_SPACING_X = 5;

	/** ダイアログボーダー幅 */
	private static final int DIALOG_BORDER_X = 10;
	/** ダイアログボーダー幅 */
	private static final int DIALOG_BORDER_Y = 10;

	/** リソース */
	private static KintoneResource _resource = KintoneResource.getInstance();
	/** コンポーネント1：保存ボタン */
	private JButton 		_saveButton;
	/** コンポーネント2：キャンセルボタン */
	private JButton  		_cancelButton;

	/** コンポーネント3：名前 */
	private JTextField 		_connectionNameField;
	/** コンポーネント4：URL */
	private JTextField 		_connectionUrlField;
	/** コンポーネント5：認証方式 */
	private JComboBox<String> 		_connectionAuthComboBox;
	/** コンポーネント6：ログイン名 */
	private JTextField 		_connectionLoginNameField;
	/** コンポーネント7：パスワード */
	private JPasswordField 	_connectionPasswordField;
	/** コンポーネント8：APIトークン */
	private JPasswordField 	_connectionApiTokenField;
	/** コンポーネント9：APP ID */
	private JTextField 		_connectionAppIdField;
	/** コンポーネント10：Basic認証 */
	private JCheckBox  		_connectionBasicCheckBox;
	/** コンポーネント11：Basic認証ユーザ名 */
	private JTextField 		_connectionBasicLoginNameField;
	/** コンポーネント12：Basic認証パスワード */
	private JPasswordField 	_connectionBasicPasswordField;
	/** コンポーネント13：タイムアウト */
	private JTextField  	_connectionTimeoutField;
	/** コンポーネント14：プロキシ */
	private JCheckBox       _connectionUseProxyCheckBox;

	/** URL(スタブ)　・	URL入力欄の初期表示に使用	 */
	private String _editBaseUrl = "https://[sub domain name].cybozu.com/k/v1/";

	/** パスワード使用	*/
	private static final int USE_PASSWORD = 0;
	/** APIトークン使用	*/
	private static final int USE_APITOKEN = 1;

	/** タイムアウトデフォルト値[秒] */
	private static final int DEFAULT_TIMEOUT_VALUE = 60;

	/** 改行 */
	private static final String NEW_LINE = "\n";

	/** 変更フラグ */
	private boolean _isModified = false;

	/**
	 * コンストラクタ
	 *
	 * @param owner フレーム
	 * @param resource リソース
	 */
	public KintoneConnectionDialog(Frame owner, KintoneResource resource) {
		// タイトルを設定
		super(owner, resource.getMessage(102), true);
		// _resource is static, so this assignment replaces the resource for every instance,
		// including dialogs later built with the one-argument constructor.
		_resource = resource;
		setIconImage(owner.getIconImage());  // タイトルバーに表示されるアイコンを設定
		// Overrides the field initializer for the URL stub. It must run before initComponents,
		// which builds the URL field from _editBaseUrl.
		_editBaseUrl = _resource.getMessage(103);
		setResizable(false);
		// Runs last because it reads both _resource and _editBaseUrl.
		initComponents();
	}

	/**
	 * コンストラクタ
	 *
	 * @param owner フレーム
	 */
	public KintoneConnectionDialog(Frame owner) {
		// タイトルを設定
		super(owner, _resource.getMessage(102), true);
		// Same steps as the other constructor, but it uses whatever resource the static field
		// holds at this moment: the class default, or one installed by an earlier two-argument
		// construction.
		setIconImage(owner.getIconImage());  // タイトルバーに表示されるアイコンを設定
		_editBaseUrl = _resource.getMessage(103);
		setResizable(false);
		// Builds the components, fills the default values and packs the dialog.
		initComponents();
	}

	/**
	 * リソースからメッセージを取得
	 *
	 * @param code メッセージのリソースコード
	 */
	private String getResource( int code ){
		// Every label, button text and validation message goes through this lookup by numeric code
		// on the shared resource.
		return _resource.getMessage(code);
	}

	/**
	 * コンポーネント表示設定
	 */
	public void setEditConnection( KintoneConnectionEntry entry ){

		// A null entry leaves the defaults from setDefaultValue untouched. Otherwise the name is
		// made read-only, so saving an existing entry keeps the same name that
		// createNewConnectionEntry and updateConnectionEntry use to look it up again.
		if( entry != null ){
			_connectionNameField.setText(entry.getName());
			_connectionNameField.setEditable(false);
			_connectionUrlField.setText(entry.getUrl());
			// Listeners are only attached in show(), so selecting an index here fires no listener
			// and the enabled state of each field group must be set by hand.
			if ( entry.isAuthPassword() ) {//パスワード認証の場合
				this._connectionAuthComboBox.setSelectedIndex(KintoneConnectionDialog.USE_PASSWORD);
				this._connectionLoginNameField.setEnabled(true);
				this._connectionPasswordField.setEnabled(true);
				this._connectionLoginNameField.setText(entry.getLoginName());
				this._connectionPasswordField.setText(entry.getPassword());
				this._connectionApiTokenField.setEnabled(false);
				this._connectionAppIdField.setEnabled(false);
			} else {//アクセストークン認証の場合
				this._connectionAuthComboBox.setSelectedIndex(KintoneConnectionDialog.USE_APITOKEN);
				this._connectionApiTokenField.setText(entry.getApiToken());
				// The app id is held as a number on the entry and shown as text;
				// getConnectionEntry later stores the field text unchanged.
				this._connectionAppIdField.setText(String.valueOf(entry.getAppId()));
				this._connectionApiTokenField.setEnabled(true);
				this._connectionAppIdField.setEnabled(true);
				this._connectionLoginNameField.setEnabled(false);
				this._connectionPasswordField.setEnabled(false);
			}

			// The checkbox state and the enabled state of the two Basic fields are kept in step,
			// as the checkbox listener does after show().
			this._connectionBasicCheckBox.setSelected(entry.useBasicAuth());
			if (entry.useBasicAuth()){
				this._connectionBasicLoginNameField.setText(entry.getBasicAuthLoginName());
				this._connectionBasicPasswordField.setText(entry.getBasicAuthPassword());
				this._connectionBasicLoginNameField.setEnabled(true);
				this._connectionBasicPasswordField.setEnabled(true);
			} else {
				this._connectionBasicLoginNameField.setEnabled(false);
				this._connectionBasicPasswordField.setEnabled(false);
			}
			// Shown as returned by getSecTimeout. On save the field is read as seconds and
			// multiplied by 1000.
			this._connectionTimeoutField.setText(String.valueOf(entry.getSecTimeout()));

			this._connectionUseProxyCheckBox.setSelected(entry.useProxy());
		}
	}

	/**
	 * ダイアログを画面に表示 。
	 */
	@Override
	@Deprecated
	public void show() {
		// Listeners are added here, not in the constructors, so field setup done before show()
		// triggers no listener callbacks.
		setListeners();
		super.show();
	}

	/**
	 * リスナ登録
	 */
	private void setListeners(){
		// Keeps the enabled fields in step with the chosen authentication method: index
		// USE_PASSWORD enables login name and password, any other index enables API token and app
		// id.
		this._connectionAuthComboBox.addActionListener(
				new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {

						if ( KintoneConnectionDialog.this._connectionAuthComboBox.getSelectedIndex() == KintoneConnectionDialog.USE_PASSWORD ) {
							KintoneConnectionDialog.this._connectionLoginNameField.setEnabled(true);
							KintoneConnectionDialog.this._connectionPasswordField.setEnabled(true);
							KintoneConnectionDialog.this._connectionApiTokenField.setEnabled(false);
							KintoneConnectionDialog.this._connectionAppIdField.setEnabled(false);
						} else {
							KintoneConnectionDialog.this._connectionLoginNameField.setEnabled(false);
							KintoneConnectionDialog.this._connectionPasswordField.setEnabled(false);
							KintoneConnectionDialog.this._connectionApiTokenField.setEnabled(true);
							KintoneConnectionDialog.this._connectionAppIdField.setEnabled(true);
						}
					}
				});
		// Enables the Basic authentication user and password fields only while the checkbox is
		// ticked.
		this._connectionBasicCheckBox.addActionListener(
				new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						if ( KintoneConnectionDialog.this._connectionBasicCheckBox.isSelected() ) {
							KintoneConnectionDialog.this._connectionBasicLoginNameField.setEnabled(true);
							KintoneConnectionDialog.this._connectionBasicPasswordField.setEnabled(true);
						} else {
							KintoneConnectionDialog.this._connectionBasicLoginNameField.setEnabled(false);
							KintoneConnectionDialog.this._connectionBasicPasswordField.setEnabled(false);
						}
					}
				});
	}

	/**
	 * コンポーネント設定
	 */
	private void initComponents(){

		// Field rows are stacked vertically, and the dialog border is 10 pixels on each side.
		JPanel topPanel = new JPanel();
		topPanel.setLayout( new BoxLayout( topPanel, BoxLayout.Y_AXIS ) );
		topPanel.setBorder( BorderFactory.createEmptyBorder( DIALOG_BORDER_Y, DIALOG_BORDER_X,
				DIALOG_BORDER_Y, DIALOG_BORDER_X ));

		JLabel _connectionNameLabel = new JLabel( getResource( 202 ));
		_connectionNameField = new JTextField( );

		JLabel _connectionUrlLabel = new JLabel( getResource( 203 ));
		// Starts with the URL stub text, which setEditConnection or setConnection may replace.
		_connectionUrlField = new JTextField( this._editBaseUrl );

		JLabel _connectionAuthSelect = new JLabel( getResource( 210 ));
		_connectionAuthComboBox = new JComboBox<>();

		JLabel _connectionLoginNameLabel = new JLabel( getResource( 204 ));
		_connectionLoginNameField = new JTextField( );
		JLabel _connectionPasswordLabel = new JLabel( getResource( 205 ));
		_connectionPasswordField = new JPasswordField( );
		JLabel _connectionApiTokenLabel = new JLabel( getResource( 206 ));
		_connectionApiTokenField = new JPasswordField( );
		JLabel _connectionAppIdLabel = new JLabel( getResource( 215 ));
		_connectionAppIdField = new JTextField( );

		JLabel _connectionBasicSelect = new JLabel( getResource( 213 ));
		_connectionBasicCheckBox = new JCheckBox( );

		JLabel _connectionBasicLoginNameLabel = new JLabel( getResource( 207 ));
		_connectionBasicLoginNameField = new JTextField( );
		JLabel _connectionBasicPasswordLabel = new JLabel( getResource( 208 ));
		_connectionBasicPasswordField = new JPasswordField( );

		JLabel _connectionTimeoutLabel = new JLabel( getResource( 209 ));
		_connectionTimeoutField = new JTextField();

		JLabel _connectionUseProxyLabel = new JLabel( getResource( 214 ));
		_connectionUseProxyCheckBox = new JCheckBox();

		// Every row is label, 5-pixel gap, field, then glue. The glue takes up spare width so
		// fields stay left-aligned next to their labels.
		topPanel.add( createBox(_connectionNameLabel, _connectionNameField, true ));
		topPanel.add( createBox(_connectionUrlLabel, _connectionUrlField, true ));
		topPanel.add( createBox(_connectionAuthSelect, _connectionAuthComboBox, true ));
		topPanel.add( createBox(_connectionLoginNameLabel, _connectionLoginNameField, true ));
		topPanel.add( createBox(_connectionPasswordLabel, _connectionPasswordField, true ));
		topPanel.add( createBox(_connectionApiTokenLabel, _connectionApiTokenField, true ));
		topPanel.add( createBox(_connectionAppIdLabel, _connectionAppIdField, true ));
		topPanel.add( createBox(_connectionBasicSelect, _connectionBasicCheckBox, true ));
		topPanel.add( createBox(_connectionBasicLoginNameLabel, _connectionBasicLoginNameField, true ));
		topPanel.add( createBox(_connectionBasicPasswordLabel, _connectionBasicPasswordField, true ));
		topPanel.add( createBox(_connectionTimeoutLabel, _connectionTimeoutField,true ));
		topPanel.add( createBox(_connectionUseProxyLabel, _connectionUseProxyCheckBox,true ));

		// Both buttons share one listener class that tells them apart by identity. These fields
		// must be assigned before any click can reach notifyButtonClicked.
		_saveButton = makeButton( 110 );
		_cancelButton  = makeButton( 111 );

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, DIALOG_BORDER_Y, 0 ) );
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		buttonPanel.add( _saveButton );
		buttonPanel.add( Box.createRigidArea( new Dimension( BUTTON_SPACING_X, 0 ) ) );
		buttonPanel.add( _cancelButton );

		// The content pane stacks the field panel above the button row.
		getContentPane().setLayout( new BoxLayout( getContentPane(), BoxLayout.Y_AXIS ) );
		getContentPane().add(topPanel);
		getContentPane().add(buttonPanel);

		_connectionNameLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionUrlLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionAuthSelect.setHorizontalAlignment(JLabel.RIGHT );
		_connectionLoginNameLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionPasswordLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionApiTokenLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionAppIdLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionBasicSelect.setHorizontalAlignment(JLabel.RIGHT );
		_connectionBasicLoginNameLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionBasicPasswordLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionTimeoutLabel.setHorizontalAlignment(JLabel.RIGHT );
		_connectionUseProxyLabel.setHorizontalAlignment(JLabel.RIGHT );

		// A fixed 120-pixel label width lines up all fields in one column, because labels are
		// right-aligned inside it.
		_connectionNameLabel.setPreferredSize(new Dimension(120,18));
		_connectionUrlLabel.setPreferredSize(new Dimension(120,18));
		_connectionAuthSelect.setPreferredSize(new Dimension(120,18));
		_connectionLoginNameLabel.setPreferredSize(new Dimension(120,18));
		_connectionPasswordLabel.setPreferredSize(new Dimension(120,18));
		_connectionApiTokenLabel.setPreferredSize(new Dimension(120,18));
		_connectionAppIdLabel.setPreferredSize(new Dimension(120,18));
		_connectionBasicSelect.setPreferredSize(new Dimension(120,18));
		_connectionBasicLoginNameLabel.setPreferredSize(new Dimension(120,18));
		_connectionBasicPasswordLabel.setPreferredSize(new Dimension(120,18));
		_connectionTimeoutLabel.setPreferredSize(new Dimension(120,18));
		_connectionUseProxyLabel.setPreferredSize(new Dimension(120,18));

		// Matching preferred and maximum sizes stop BoxLayout from stretching fields. The URL
		// field is wider at 300 pixels, and the timeout field narrower at 50.
		_connectionNameField.setPreferredSize(new Dimension(200,18));
		_connectionUrlField.setPreferredSize(new Dimension(300,18));
		_connectionAuthComboBox.setPreferredSize(new Dimension(200,18));
		_connectionLoginNameField.setPreferredSize(new Dimension(200,18));
		_connectionPasswordField.setPreferredSize(new Dimension(200,18));
		_connectionApiTokenField.setPreferredSize(new Dimension(200,18));
		_connectionAppIdField.setPreferredSize(new Dimension(200,18));
		_connectionBasicCheckBox.setPreferredSize(new Dimension(20,18));
		_connectionBasicLoginNameField.setPreferredSize(new Dimension(200,18));
		_connectionBasicPasswordField.setPreferredSize(new Dimension(200,18));
		_connectionTimeoutField.setPreferredSize(new Dimension(50,18));
		_connectionUseProxyCheckBox.setPreferredSize(new Dimension(20,18));

		_connectionNameField.setMaximumSize(new Dimension(200,18));
		_connectionUrlField.setMaximumSize(new Dimension(300,18));
		_connectionAuthComboBox.setMaximumSize(new Dimension(200,18));
		_connectionLoginNameField.setMaximumSize(new Dimension(200,18));
		_connectionPasswordField.setMaximumSize(new Dimension(200,18));
		_connectionApiTokenField.setMaximumSize(new Dimension(200,18));
		_connectionAppIdField.setMaximumSize(new Dimension(200,18));
		_connectionBasicCheckBox.setMaximumSize(new Dimension(20,18));
		_connectionBasicLoginNameField.setMaximumSize(new Dimension(200,18));
		_connectionBasicPasswordField.setMaximumSize(new Dimension(200,18));
		_connectionTimeoutField.setMaximumSize(new Dimension(50,18));
		_connectionUseProxyCheckBox.setMaximumSize(new Dimension(20,18));

		// Defaults are set before pack(), so the combo box items are present when the dialog
		// computes its size.
		setDefaultValue();
		pack();
	}

/**
 * デフォルト値を設定します。
 */
	private void setDefaultValue() {

		// The order of items matters: index 0 must be the password choice and index 1 the
		// API-token choice, to match USE_PASSWORD and USE_APITOKEN.
		this._connectionAuthComboBox.addItem(getResource(211));
		this._connectionAuthComboBox.addItem(getResource(212));
		// No listener is attached yet, so selecting the index does not change enabled states. The
		// following lines set them to match the password choice.
		this._connectionAuthComboBox.setSelectedIndex(KintoneConnectionDialog.USE_PASSWORD);
		this._connectionTimeoutField.setText( String.valueOf(DEFAULT_TIMEOUT_VALUE));

		this._connectionLoginNameField.setEnabled(true);
		this._connectionPasswordField.setEnabled(true);
		this._connectionApiTokenField.setEnabled(false);
		this._connectionAppIdField.setEnabled(false);

		this._connectionBasicCheckBox.setSelected(false);
		this._connectionBasicLoginNameField.setEnabled(false);
		this._connectionBasicPasswordField.setEnabled(false);

		this._connectionUseProxyCheckBox.setSelected(false);

	}

	/**
	 * Unlike setEditConnection, this needs a non-null entry and leaves the name editable. It also
	 * clears the fields of the method not in use, so earlier values do not remain on screen.
	 */
	public void setConnection(final KintoneConnectionEntry entry) {

		this._connectionNameField.setText(entry.getName());
		this._connectionUrlField.setText(entry.getUrl());

		if ( entry.isAuthPassword() ) {//パスワード認証の場合
			this._connectionLoginNameField.setEnabled(true);
	    	this._connectionPasswordField.setEnabled(true);
	    	this._connectionApiTokenField.setEnabled(false);
	    	this._connectionAppIdField.setEnabled(false);

	    	this._connectionLoginNameField.setText(entry.getLoginName());
			this._connectionPasswordField.setText(entry.getPassword());
			// getConnectionEntry reads only the fields of the selected method, so these cleared
			// values are not stored.
			this._connectionApiTokenField.setText("");
			this._connectionAppIdField.setText("");

		} else {//アクセストークン認証の場合
			// Because listeners may already be attached, this selection can also fire the combo
			// listener, which sets the same enabled states as the lines below.
			this._connectionAuthComboBox.setSelectedIndex(KintoneConnectionDialog.USE_APITOKEN);
			this._connectionLoginNameField.setEnabled(false);
			this._connectionPasswordField.setEnabled(false);
			this._connectionApiTokenField.setEnabled(true);
	    	this._connectionAppIdField.setEnabled(true);

			this._connectionLoginNameField.setText("");
			this._connectionPasswordField.setText("");
			this._connectionApiTokenField.setText(entry.getApiToken());
			this._connectionAppIdField.setText(String.valueOf(entry.getAppId()));
		}

		if (entry.useBasicAuth()) {
			this._connectionBasicCheckBox.setSelected(true);
			this._connectionBasicLoginNameField.setEnabled(true);
	    	this._connectionBasicPasswordField.setEnabled(true);

			this._connectionBasicLoginNameField.setText(entry.getBasicAuthLoginName());
			this._connectionBasicPasswordField.setText(entry.getBasicAuthPassword());
		} else {
			this._connectionBasicCheckBox.setSelected(false);
			this._connectionBasicLoginNameField.setEnabled(false);
	    	this._connectionBasicPasswordField.setEnabled(false);

			// Clearing the Basic fields means that ticking the box later starts from empty fields
			// rather than old credentials.
			this._connectionBasicLoginNameField.setText("");
			this._connectionBasicPasswordField.setText("");
		}

		this._connectionTimeoutField.setText(String.valueOf(entry.getSecTimeout()));
		this._connectionUseProxyCheckBox.setSelected(entry.useProxy());
	}

	/**
	 * インフォームション情報の変更有無を返す。
	 *
	 * @return 情報の変更が有ればtrue
	 */
	public boolean hasNewConnectionEntryInfo() {
		// True only after Save passed validation. It stays false after Cancel, or if the dialog
		// was closed in any other way.
		return _isModified;
	}

	/**
	 * KintoneConnectionEntry クラスの新しい実体を生成します。
	 *
	 * @return KintoneConnectionEntry クラスの実体
	 */
	public KintoneConnectionEntry createNewConnectionEntry(ConnectionProvider connectionProvider) throws IOException {
		// getConnectionEntry returns null unless Save was used, so after Cancel nothing is
		// registered and null is returned.
		KintoneConnectionEntry entry = getConnectionEntry();
		if (entry != null) {
			connectionProvider.registConnectionEntry(entry);
			// Reads the entry back from the provider by the type key "KintoneConnection" and the
			// name in the name field, so the caller receives what the provider now holds under
			// that name.
			entry = (KintoneConnectionEntry) connectionProvider.getConnectionEntry("KintoneConnection", _connectionNameField.getText());
		}
		return entry;
	}

	/**
	 * KintoneConnectionEntry クラスの新しい実体を生成します。
	 * ※createNewConnectionEntryと同じ処理
	 *
	 * @return KintoneConnectionEntry クラスの実体
	 */
	public KintoneConnectionEntry updateConnectionEntry(ConnectionProvider connectionProvider) throws IOException {
		// Identical steps to createNewConnectionEntry: register the built entry, then read it back
		// by name. It returns null when the dialog was not saved.
		KintoneConnectionEntry entry = getConnectionEntry();
		if (entry != null) {
			connectionProvider.registConnectionEntry(entry);
			entry = (KintoneConnectionEntry) connectionProvider.getConnectionEntry("KintoneConnection", _connectionNameField.getText());
		}
		return entry;
	}

	/**
	 * KintoneConnectionEntry の情報を取得します。
	 *
	 * @return KintoneConnectionEntry クラスの実体
	 */
	private KintoneConnectionEntry getConnectionEntry() {

		// The null result is what both public registration methods use to skip the provider.
		if (!_isModified) {
			return null;
		}

		// The name is passed to the constructor. Every other setting is stored as a string key and
		// value.
		KintoneConnectionEntry kintone = new KintoneConnectionEntry(_connectionNameField.getText());


		kintone.setValue( "url" 			, _connectionUrlField.getText() );

		// Only the fields of the selected method are written. For example, with API token chosen,
		// no loginName or password key is set.
		if (_connectionAuthComboBox.getSelectedIndex() == USE_PASSWORD){
			kintone.setValue( "auth" 			, "PASSWORD" );
			kintone.setValue( "loginName"		, _connectionLoginNameField.getText() );
			kintone.setValue( "password" 		, new String(_connectionPasswordField.getPassword()) );
		} else {
			kintone.setValue( "auth" 			, "API TOKEN" );
			kintone.setValue( "apiToken" 		, new String(_connectionApiTokenField.getPassword()) );
			kintone.setValue( "appId", _connectionAppIdField.getText() );
		}

		// useBasicAuth is always written as "true" or "false". The Basic user name and password
		// are written only when it is "true".
		if ( _connectionBasicCheckBox.isSelected()) {
			kintone.setValue( "useBasicAuth" 			, 		 "true" );
			kintone.setValue( "basicAuthLoginName", _connectionBasicLoginNameField.getText() );
			kintone.setValue( "basicAuthPassword" , new String(_connectionBasicPasswordField.getPassword()) );
		} else {
			kintone.setValue( "useBasicAuth" 			, "false" );
		}

		// The timeout field is read as seconds and converted to milliseconds; for example, the
		// default 60 becomes "60000". isValidValue has already checked that the text is made only
		// of digits and is not empty.
		int timeout = 0;
		timeout = Integer.parseInt(_connectionTimeoutField.getText());
		timeout *= 1000;
		kintone.setValue( "timeout" 	, String.valueOf(timeout) );// [mSec]で設定

		// Stored as the string "true" or "false", like useBasicAuth.
		kintone.setValue( "useProxy", _connectionUseProxyCheckBox.isSelected()
																				? "true" //使用する
																				: "false" );//使用しない

		return kintone;
	}

	/**
	 * コンポーネントをBoxに詰めます。
	 *
	 * @param label ラベル
	 * @param field 入力フィールド
	 * @param glue  GlueをBoxに追加する場合はtrue
	 */
	private Box createBox( Component label, Component field, boolean glue )
	{
		// Builds one horizontal row: label, a rigid gap of BUTTON_SPACING_X pixels, field, then
		// glue when requested.
		Box box = Box.createHorizontalBox();
		box.add( label );
		box.add( Box.createRigidArea( new Dimension( BUTTON_SPACING_X, 0 ) ) );
		box.add( field );
		if( glue ) box.add( Box.createHorizontalGlue() );
		return box;
	}

	/**
	 * ボタンを作成して返します。
	 *
	 * @param resourceTag リソースタグ
	 * @return ボタン
	 */
	private JButton makeButton( int resourceTag )
	{
		// The button text comes from the resource code. A new ButtonActionListener instance is
		// attached to each button.
		JButton button = new JButton( getResource( resourceTag ), null );
		button.addActionListener( new ButtonActionListener() );
		return button;
	}

	/**
	 * ボタンの ActionListener 。
	 *
	 */
	private class ButtonActionListener implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent e){
			// The cast holds because this listener is only added by makeButton, which attaches it
			// to JButtons.
			notifyButtonClicked( (JButton) e.getSource());
		}
	}

	/**
	 * ボタンがクリックされた際に呼ばれたメソッド。
	 *
	 * @param button ボタン
	 */
	private void notifyButtonClicked( JButton button )
	{
		// Buttons are compared by identity with the two fields, so any other button that used this
		// listener would do nothing.
		if( button == _saveButton ){

			// On failed validation, isValidValue has already shown the messages, and the dialog
			// stays open with _isModified unchanged.
			if (!isValidValue()) return;

			// 変更ありとしてダイアログを閉じる。
			this._isModified = true;
			// The flag is set before dispose(), so callers that check it after the dialog closes
			// see the saved state.
			dispose();
		}else if( button == _cancelButton ){

			// Cancel resets the flag even if an earlier Save had set it, so no entry is built
			// afterwards.
			this._isModified = false;
			// ダイアログを閉じる。
			dispose();
		}
	}

	/**
	 * 入力データチェック
	 */
	private boolean isValidValue() {

		// Every check runs, so one dialog lists all problems at once instead of stopping at the
		// first.
		boolean res = true;
		String msg = "";

		// The first message has no leading newline. Each later one is prefixed with NEW_LINE. For
		// example, an empty name and an empty URL give message 2000, a newline, then message 2001.
		if (this._connectionNameField.getText().length() == 0) {
			msg += getResource(2000);
			res = false;
		}

		this._connectionUrlField.setPreferredSize(new Dimension(200,18));
		if (this._connectionUrlField.getText().length() == 0) {
			msg += NEW_LINE + getResource(2001);
			res = false;
		}

		// Only the login name is required for password authentication. The password field is not
		// checked.
		if (this._connectionAuthComboBox.getSelectedIndex() == USE_PASSWORD){
			if (this._connectionLoginNameField.getText().length() == 0) {
				msg += NEW_LINE + getResource(2002);
				res = false;
			}
		} else {
			// An empty API token is reported, and the app id must be present and made only of
			// digits.
			if (this._connectionApiTokenField.getPassword().length == 0) {
				msg += NEW_LINE + getResource(2003);
				res = false;
			}
			String appId = this._connectionAppIdField.getText();
			if (appId.length() == 0) {
				msg += NEW_LINE + getResource(2007);
				res = false;
			} else if (!isPositiveInteger(appId)){
				msg += NEW_LINE + getResource(2008);
				res = false;
			}
		}

		// When Basic authentication is ticked, its user name is required but its password is not.
		if (this._connectionBasicCheckBox.isSelected()) {
			if (this._connectionBasicLoginNameField.getText().length() == 0) {
				msg += NEW_LINE + getResource(2004);
				res = false;
			}
		}
		// The timeout must be present and made only of digits, since getConnectionEntry parses it
		// with Integer.parseInt.
		String timeout = this._connectionTimeoutField.getText();
		if (timeout.length() == 0) {
			msg += NEW_LINE + getResource(2005);
			res = false;
		}else if (!isPositiveInteger(timeout)){
			msg += NEW_LINE + getResource(2006);
			res = false;
		}

		// The collected messages go in a non-opaque red JTextArea, so each NEW_LINE-separated
		// message shows on its own line in the message box.
		if (!res) {
			JTextArea area = new JTextArea(msg);
			area.setOpaque(false);
			area.setForeground(Color.RED);
			JOptionPane.showMessageDialog(this, area );
		}

		// Save closes the dialog only when this returns true.
		return res;
	}

	/**
	 * 正の整数判定
	 *
	 * @param value 設定値
	 * @return 判定結果
	 */
	private boolean isPositiveInteger(String value) {
		// 正規表現
		return value.matches("^(0|[1-9]\\d*)*$");
	}
}
