/*
 * Builds a Swing pane for picking a format from a schema definition file (XSF) listed by the
 * server and applying it to an AspectOrientable, either by reference or by copy, with the
 * resulting edit handed to the current context's undo manager. refresh fills the combo box with
 * the server's XSF entries. Selecting an entry there triggers itemStateChanged, which loads that
 * XSF through setupFormatList, and filterFormatList then fills the list with the formats the
 * target accepts. The pane's nine children are reached by their add index, and the last one, a
 * navigator overlay, takes turns with the rest through changePaneVisible to show a progress panel,
 * a notice or a read-only format view. createDialog hosts the pane in a modal dialog and records
 * it in parentComponent so hideParent can close it, and setContent must run before the dialog is
 * shown. Options live in one static Config shared by every pane and saved to and restored from the
 * user profile.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamEditor;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.Timer;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/**
 * フローエンジンのアスペクト定義フォーマットの選択フォーム
 */
@SuppressWarnings("serial")
public class AspectConfigurePane extends JComponent implements ActionListener, ItemListener {
    /**
     * アスペクト定義フォーマット選択パネルのモード
     */
    public enum MODE {
        /**
         * Every mode currently asks for the same 300 x 320 pane, and createDialog adds 8 and 52
         * pixels to that for the dialog frame.
         */
        Refer(300, 320), Copy(300, 320), Add(300, 320);
        private int w = 0;
        private int h = 0;

        private MODE(int width, int height) {
            this.w = width;
            this.h = height;
        }

        public int width() {
            return w;
        }

        public int height() {
            return h;
        }

        public Dimension getSize() {
            return new Dimension(w, h);
        }

        /**
         * Lower-cased constant name, e.g. Refer gives "refer".
         */
        public String getCommand() {
            return toString().toLowerCase();
        }
    }

    /** アスペクト定義フォーマット選択フォームの設定値 */
    private static Config CONFIG = new Config("true,false");

    /**
     * Stores the options as the two-flag text produced by Config.toString; the key must match the
     * one read in setupProfile.
     */
    public static void collectProfile(UserProfile profile) {
        profile.set("DefinitinoConfigure.flags", CONFIG.toString());
    }

    /**
     * Replaces the shared options with those parsed from the profile, falling back to refresh on
     * and remember off when the key is absent.
     */
    public static void setupProfile(UserProfile profile) {
        CONFIG = new Config(profile.getString("DefinitinoConfigure.flags", "true,false"));
    }

    /** 現在の動作モード */
    protected MODE uiMode = null;
    /** {@link AspectOrientable} */
    protected AspectOrientable aspectOrientable = null;
    /** 現在選択された定義ストリーム（XSF） */
    protected Xsf currentXsf = null;
    /** {@link RootContext} */
    protected RootContext rootContext = null;
    /** ダイアログとして表示された場合の親ウインドウ */
    protected Component parentComponent = null;

    /**
     * Children are added in a fixed order that later code relies on: 0 combo box, 1 refresh label,
     * 2 list scroller, 3 synchronization check box, 4 OK, 5 View, 6 Cancel, 7 settings label, 8
     * navigator overlay.
     */
    public AspectConfigurePane() {
        super();
        super.setLayout(new SpringLayout());
        JComboBox defsetcb = new JComboBox();
        defsetcb.setRenderer(new ComboBoxCellRenderer());
        defsetcb.addItemListener(this);

        final JLabel lblRefresh = new JLabel(UI.LABEL_UPDATE, IconConstants.getImageIcon("refresh16.png"), JLabel.LEFT);
        lblRefresh.setForeground(new Color(40, 150, 240));
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the refresh label replaces the navigator's contents with a white
                // progress panel that covers the pane, hides the controls, and reloads the XSF
                // list.
                JComponent navigator = getClearedNavigator();

                JPanel panel = new JPanel();
                JLabel lblProgress = new JLabel("Updating ... ", IconConstants.getImageIcon("loader.gif"), JLabel.CENTER);
                lblProgress.setHorizontalTextPosition(JLabel.CENTER);
                lblProgress.setVerticalTextPosition(JLabel.BOTTOM);
                panel.add(lblProgress);
                panel.setBackground(Color.WHITE);

                lblProgress.setLocation(((navigator.getSize().width - lblProgress.getPreferredSize().width) / 2), ((navigator.getSize().height - lblProgress.getPreferredSize().height) / 2));
                SpringLayout layout = (SpringLayout) navigator.getLayout();
                layout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, navigator);
                layout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, navigator);
                layout.putConstraint(SpringLayout.NORTH, panel, 0, SpringLayout.NORTH, navigator);
                layout.putConstraint(SpringLayout.SOUTH, panel, 0, SpringLayout.SOUTH, navigator);
                navigator.add(panel);
                // Passing false hides indexes 0 to 7 and shows the navigator with the progress
                // panel.
                changePaneVisible(false);

                // The timer is started before refresh runs; the listener only restores the
                // controls once refresh has called finish and 1.5 seconds have passed.
                RefershActionListener listener = new RefershActionListener();
                Timer timer = new Timer(100, listener);
                timer.start();
                refresh(listener);
            }
        };
        lblRefresh.addMouseListener(adapter);

        JList formatList = new JList();
        final JCheckBox chkCopySet = new JCheckBox(UI.OPTION_SYNCHRONIZATION, true);
        final JButton btnOK = new JButton(UI.OK);
        final JButton btnCancel = new JButton(UI.CANCEL);
        final JButton btnView = new JButton(UI.LABEL_VISIBLE);

        JScrollPane scroller = new JScrollPane(formatList);
        formatList.setModel(new DefaultListModel());
        formatList.setCellRenderer(new FormatCellRenderer());
        formatList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        adapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                JList lst = (JList) me.getSource();

                int cc = me.getClickCount();
                // A single click that leaves a row selected enables OK (index 4); setContent
                // disables it each time the pane is reused, so a format must be clicked before OK
                // can be used.
                if (cc == 1) {
                    int ri = lst.getSelectedIndex();
                    if (ri >= 0) {
                        JButton btnComp = (JButton) getComponent(4);
                        btnComp.setEnabled(true);
                    }
                } else if (me.getClickCount() == 2) {
                    // For a double click the row is taken from the mouse position, and a click
                    // outside any row does nothing.
                    int ri = lst.locationToIndex(me.getPoint());
                    if (ri < 0) {
                        return;
                    }
                    DefaultListModel mdl = (DefaultListModel) lst.getModel();
                    Format fmt = (Format) mdl.elementAt(ri);

                    // Runs the same "exec" path as OK, which reads the list's current selection
                    // set by the first click.
                    AspectConfigurePane.this.actionPerformed(new ActionEvent(me.getSource(), ActionEvent.ACTION_PERFORMED, "exec"));
                }
            }
        };

        formatList.addMouseListener(adapter);
        // The three buttons share actionPerformed, which branches on these command strings.
        btnOK.setActionCommand("exec");
        btnView.setActionCommand("view");
        btnCancel.setActionCommand("cancel");
        btnOK.addActionListener(this);
        btnView.addActionListener(this);
        btnCancel.addActionListener(this);

        SpringLayout layout;

        // Empty overlay that spans the whole pane and is filled on demand by getClearedNavigator
        // callers.
        final JComponent navigator = new JComponent() {
        };
        layout = new SpringLayout();
        navigator.setLayout(layout);

        final JLabel lblConfig = new JLabel(UI.LABEL_SETTING, IconConstants.getImageIcon("gear16.png"), JLabel.LEFT);
        lblConfig.setForeground(lblRefresh.getForeground());
        adapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // The popup edits the shared CONFIG directly and is right-aligned under the
                // settings label.
                ConfigMenu menu = new ConfigMenu(CONFIG);
                Component c = me.getComponent();
                menu.show(me.getComponent(), c.getWidth() - menu.getPreferredSize().width , c.getHeight());
            }
        };
        lblConfig.addMouseListener(adapter);

        // The add order here fixes the getComponent indexes used throughout the class, and the
        // navigator must stay last for changePaneVisible.
        super.add(defsetcb);
        super.add(lblRefresh);
        super.add(scroller);
        super.add(chkCopySet);
        super.add(btnOK);
        super.add(btnView);
        super.add(btnCancel);
        super.add(lblConfig);
        super.add(navigator);

        layout = (SpringLayout) super.getLayout();

        // The combo box stretches from the left edge up to the refresh label, and both labels
        // share the combo box baseline at the top right.
        layout.putConstraint(SpringLayout.WEST, defsetcb, 2, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, defsetcb, -8, SpringLayout.WEST, lblRefresh);
        layout.putConstraint(SpringLayout.NORTH, defsetcb, 0, SpringLayout.NORTH, this);

        layout.putConstraint(SpringLayout.EAST, lblRefresh, -4, SpringLayout.WEST, lblConfig);
        layout.putConstraint(SpringLayout.BASELINE, lblRefresh, 0, SpringLayout.BASELINE, defsetcb);

        layout.putConstraint(SpringLayout.EAST, lblConfig, -4, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.BASELINE, lblConfig, 0, SpringLayout.BASELINE, defsetcb);

        // Cancel sits in the bottom right corner with OK to its left, while View is bottom left
        // with the check box stacked above it.
        layout.putConstraint(SpringLayout.SOUTH, btnCancel, -2, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, btnCancel, -4, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, btnOK, -2, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, btnOK, -4, SpringLayout.WEST, btnCancel);

        layout.putConstraint(SpringLayout.SOUTH, btnView, -2, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.WEST, btnView, 4, SpringLayout.WEST, this);

        layout.putConstraint(SpringLayout.WEST, chkCopySet, 4, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.SOUTH, chkCopySet, -4, SpringLayout.NORTH, btnView);

        // The format list fills the space between the combo box and the check box.
        layout.putConstraint(SpringLayout.WEST, scroller, 2, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, scroller, -2, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, scroller, 4, SpringLayout.SOUTH, defsetcb);
        layout.putConstraint(SpringLayout.SOUTH, scroller, -4, SpringLayout.NORTH, chkCopySet);

        // The navigator covers the pane with a 1 pixel inset and starts hidden so the controls
        // show first.
        layout.putConstraint(SpringLayout.WEST, navigator, 1, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, navigator, -1, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, navigator, 1, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, navigator, -1, SpringLayout.SOUTH, this);
        navigator.setVisible(false);
    }

    /**
     * 現在のUIモードを返します。
     */
    public MODE getMode() {
        return uiMode;
    }

    /**
     * A null aspectOrientable only shows the navigator overlay, leaving the mode and data
     * untouched.
     */
    public void setContent(MODE mode, AspectOrientable aspectOrientable, RootContext rootContext) {
        if (aspectOrientable != null) {
            uiMode = mode;
            Dimension d = mode.getSize();
            setSize(d);
            setPreferredSize(d);

            if (aspectOrientable != this.aspectOrientable) {
                this.aspectOrientable = aspectOrientable;
            }
            // A different root context always reloads the combo box, and that result is not
            // checked.
            if (this.rootContext != rootContext) {
                this.rootContext = rootContext;
                refresh();
            } else {
                // With the same context, the list is reloaded when it is empty or when the
                // selected XSF no longer exists in the home node; a false result returns early,
                // leaving the notice or error showing.
                JComboBox cmb = getComboBox();
                if (cmb.getItemCount() == 0) {
                    if (!refresh()) {
                        return;
                    }
                } else if (!isExistsXsf(currentXsf)) {
                    if (!refresh()) {
                        return;
                    }
                } else if (CONFIG.isRefreshXSFComboBox() && currentXsf != null) {
                    refresh(currentXsf.getFilePath());
                }
            }
            // Re-filters for the new target, since the allowed stream types can differ between
            // targets.
            filterFormatList(aspectOrientable);
            JCheckBox chkBox = (JCheckBox) getComponent(3);
            JButton btn = (JButton) getComponent(4);
            btn.setEnabled(false);
            // Copy mode forces the check box off and locks it, so OK always copies; Add mode
            // leaves the check box as it was.
            if (mode == MODE.Copy) {
                chkBox.setSelected(false);
                chkBox.setEnabled(false);
            } else if (mode == MODE.Refer) {
                if (CONFIG.isRememberCopyOption()) {
                    chkBox.setSelected(true);
                }
                chkBox.setEnabled(true);
            }
            changePaneVisible(true);
        } else {
            changePaneVisible(false);
        }
    }

    public Config getConfig() {
        return CONFIG;
    }

    /**
     * 現在選択されているフォーマット定義スキーマファイル（XSF）を返します。
     */
    public Xsf getXSF() {
        return currentXsf;
    }

    protected void setXSF(Xsf x) {
        currentXsf = x;
    }

    /**
     * ルートノードから通信オブジェクトを取得します。
     */
    protected FlowDeployClient getClient() {
        // Only a ServerHomeNode root supplies a client, and a null result makes refresh show the
        // notice.
        if (Application.getInstance().getCurrentRootContext() instanceof ServerHomeNode) {
            ServerHomeNode shn = (ServerHomeNode) Application.getInstance().getCurrentRootContext();
            return shn.getClient();
        }
        return null;
    }

    /**
     * 指定されたスキーマ定義ファイルが存在するかチェックします。
     * @param xsf
     * @return 存在する場合<code>true</code>
     */
    protected boolean isExistsXsf(Xsf xsf) {
        if (xsf == null) {
            return false;
        }
        // Existence is checked only against a HomeNode root by the XSF's file path; any other root
        // counts as missing.
        if (Application.getInstance().getCurrentRootContext() instanceof HomeNode) {
            HomeNode hn = (HomeNode) Application.getInstance().getCurrentRootContext();
            return (hn.getFileNode(xsf.getFilePath()) != null);
        }
        return false;
    }

    /**
     * 定義スキーマ選択（コントロール）と定義フォーマット選択（スキーマ選択後に現れるナビゲーション）とを入れ替え可能に動作します。
     * このメソッドにより両者の混在配置は出来ません（すなわち一方がVisibleのとき他方はHideになります）
     * @param naviHidden 処理の結果ナビゲーションさせない場合<code>true</code>、する場合<code>false</code>
     */
    protected void changePaneVisible(boolean naviHidden) {
        // Every child except the last follows naviHidden and the last, the navigator, gets the
        // opposite, so exactly one of the two areas shows.
        Component[] c = getComponents();
        for (int cc = 0; cc < c.length - 1; cc++) {
            c[cc].setVisible(naviHidden);
        }
        c[c.length - 1].setVisible(!naviHidden);
    }

    /**
     * 現在保持しているフォーマット定義スキーマ（XSAT）を表示するコンボボックスを返します。
     */
    protected JComboBox getComboBox() {
        return (JComboBox) getComponent(0);
    }

    /**
     * フォーマット定義のリストを返します。
     */
    protected JList getFormatList() {
        // The list is the view inside the scroller at index 2.
        JScrollPane sp = (JScrollPane) getComponent(2);
        return (JList) sp.getViewport().getView();
    }

    /**
     * Shows a centred notice and a Close button in the navigator in place of the controls; used
     * when there is no client or no XSF.
     */
    protected void showEntry() {
        JComponent panel = getClearedNavigator();
        SpringLayout layout = (SpringLayout) panel.getLayout();
        JLabel lbl = new JLabel(UI.CANT_USE_DEFINITION_SET);
        JButton btn = new JButton(UI.LABEL_CLOSE);
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                hideParent();
            }
        });
        panel.add(lbl);
        panel.add(btn);

        // Offsetting by half the preferred width from the horizontal centre centres the label, and
        // its bottom sits on the vertical centre with the button 8 pixels below.
        layout.putConstraint(SpringLayout.WEST, lbl, -1 * (lbl.getPreferredSize().width / 2), SpringLayout.HORIZONTAL_CENTER, panel);
        layout.putConstraint(SpringLayout.NORTH, lbl, -1 * lbl.getPreferredSize().height, SpringLayout.VERTICAL_CENTER, panel);
        layout.putConstraint(SpringLayout.WEST, btn, -1 * (btn.getPreferredSize().width / 2), SpringLayout.HORIZONTAL_CENTER, panel);
        layout.putConstraint(SpringLayout.NORTH, btn, 8, SpringLayout.SOUTH, lbl);

        panel.validate();
        changePaneVisible(false);
    }

    /**
     * フォーマット定義の詳細内容を表示します。
     * @param fmt
     */
    protected void showDetail(final Format fmt) {
        JComponent navi = getClearedNavigator();
        SpringLayout layout = (SpringLayout) navi.getLayout();

        JButton movelist = new JButton(UI.LABEL_RETURN);
        movelist.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changePaneVisible(true);
            }
        });
        // Half the button's preferred width, negated, centres it; -42 is used only when the
        // preferred width is reported as 0.
        int pos = -42;
        if (movelist.getPreferredSize().width != 0) {
            pos = (-1 * movelist.getPreferredSize().width) / 2;
        }
        layout.putConstraint(SpringLayout.WEST, movelist, pos, SpringLayout.HORIZONTAL_CENTER, navi);
        layout.putConstraint(SpringLayout.SOUTH, movelist, 0, SpringLayout.SOUTH, navi);

        // A non-editable StreamEditor fills the navigator above the Return button, which switches
        // back to the controls.
        StreamEditor editor = new StreamEditor(AspectUtil.convertStreamDefinition(fmt), false);
        editor.setEditable(false);
        layout.putConstraint(SpringLayout.WEST, editor, 0, SpringLayout.WEST, navi);
        layout.putConstraint(SpringLayout.EAST, editor, 0, SpringLayout.EAST, navi);
        layout.putConstraint(SpringLayout.NORTH, editor, 0, SpringLayout.NORTH, navi);
        layout.putConstraint(SpringLayout.SOUTH, editor, -2, SpringLayout.NORTH, movelist);

        navi.add(movelist);
        navi.add(editor);
        navi.validate();
        changePaneVisible(false);
    }

    /**
     * ナビゲーションエリアをクリアして返します。
     */
    protected JComponent getClearedNavigator() {
        // Index 8 is the navigator; its children and their SpringLayout constraints are both
        // dropped so a new view starts empty.
        JComponent navigator = (JComponent) getComponent(8);
        SpringLayout layout = (SpringLayout) navigator.getLayout();
        for (Component c : navigator.getComponents()) {
            layout.removeLayoutComponent(c);
        }
        navigator.removeAll();
        return navigator;
    }

    /**
     * Reloads the XSF list with no progress listener and no preferred file.
     */
    protected boolean refresh() {
        return refresh((RefershActionListener) null);
    }

    protected boolean refresh(RefershActionListener listener) {
        return refresh(listener, null);
    }

    public boolean refresh(String filePath) {
        return refresh(null, filePath);
    }

    /**
     * Returns true when the combo box was filled, or when there is no client (after the notice is
     * shown); returns false when the server lists no XSF or the call fails.
     */
    protected boolean refresh(RefershActionListener listener, String filePath) {
        try {
            FlowDeployClient client = getClient();
            if (client != null) {
                Map<String, AspectModel.XsfEntry<String, String>> target = AspectUtil.xsfList(client);
                JComboBox cmb = getComboBox();
                // Any deselection event this raises is ignored, since itemStateChanged acts only
                // on SELECTED.
                cmb.removeAllItems();
                if (target != null && target.size() != 0) {
                    AspectModel.XsfEntry<String, String> selectedItem = null;
                    // Map keys are file paths, so a known path both picks the entry to select and
                    // loads its XSF right away.
                    if (filePath != null) {
                        selectedItem = target.get(filePath);
                        if (selectedItem != null && client != null) {
                            currentXsf = AspectUtil.loadXsf(client, filePath);
                        }
                    }
                    // Entries are sorted by their value, which is the display text used by
                    // ComboBoxCellRenderer.
                    List<AspectModel.XsfEntry<String, String>> lst = target.values().stream().sorted(new Comparator<AspectModel.XsfEntry<String, String>>() {
                        @Override
                        public int compare(AspectModel.XsfEntry<String, String> o1, AspectModel.XsfEntry<String, String> o2) {
                            return o1.getValue().compareTo(o2.getValue());
                        }
                    }).collect(Collectors.toList());

                    Iterator<AspectModel.XsfEntry<String, String>> itr = lst.iterator();
                    while (itr.hasNext()) {
                        AspectModel.XsfEntry<String, String> ent = itr.next();
                        if (selectedItem == null) {
                            selectedItem = ent;
                        }
                        // Adding the first item to the emptied default model selects it, which
                        // fires itemStateChanged and loads that XSF before the loop ends.
                        cmb.addItem(ent);
                    }
                    // Selects the entry for filePath, or else the first sorted entry; e.g. names
                    // "B" and "A" sort to A, B, and with B's path B ends up selected and its
                    // formats are loaded.
                    cmb.setSelectedItem(selectedItem);
                    return true;
                } else {
                    // An empty list from the server replaces the controls with the notice and
                    // counts as failure.
                    showEntry();
                }
                return false;
            } else {
                showEntry();
            }
            return true;
        } catch (AsteriaClientException ex) {
            MessageDialog.showError(ex);
            return false;
        } finally {
            if (listener != null) {
                listener.finish();
            }
        }
    }

    /**
     * スキーマ定義ファイルで定義されたフォーマットのリストを表示（セット）します。
     * @throws AsteriaClientException
     */
    protected void setupFormatList(String filepath) throws AsteriaClientException {
        // Without a client nothing changes; a null load clears currentXsf but leaves the previous
        // list contents.
        FlowDeployClient client = getClient();
        if (client != null) {
            Xsf xsf = AspectUtil.loadXsf(client, filepath);
            if (xsf != null) {
                currentXsf = xsf;
                filterFormatList(aspectOrientable);
            } else {
                currentXsf = null;
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only selections are handled, because changing the selection also raises a DESELECTED
        // event for the old item.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        JComboBox cb = (JComboBox) e.getSource();
        if (cb.getItemCount() > 0) {
            int selected = cb.getSelectedIndex();
            if (selected == -1) {
                return;
            }
            Object item = cb.getSelectedItem();
            AspectModel.XsfEntry<String, String> ent = (AspectModel.XsfEntry<String, String>) item;
            try {
                // The entry's key is the XSF file path used to load its formats.
                setupFormatList(ent.getKey());
            } catch (AsteriaClientException ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel always closes; the other commands need an undo manager from the current context
        // that is not already in process, or they do nothing at all.
        if ("cancel".equals(e.getActionCommand())) {
            hideParent();
            return;
        }
        UndoManager manager = null;
        Application app = Application.getInstance();
        if (app.getCurrentContext() != null) {
            manager = app.getCurrentContext().getUndoManager();
        }
        if (manager == null || manager.inProcess()) {
            return;
        }
        boolean hidden = true;
        UndoableEdit undo = null;
        if ("exec".equals(e.getActionCommand())) {
            if (aspectOrientable != null) {
                JList lst = getFormatList();
                Format fmt = (Format) lst.getSelectedValue();

                if (fmt != null) {
                    JCheckBox chk = (JCheckBox) getComponent(3);
                    // Checked means the target refers to the format, unchecked means it gets a
                    // copy, and either call may return an edit to record.
                    if (chk.isSelected()) {
                        undo = aspectOrientable.referFormat(fmt);
                    } else {
                        undo = aspectOrientable.copyFormat(fmt);
                    }
                }
            }
        } else if ("view".equals(e.getActionCommand())) {
            Object o = getFormatList().getSelectedValue();
            if (o != null) {
                showDetail((Format) o);
            }
            // View keeps the dialog open so the detail view can be read; exec closes it even if no
            // format was selected.
            hidden = false;
        }
        // Recording the edit lets the user undo applying the format.
        if (undo != null) {
            manager.undoableEditHappened(new UndoableEditEvent(this, undo));
        }
        if (hidden) {
            hideParent();
        }
    }

    /**
     * Clearing the reference makes repeated calls harmless and frees the pane for the next
     * createDialog.
     */
    protected void hideParent() {
        if (parentComponent != null) {
            parentComponent.setVisible(false);
            parentComponent = null;
        }
    }

    /**
     * ダイアログとして実現する場合のウインドウを返します。使用するとき次のような構文を使用してください。
     * <blockquote>
     * JDialog dlg = AspectConfigurePane.createDialog(MODE,AspectOrientable);<br>
     * dlg.setVisible(true);
     * </blockquote>
     */
    public static JDialog createDialog(MODE mode, AspectOrientable aspectOrientable) {
        return createDialog(mode, aspectOrientable, null);
    }

    /**
     * ダイアログとして実現する場合のウインドウを返します。使用するとき次のような構文を使用してください。
     * <blockquote>
     * JDialog dlg = AspectConfigurePane.createDialog(MODE,AspectOrientable);<br>
     * dlg.setVisible(true);
     * </blockquote>
     */
    public static JDialog createDialog(MODE mode, AspectOrientable aspectOrientable, final AspectConfigurePane pane) {
        // Without a pane argument the one returned by AspectUtil.getConfigurePane is used, and any
        // dialog still holding it is hidden first.
        AspectConfigurePane acp = pane;
        if (acp == null) {
            acp = AspectUtil.getConfigurePane();
        }
        if (acp.parentComponent != null) {
            acp.hideParent();
        }
        Application app = Application.getInstance();
        // Content and size are set before the dialog is built, so the pane may already show the
        // notice if no XSF is available.
        acp.setContent(mode, aspectOrientable, app.getCurrentRootContext());

        JDialog dlg = new JDialog(Application.getInstance().getMainFrame(), UI.COPY_DEFINITION, true);
        Dimension size = mode.getSize();
        // For the 300 x 320 modes this gives a 308 x 372 dialog, which is also its minimum size.
        dlg.setSize(new Dimension(size.width + 8, size.height + 52));
        dlg.setMinimumSize(dlg.getSize());
        dlg.setLocationRelativeTo(Application.getInstance().getMainFrame());

        // Escape hides the dialog of the pane from AspectUtil.getConfigurePane, which is this
        // dialog when no pane was passed in.
        InputMap imap = dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = dlg.getRootPane().getActionMap();

        amap.put("Close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AspectConfigurePane a = AspectUtil.getConfigurePane();
                a.hideParent();
            }
        });

        Container container = dlg.getContentPane();
        container.setSize(mode.getSize());
        SpringLayout layout = new SpringLayout();
        container.setLayout(layout);
        container.add(acp);
        layout.putConstraint(SpringLayout.WEST, acp, 0, SpringLayout.WEST, container);
        layout.putConstraint(SpringLayout.EAST, acp, 0, SpringLayout.EAST, container);
        layout.putConstraint(SpringLayout.NORTH, acp, 4, SpringLayout.NORTH, container);
        layout.putConstraint(SpringLayout.SOUTH, acp, 0, SpringLayout.SOUTH, container);

        // Set before returning because the modal setVisible(true) call that follows blocks until
        // hideParent hides the dialog.
        acp.parentComponent = dlg;
        return dlg;
    }

    /**
     * Does nothing while no XSF is loaded; a StreamDefinition target limits the list to its
     * allowed format types, and any other target shows every format.
     */
    protected void filterFormatList(AspectOrientable aspect) {
        if (currentXsf == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Format> formats = (List<Format>) (List<?>) currentXsf.getFormats();
        AspectModel.FormatType[] ft = null;
        if (aspect instanceof StreamDefinition) {
            StreamDefinition sd = (StreamDefinition) aspect;
            ft = AspectModel.getAllowStreamTypes(sd.getAcceptStreamTypes());
        }
        JList fLst = getFormatList();
        DefaultListModel model = (DefaultListModel) fLst.getModel();
        model.removeAllElements();
        // Each format is compared by numeric type code against the allowed types.
        for (int ff = 0; ff < formats.size(); ff++) {
            Format fmt = formats.get(ff);
            if (ft == null) {
                model.addElement(fmt);
            } else {
                int fmtType = fmt.getFormatType().type();
                for (AspectModel.FormatType fmtyp : ft) {
                    if (fmtType == fmtyp.type()) {
                        model.addElement(fmt);
                    }
                }
            }
        }
        fLst.validate();
        // An empty result disables the list so nothing can be chosen.
        fLst.setEnabled(model.getSize() != 0);
    }

    /**
     * Shows an XsfEntry by its value rather than by toString; other values are drawn as usual.
     */
    public class ComboBoxCellRenderer extends DefaultListCellRenderer {
        @SuppressWarnings("rawtypes")
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof AspectModel.XsfEntry) {
                AspectModel.XsfEntry<String, String> ent = (AspectModel.XsfEntry<String, String>) value;
                return super.getListCellRendererComponent(list, ent.getValue(), index, isSelected, cellHasFocus);
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Shows each format by its "name" attribute at 14 points in the list's font family and style,
     * with an icon chosen by AspectUtil.formatToIcon.
     */
    public class FormatCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Format fmt = (Format) value;
            JLabel lbl = (JLabel) super.getListCellRendererComponent(list, fmt.getAttr("name"), index, isSelected, cellHasFocus);
            Font f = list.getFont();
            setFont(new Font(f.getFamily(), f.getStyle(), 14));

            Icon icon = AspectUtil.formatToIcon(fmt);
            setIcon(icon);
            setSize(getPreferredSize());

            return lbl;
        }
    }

    /**
     * Two options: refresh the XSF combo box each time the pane is shown, and restore the
     * synchronization check box in Refer mode.
     */
    static class Config {
        private boolean refreshOnShowDialog = true;
        private boolean rememberCopyOption = false;

        public Config(String str) {
            String[] ss = str.split(",");
            // Anything other than exactly two comma-separated parts keeps the defaults, and only
            // the exact text "true" sets a flag.
            if (ss.length == 2) {
                this.refreshOnShowDialog = "true".equals(ss[0]);
                this.rememberCopyOption = "true".equals(ss[1]);
            }
        }

        public Config(boolean ref, boolean opt) {
            this.refreshOnShowDialog = ref;
            this.rememberCopyOption = opt;
        }

        public boolean isRefreshXSFComboBox() {
            return refreshOnShowDialog;
        }

        public void setRefreshXSFComboBox(boolean b) {
            refreshOnShowDialog = b;
        }

        public boolean isRememberCopyOption() {
            return rememberCopyOption;
        }

        public void setRememberCopyOption(boolean b) {
            rememberCopyOption = b;
        }

        /**
         * Writes the form the string constructor reads, e.g. refresh on and remember off gives
         * "true,false".
         */
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(Boolean.toString(refreshOnShowDialog)).append(",");
            buf.append(Boolean.toString(rememberCopyOption));
            return buf.toString();
        }
    }

    /**
     * Timer callback that ends the progress view only after refresh has finished and a minimum
     * display time has passed.
     */
    public class RefershActionListener implements ActionListener {
        private boolean doneFlag = false;
        private long startTime = 0;
        @SuppressWarnings("unused")
        private Timer parent = null;

        public void finish() {
            doneFlag = true;
        }

        public RefershActionListener() {
            super();
            startTime = System.currentTimeMillis();
        }

        public void actionPerformed(ActionEvent e) {
            if (doneFlag) {
                long wait = System.currentTimeMillis() - startTime;
                // If refresh completes after 300 ms, the first tick at or past 1500 ms restores
                // the controls and stops the timer that sent the event.
                if (wait >= 1500) {
                    changePaneVisible(true);
                    Timer timer = (Timer) e.getSource();
                    timer.stop();
                }
            }
        }
    }

    /**
     * Popup with two check items bound to a Config; each change is written straight into it.
     */
    class ConfigMenu extends JPopupMenu {
        final String ACT_CMD_REFRESH = "refresh";
        final String ACT_CMD_COPY = "copy";

        public ConfigMenu(final Config cfg) {
            super("Config");
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (ACT_CMD_REFRESH.equals(e.getActionCommand())) {
                        JCheckBoxMenuItem itm = (JCheckBoxMenuItem) e.getSource();
                        // Each item stores its new checked state into the matching Config flag,
                        // told apart by its action command.
                        cfg.setRefreshXSFComboBox(itm.getState());
                    } else if (ACT_CMD_COPY.equals(e.getActionCommand())) {
                        JCheckBoxMenuItem itm = (JCheckBoxMenuItem) e.getSource();
                        cfg.setRememberCopyOption(itm.getState());
                    }
                }
            };
            JCheckBoxMenuItem itm = new JCheckBoxMenuItem(UI.DEFSET_DLG_OPT_REFRESH, cfg.isRefreshXSFComboBox());
            itm.setActionCommand(ACT_CMD_REFRESH);
            itm.addActionListener(action);
            add(itm);
            itm = new JCheckBoxMenuItem(UI.DEFSET_DLG_OPT_COPY_REMEMBER, cfg.isRememberCopyOption());
            itm.setActionCommand(ACT_CMD_COPY);
            itm.addActionListener(action);
            add(itm);
        }
    }
}
