/*
 * A modal Swing dialog that collects a server address, port, SSL flag, user name, password and
 * domain, and hands them back as a ServerInfo or through individual getters. Callers build it with
 * createDialog or a constructor, fill it through setters, setServerInfo or setupProfile, show it,
 * and read isOK and the values once it hides. The address, user and domain fields are editable
 * combo boxes read through getSelectedComboItem, so an empty selection falls back to the editor
 * text or becomes null. The OK button stays disabled until updateOKButton finds address, user and
 * domain non-empty. That check reruns on combo actions, on typing in the user field, and in the
 * address, host, port, user and domain setters. The combo histories are saved to and restored from
 * a UserProfile under fixed keys.
 */
package com.pelvonia.asteria.gui.login;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public class LoginDialog extends JDialog {

    /**
     * Keys under which collectProfile and setupProfile store the combo histories and the SSL flag
     * in a UserProfile.
     */
    private static final String LOGINDLG_ADDRESS = "LoginDialog.address";

    private static final String LOGINDLG_USER = "LoginDialog.user";

    private static final String LOGINDLG_DOMAIN = "LoginDialog.domain";

    private static final String LOGINDLG_PORT = "LoginDialog.port";

    private static final String LOGINDLG_SSL = "LoginDialog.ssl";

    /**
     * Filled from the resource bundle in the static initializer at the end of the class. The
     * instance field initializers below read these labels, which works because class
     * initialization completes before any constructor runs.
     */
    private static final String LABEL_OK;

    private static final String LABEL_CANCEL;

    private static final String LOGIN_ADDRESS;

    private static final String LOGIN_USERNAME;

    private static final String LOGIN_PASSWORD;

    private static final String LOGIN_DOMAIN;

    private static final String LOGIN_PORT;

    private static final String SAVE_PASSWORD;

    private static final String CONNECT_WITH_SSL;

    private static final String DEFAULT_TITLE;

    // パスワードをダミー表示
    private static final String UNCHANGED_PASSWORD = "\t\t\t\t\t\t\t\t";

    //
    // キャッシュインスタンス用メソッド

    /**
     * ログインダイアログを生成します。
     * 
     * @param parent 親ウインドウ
     * @return ログインダイアログ
     */
    public static LoginDialog createDialog(Window parent) {
        // Uses the localized default title from the resource bundle.
        return createDialog(parent, DEFAULT_TITLE);
    }

    /**
     * ログインダイアログを生成します。
     * 
     * @param parent 親ウインドウ
     * @param title タイトル
     * @return ログインダイアログ
     */
    public static LoginDialog createDialog(Window parent, String title) {
        // JDialog has separate Frame and Dialog owner constructors, so the owner is dispatched by
        // type. A null parent gets a dialog with a null Frame owner, and any other Window kind
        // raises IllegalArgumentException.
        if (parent instanceof Frame) {
            return new LoginDialog((Frame) parent, title);
        }
        else if (parent instanceof Dialog) {
            return new LoginDialog((Dialog) parent, title);
        }
        else if (parent == null) {
            return new LoginDialog((Frame) null, title);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A process-wide slot for reusing one dialog. It is only read and written through the two
     * accessors below and is never filled automatically, so getCachedInstance returns null until a
     * caller stores one.
     */
    private static LoginDialog CACHED_INSTANCE = null;

    /**
     * キャッシュインスタンスを返します。
     * 
     * @return キャッシュインスタンス
     */
    public static LoginDialog getCachedInstance() {
        return CACHED_INSTANCE;
    }

    /**
     * キャッシュインスタンスを設定します。
     * 
     * @param dlg キャッシュインスタンス
     */
    public static void setCachedInstance(LoginDialog dlg) {
        CACHED_INSTANCE = dlg;
    }

    //
    // コンポーネント

    private JPanel _mainPanel = new JPanel();

    private JPanel _buttonPanel = new JPanel();

    /**
     * Starts checked, so getServerInfo includes the password unless the caller or user clears this
     * box.
     */
    private JCheckBox _savePasswordBox = new JCheckBox(SAVE_PASSWORD, true);

    private JCheckBox _connectWithSslBox = new JCheckBox(CONNECT_WITH_SSL, false);

    private JButton _okButton = new JButton(LABEL_OK);

    private JButton _cancelButton = new JButton(LABEL_CANCEL);

    private JLabel _addressLabel = new JLabel(LOGIN_ADDRESS + " ");

    private JComboBox _addressBox = new JComboBox();

    private JLabel _portLabel = new JLabel(LOGIN_PORT + " ");

    private JNumberField _portBox = new JNumberField();

    private JLabel _userLabel = new JLabel(LOGIN_USERNAME + " ");

    private JComboBox _userBox = new JComboBox();

    private JLabel _passwordLabel = new JLabel(LOGIN_PASSWORD + " ");

    private JPasswordField _passwordBox = new JPasswordField();

    private JLabel _domainLabel = new JLabel(LOGIN_DOMAIN + " ");

    private JComboBox _domainBox = new JComboBox();

    /**
     * Holds the Password last supplied through setPassword or captured by getPassword. It is
     * returned when the field still holds the marker text that setPassword writes.
     */
    private Password _password = null;

    //
    // ポート番号関連

    private boolean _bOK = false;

    /**
     * Starts at LoginUtil's HTTP default. While SSL is on it holds the last non-SSL port shown,
     * and the field below does the same for the SSL port while SSL is off, so toggling the
     * checkbox swaps the visible port with the stored one.
     */
    private int _defaultPort = LoginUtil.getDefaultPortHttp();

    private int _defaultPortSsl = LoginUtil.getDefaultPortHttps();

    //
    // Swingコンポーネントの継承

    public LoginDialog(Frame frame) {
        this(frame, DEFAULT_TITLE);
    }

    public LoginDialog(Frame frame, String title) {
        // The dialog is modal, so setVisible(true) blocks the caller until OK or a cancel path
        // hides it; pack follows jbInit so the size fits the finished content.
        super(frame, title, true);
        jbInit();
        pack();
    }

    public LoginDialog(Dialog dialog) {
        this(dialog, DEFAULT_TITLE);
    }

    public LoginDialog(Dialog dialog, String title) {
        super(dialog, title, true);
        jbInit();
        pack();
    }

    // GUIエディタ風のUIを構築
    private void jbInit() {

        // Shared by the three editable combos, so choosing or committing an entry re-checks
        // whether OK may be enabled.
        ActionListener okUpdateListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateOKButton();
            }
        };

        // コンポーネントの構族

        Dimension minimumBoxSize = new Dimension(189, 21);
        // Components are added in label/field order, ten children in all, forming the five rows of
        // two that makeCompactGrid arranges at the end of this block.
        SpringLayout springLayout = new SpringLayout();
        _mainPanel.setLayout(springLayout);
        _mainPanel.add(_addressLabel);
        _addressLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        _addressLabel.setLabelFor(_addressBox);
        _addressBox.setPreferredSize(minimumBoxSize);
        _addressBox.addActionListener(okUpdateListener);
        _addressBox.setEditable(true);
        _mainPanel.add(_addressBox);
        _connectWithSslBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // SSL接続のON/OFFに応じて現在のポート番号を入れ替える
                boolean enableSsl = _connectWithSslBox.isSelected();
                // Runs only when the selection actually changes. Example: the port shows 8080 and
                // SSL is turned on, so _defaultPort becomes 8080 and the field shows
                // _defaultPortSsl. Turning SSL off then stores the field's current value into
                // _defaultPortSsl and brings 8080 back.
                if (enableSsl) {
                    _defaultPort = (int) _portBox.longValue();
                    _portBox.setText(String.valueOf(_defaultPortSsl));
                }
                else {
                    _defaultPortSsl = (int) _portBox.longValue();
                    _portBox.setText(String.valueOf(_defaultPort));
                }
            }
        });
        _mainPanel.add(_portLabel);
        _portLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        _portLabel.setLabelFor(_portBox);
        _portBox.setColumns(5);
        _portBox.setEditable(true);
        // The port field and SSL checkbox share one grid cell, so they are wrapped in a panel that
        // counts as the single field of the port row.
        JPanel portPanel = new JPanel();
        portPanel.setLayout(new BorderLayout());
        portPanel.add(_portBox, BorderLayout.CENTER);
        portPanel.add(_connectWithSslBox, BorderLayout.EAST);
        _mainPanel.add(portPanel);
        _mainPanel.add(_userLabel);
        _userLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        _userLabel.setLabelFor(_userBox);
        _userBox.setPreferredSize(minimumBoxSize);
        _userBox.addActionListener(okUpdateListener);
        _userBox.setEditable(true);
        _mainPanel.add(_userBox);
        _mainPanel.add(_passwordLabel);
        _passwordLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        _passwordLabel.setLabelFor(_passwordBox);
        _passwordBox.setPreferredSize(minimumBoxSize);
        _mainPanel.add(_passwordBox);
        _mainPanel.add(_domainLabel);
        _domainLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        _domainLabel.setLabelFor(_domainBox);
        _domainBox.setPreferredSize(minimumBoxSize);
        _domainBox.addActionListener(okUpdateListener);
        _domainBox.setEditable(true);
        _domainBox.addItem("/");
        // Preselecting the root domain makes getDomain non-empty from the start, so OK can enable
        // once address and user are given.
        _domainBox.setSelectedItem("/");
        _mainPanel.add(_domainBox);
        // Called after the ten children are in place; resetGrid repeats this call with the same
        // arguments and then repacks.
        SpringLayoutUtil.makeCompactGrid(springLayout, _mainPanel, 5, 2, 15, 15, 15, 15);

        // ボタンを配置
        JPanel tempButtonPanel = new JPanel(new FlowLayout());
        // The save-password checkbox sits with the buttons rather than in the grid, so hiding it
        // through setSavePasswordVisible leaves the field grid unchanged.
        tempButtonPanel.add(_savePasswordBox);
        tempButtonPanel.add(_okButton);
        tempButtonPanel.add(_cancelButton);
        BorderLayout buttonPanelLayout = new BorderLayout();
        _buttonPanel.setLayout(buttonPanelLayout);
        _buttonPanel.add(tempButtonPanel, BorderLayout.CENTER);
        _buttonPanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
        // OKボタンがEnterキーに反応するように設定
        _okButton.setEnabled(false);
        // As the root pane's default button, OK is triggered by Enter from any field, but only
        // while updateOKButton has enabled it.
        getRootPane().setDefaultButton(_okButton);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before hiding because hiding releases the modal setVisible(true)
                // call, after which the caller reads isOK.
                _bOK = true;
                setVisible(false);
            }
        });

        // Listens on the combo's editor component, since keystrokes go there and not to the
        // JComboBox itself. The check only runs while OK is disabled, so typing can enable OK,
        // while disabling it again is left to combo actions and setters.
        _userBox.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                // keyPressed、keyReleasedは途中経過があり、不正値を拾うので
                // keyTypedが発生した時に判定
                if (_okButton.isEnabled() == false) updateOKButton();
            }

            public void keyPressed(KeyEvent e) {}

            public void keyReleased(KeyEvent e) {}
        });

        // One action serves both the Cancel button and the Escape binding. The close box calls
        // closeDialog directly, so each cancel path clears _bOK the same way.
        Action cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        };
        _cancelButton.addActionListener(cancelAction);

        // 現在のダイアログに配置
        getContentPane().add(_mainPanel, BorderLayout.CENTER);
        getContentPane().add(_buttonPanel, BorderLayout.SOUTH);

        // Escキーでキャンセルイベントが発生するように設定
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape cancels
        // whichever field has focus.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CancelDialog");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("CancelDialog", cancelAction);

        // ウインドウの'X'ボタンでも同様のイベントが発生するように変更
        addWindowListener(new WindowAdapter() {
            // The close box would otherwise hide the dialog through the default close operation
            // without touching _bOK. Routing it to closeDialog makes a reused dialog report false.
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });

    }

    private void closeDialog() {
        // Resetting the flag matters because one instance may be shown several times, for example
        // through the cached instance.
        _bOK = false;
        setVisible(false);
    }

    //
    // 追加メソッド

    private void updateOKButton() {
        // アドレス、ユーザー名、ドメイン名が指定されるまでOKボタンをdisableする
        String addr = getAddress();
        // getAddress returns null when the host is null, which covers an empty address combo, so
        // no host keeps OK disabled.
        String user = getUserName();
        String domain = getDomain();
        _okButton.setEnabled(addr != null && addr.length() > 0 && user != null
                && user.length() > 0 && domain != null && domain.length() > 0);
    }

    /**
     * Meaningful only after the modal dialog has been hidden; it is true only if the last close
     * came from the OK button.
     */
    public boolean isOK() {
        return _bOK;
    }

    public void setAddressItems(String[] items) {
        // A null array leaves the current items unchanged; see setComboItems.
        setComboItems(_addressBox, items);
    }

    public String[] getAddressItems() {
        return getComboItems(_addressBox);
    }

    public void setUserItems(String[] items) {
        setComboItems(_userBox, items);
    }

    public String[] getUserItems() {
        return getComboItems(_userBox);
    }

    public void setDomainItems(String[] items) {
        setComboItems(_domainBox, items);
    }

    public String[] getDomainItems() {
        return getComboItems(_domainBox);
    }

    public boolean isSavePassword() {
        return _savePasswordBox.isSelected();
    }

    public void setSavePassword(boolean savePassword) {
        _savePasswordBox.setSelected(savePassword);
    }

    public boolean isConnectWithSsl() {
        return _connectWithSslBox.isSelected();
    }

    public void setConnectWithSsl(boolean connectWithSsl) {
        _connectWithSslBox.setSelected(connectWithSsl);
    }

    /**
     * 
     * サーバ名（IP）のみを抜き出し、ポート番号が指定されていれば「:ポート番号」に整形して返します。
     * 標準ポート番号が指定されている場合は省略され、「サーバ名（IP）」のみが返ります。
     */
    public String getAddress() {
        // The host is cut at its first colon before being combined with the port and SSL flag. So
        // "server:8080" typed in the combo passes "server" to LoginAddress, together with the port
        // field's value.
        String host = getHost();
        int port = getPort();
        if (host != null) {
            host = getHostName(host);
            return new LoginAddress(host, port, isConnectWithSsl()).getAddress();
        }
        else {
            // Without a host there is no address, whatever the port and the current SSL mode.
            int defaultPort = LoginUtil.getDefaultPort(isConnectWithSsl());
            if (port == defaultPort) {
                return getHost();
            }
            else {
                return getHost();
            }
        }
    }

    /**
     * サーバ名（IP）+ ポート番号を引数として渡します。 例）
     * 
     * @param address "localhost", "127.0.0.1:60023". "::1"
     */
    public void setAddress(String address, boolean isConnectWithSsl) {
        String host;
        int port;
        // Each branch yields a host for the address combo and a port. With no address, the port
        // falls back to the default for the requested SSL mode.
        if (StringUtil.isEmpty(address)) {
            host = "";
            port = LoginUtil.getDefaultPort(isConnectWithSsl);
        }
        else {
            int index = address.indexOf(':');
            if (index == -1) {
                // Without a colon, LoginAddress works out the host and port from the text and the
                // SSL flag.
                LoginAddress addr = new LoginAddress(address, isConnectWithSsl);
                host = addr.getAddress();
                port = addr.getPort();
            }
            else {
                host = address.substring(0, index);
                try {
                    port = Integer.parseInt(address.substring(index + 1));
                }
                catch (NumberFormatException e) {
                    port = LoginUtil.getDefaultPort(isConnectWithSsl);
                }
            }
        }
        _addressBox.setSelectedItem(host);
        // The SSL box is set before the port text because its item listener rewrites the port
        // field when the state changes; writing the port afterwards keeps the parsed value.
        _connectWithSslBox.setSelected(isConnectWithSsl);
        _portBox.setText(Integer.toString(port));
        updateOKButton();
    }

    public String getHost() {
        // Returns null rather than an empty string when nothing is entered; see
        // getSelectedComboItem.
        return getSelectedComboItem(_addressBox);
    }

    public void setHost(String host) {
        _addressBox.setSelectedItem(host);
        updateOKButton();
    }

    public int getPort() {
        // A narrowing cast of the field's long value to int.
        int port = (int) _portBox.longValue();
        return port;
    }

    public void setPort(int port) {
        _portBox.setText(Integer.toString(port));
        updateOKButton();
    }

    public String getUserName() {
        return getSelectedComboItem(_userBox);
    }

    public void setUserName(String userName) {
        _userBox.setSelectedItem(userName);
        updateOKButton();
    }

    public String getDomain() {
        return getSelectedComboItem(_domainBox);
    }

    public void setDomain(String domain) {
        _domainBox.setSelectedItem(domain);
        updateOKButton();
    }

    public Password getPassword() {
        // The field text is compared with the marker that setPassword writes in place of a stored
        // password. If it differs, the user typed something, so a new Password is built from the
        // field and cached; if it matches, the stored one is returned. With the field empty after
        // setPassword(null), the text differs from the marker, so an empty Password comes back
        // rather than null.
        String s = new String(_passwordBox.getPassword());
        if (UNCHANGED_PASSWORD.equals(s) == false) {
            // 変更された場合はパスワード返す
            _password = new Password(_passwordBox.getPassword());
        }
        return _password;
    }

    /**
     * The real password is kept only in _password. The field receives eight tab characters, or
     * nothing for null, so getPassword can tell an untouched field from a new entry.
     */
    public void setPassword(Password password) {
        _password = password;
        if (password == null) {
            _passwordBox.setText("");
        }
        else {
            // 実際のパスワードは表示しない
            _passwordBox.setText(UNCHANGED_PASSWORD);
        }
    }

    //
    // 表示名の保持

    private String _displayName = null;

    /**
     * サーバの表示名を返します。
     * 
     * @return 表示名
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * サーバの表示名を設定します。
     * 
     * @param displayName 表示名
     */
    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    //
    // ServerInfo関連

    /**
     * サーバ情報を返します。
     * 
     * @return サーバ情報
     */
    public ServerInfo getServerInfo() {
        // The host is stripped of any ":port" part before it reaches LoginAddress. The password is
        // included only when the save-password box is checked, and is null otherwise.
        String host = getHostName(getHost());
        int port = getPort();
        boolean isConnectWithSsl = isConnectWithSsl();
        String domain = getDomain();
        String username = getUserName();
        Password password = null;
        if (isSavePassword()) {
            password = getPassword();
        }
        String displayName = getDisplayName();
        return new LoginAddress(host, port, isConnectWithSsl, domain, username, password,
                displayName);
    }

    /**
     * サーバ情報を設定します。
     * 
     * @param info サーバ情報
     */
    public void setServerInfo(ServerInfo info) {
        // For a LoginAddress the host comes from getAddress instead of getHost. SSL is set before
        // the port because toggling SSL rewrites the port field through its listener, and the port
        // from info then overwrites it.
        if (info instanceof LoginAddress) {
            setHost(((LoginAddress) info).getAddress());
        }
        else {
            setHost(info.getHost());
        }
        setConnectWithSsl(info.isConnectWithSsl());
        setPort(info.getPort());
        setDomain(info.getDomain());
        setUserName(info.getUserName());
        setSavePassword(info.isSavePassword());
        setPassword(info.getPassword());
    }

    //
    // 特殊なUI操作の実装

    /** グリッドのリセット */
    private void resetGrid() {
        // Repeats the five-row, two-column grid arrangement from jbInit and repacks so the window
        // fits the current components.
        SpringLayout springLayout = (SpringLayout) _mainPanel.getLayout();
        int col = 5;
        SpringLayoutUtil.makeCompactGrid(springLayout, _mainPanel, col, 2, 15, 15, 15, 15);
        pack();
    }

    /** パスワードを保存するにチェックを入れる項目の可視化設定 */
    public void setSavePasswordVisible(boolean visible) {
        // パスワード保存の表示非表示
        _savePasswordBox.setVisible(visible);
    }

    /** パスワードを保存するにチェックを入れる項目の可視状態確認 */
    public boolean isSavePasswordVisible() {
        return _savePasswordBox.isVisible();
    }

    /** アドレル欄の活性化 */
    public void setAddressBoxEnabled(boolean enabled) {
        _addressBox.setEnabled(enabled);
    }

    /** ポート欄の活性化 */
    public void setPortBoxEnabled(boolean enabled) {
        _portBox.setEnabled(enabled);
    }

    /** 固定モード設定 */
    public void setFixedMode(boolean fixed) {

        // 現在の状態を取得し、異なる場合にのみ設定
        boolean currentFixed = isFixedMode();
        // Acts only on a change, so repeated calls do not move focus or selection again. Fixed
        // mode disables every input except the password field and moves focus there with its text
        // selected; leaving it selects the address editor's text instead.
        if (fixed != currentFixed) {

            // 活性状態を変更
            _addressBox.setEnabled(!fixed);
            _connectWithSslBox.setEnabled(!fixed);
            _portBox.setEnabled(!fixed);
            _userBox.setEnabled(!fixed);
            _domainBox.setEnabled(!fixed);

            // フォーカス設定
            if (fixed) {
                _passwordBox.selectAll();
                _passwordBox.requestFocus();
            }
            else {
                ((JTextField) _addressBox.getEditor().getEditorComponent()).selectAll();
                _addressBox.requestFocus();
            }
        }
    }

    /** 固定モード状態問い合わせ */
    public boolean isFixedMode() {
        // Fixed mode is read from the user combo alone, so setAddressBoxEnabled and
        // setPortBoxEnabled do not change what this reports.
        return !_userBox.isEnabled();
    }

    //
    // 動的な操作を行う操作

    /** コンボボックスの項目登録 */
    public void updateComboItems() {
        // Calling this before collectProfile puts the current entries at the head of each saved
        // history list.
        updateComboItem(_addressBox);
        updateComboItem(_userBox);
        updateComboItem(_domainBox);
    }

    //
    // 部品メソッド

    /** コンボボックスの項目登録 */
    private static void setComboItems(JComboBox combo, String[] items) {
        // A null array is ignored and keeps the old items, while an empty array clears the combo.
        if (items == null) return;
        combo.removeAllItems();
        for (int i = 0; i < items.length; i++) {
            combo.addItem(items[i]);
        }
    }

    /** コンボボックスの項目取得 */
    private static String[] getComboItems(JComboBox combo) {
        // Casts each item to String; every item this class adds is a String.
        String[] ret = new String[combo.getItemCount()];
        for (int i = 0; i < combo.getItemCount(); i++) {
            ret[i] = (String) combo.getItemAt(i);
        }
        return ret;
    }

    /** コンボボックス選択項目取得 */
    private static String getSelectedComboItem(JComboBox combo) {
        // An empty selected string is treated as no selection. For an editable combo, non-empty
        // editor text is returned instead, otherwise null. A non-empty selection is returned as
        // is, and a null selection stays null.
        String s = (String) combo.getSelectedItem();
        if (s != null && s.length() == 0) {
            if (combo.isEditable()) {
                // エディタから直接取得
                Object obj = combo.getEditor().getItem();
                if (obj instanceof String) {
                    s = (String) obj;
                    if (s != null && s.length() != 0) {
                        return s;
                    }
                }
            }
            s = null;
        }
        return s;
    }

    /** コンボボックスの項目更新 */
    private static void updateComboItem(JComboBox combo) {
        // Moves the current selection to the front and drops other copies of it. Example: items
        // [a, b, c] with "b" selected become [b, a, c]. A null selection re-adds the old items in
        // their old order.
        String[] items = getComboItems(combo);
        String s = (String) combo.getSelectedItem();
        combo.removeAllItems();
        if (s != null && s.length() > 0) {
            combo.addItem(s);
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(s) == false) combo.addItem(items[i]);
        }
    }

    //
    // プロファイルの保存/復元

    /**
     * プロファイルをクライアントから収集します。
     * 
     * @param profile プロファイル
     */
    public void collectProfile(UserProfile profile) {
        // Saves the address, user and domain histories and the SSL flag; the password and the
        // current port are not written.
        profile.set(LOGINDLG_ADDRESS, getAddressItems());
        profile.set(LOGINDLG_USER, getUserItems());
        profile.set(LOGINDLG_DOMAIN, getDomainItems());
        profile.set(LOGINDLG_SSL, isConnectWithSsl());
    }

    /**
     * プロファイルからクライアントへ設定を復元します。
     * 
     * @param profile プロファイル
     */
    public void setupProfile(UserProfile profile) {
        // Stored addresses are reduced to host names, de-duplicated and sorted. Example: ["b:80",
        // "a", "b"] becomes [a, b].
        String[] address = profile.getArray(LOGINDLG_ADDRESS);
        if (address != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (String host : address) {
                host = getHostName(host);
                if (!list.contains(host)) {
                    list.add(host);
                }
            }
            Collections.sort(list);
            setAddressItems(list.toArray(new String[list.size()]));
        }
        // A missing user list leaves the current items in place. A missing domain list falls back
        // to the single root entry "/".
        setUserItems(profile.getArray(LOGINDLG_USER));
        setDomainItems(profile.getArray(LOGINDLG_DOMAIN, new String[] { "/" }));
    }

    private String getHostName(String address) {
        // Cuts only when the colon is past position 0: "host:80" gives "host", while an address
        // starting with a colon, such as "::1", is returned unchanged.
        int index = address.indexOf(":");
        if (index > 0) {
            return address.substring(0, index);
        }
        return address;
    }

    static {
        // リソースバンドルの読み込み
        ResourceBundle bundle =
                ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
        // ResourceBundle.getString throws MissingResourceException for an absent key. That would
        // fail class initialization, and with it every use of this dialog.
        LABEL_OK = bundle.getString("Common.OK");
        LABEL_CANCEL = bundle.getString("Common.CANCEL");
        LOGIN_ADDRESS = bundle.getString("LoginDialog.ADDRESS");
        LOGIN_USERNAME = bundle.getString("LoginDialog.USERNAME");
        LOGIN_PASSWORD = bundle.getString("LoginDialog.PASSWORD");
        LOGIN_DOMAIN = bundle.getString("LoginDialog.DOMAIN");
        LOGIN_PORT = bundle.getString("LoginDialog.PORT");
        SAVE_PASSWORD = bundle.getString("LoginDialog.SAVE_PASSWORD");
        CONNECT_WITH_SSL = bundle.getString("LoginDialog.CONNECT_WITH_SSL");
        DEFAULT_TITLE = bundle.getString("LoginDialog.TITLE");
    }

}
