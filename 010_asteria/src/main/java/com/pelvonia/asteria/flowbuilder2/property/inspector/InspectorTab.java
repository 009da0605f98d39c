/*
 * Shows the edited object's properties in an inspector table on a fixed basic tab. Each visible
 * additional property of the object gets its own tab, and objects with external variables also get
 * a variables tab. A description text area sits under the table in a split pane, and a collapsed
 * bar replaces it when folded. setPropertyEditable is the central path: it unhooks the previous
 * object, removes every tab except the basic one, installs the new object and rebuilds tabs,
 * description and editability. structureChanged re-runs that path, and stateChanged mirrors
 * description changes into the text area. Two flags keep text and model from echoing each other:
 * _bUpdateDesc while text is loaded, _bDescLock while typing writes to the description.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionChangeCommand;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesView;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionFactory;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Inspectorタブクラス
 */
class InspectorTab extends JTabbedPane implements PropertyEditableListener, ChangeListener {

    /**
     * Arrow icons for the description headers: NAVI_DOWN labels the expanded panel's header,
     * NAVI_UP the collapsed bar.
     */
    private static final Icon NAVI_UP = IconConstants.getImageIcon("navi_up16.png");
    private static final Icon NAVI_DOWN = IconConstants.getImageIcon("navi_down16.png");

    /**
     * Last divider position of the description split, in pixels; -1 means none recorded, and the
     * divider is then placed at 70% of the split height. The split's listener updates it while the
     * expanded panel is visible, and setDescExpand updates it when collapsing.
     */
    private int _descDividerLocation = -1;

    /**
     * 初期状態を保存する。
     *
     * @param profile プロファイル
     */
    public void collectProfile(UserProfile profile) {
        // Stored as is, including -1 when no position was recorded this session.
        profile.set("Inspector.split", _descDividerLocation);
    }

    /**
     * 設定を反映する。
     *
     * @param profile プロファイル
     * @param bFirst 最初の呼び出しの場合は true
     */
    public void setupProfile(UserProfile profile, boolean bFirst) {
        if (bFirst) {
            // Only the first call reads the stored position, so later calls keep the position the
            // user set during this session.
            _descDividerLocation = profile.getInt("Inspector.split", -1);
        }
    }

    /**
     * プロパテタブ
     */
    private static final String TAB_PROPERTY = UI.LABEL_BASIC;

    /**
     * Inspector
     */
    private Inspector _inspector;

    /**
     * 最後に選択されたタブ
     */
    private String _lastSelected = null;

    /**
     * ロック
     */
    private boolean _bDescLock = false;

    /**
     * 説明
     */
    private JTextArea _txtDesc = new JTextArea(4, 8);

    /**
     * 説明表示
     */
    private JCheckBox _chkDescVisible = new JCheckBox(UI.LABEL_VISIBLE);

    /**
     * 説明パネル
     */
    private JPanel _pnlDesc = new JPanel(new BorderLayout());

    /**
     * 説明パネル2
     */
    private JPanel _pnlDesc2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    /**
     * 説明アップデート
     */
    private boolean _bUpdateDesc = false;

    /**
     * 説明表示
     */
    private boolean _bDescVisible = false;

    /**
     * 説明展開
     */
    private boolean _bDescExpand = true;

    /**
     * コンストラクタ
     */
    public InspectorTab() {
        // Passing null makes the other constructor build its own Inspector over a
        // FlowInspectorTableModel.
        this(null);
    }

    /**
     * コンストラクタ
     *
     * @param inspector InspectorView
     */
    public InspectorTab(Inspector inspector) {
        // Any tab switch first commits a running cell edit, then moves focus into the content of
        // the newly selected tab.
        getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                stopEditing();
                requestFocus2();
            }
        });
        if (inspector != null) {
            _inspector = inspector;
        } else {
            // Default inspector whose tooltip masks password values in the value column and shows
            // the rendered text for flow properties outside the name column.
            _inspector = new Inspector(new FlowInspectorTableModel()) {
                @Override
                protected String getToolTipText(int row, int col, Object o) {
                    // Column 1 holds values; a property whose type is "password" gets a fixed mask
                    // instead of its value.
                    if (col == 1) {
                        FlowInspectorTableModel model = (FlowInspectorTableModel) getModel();
                        Property prop = model.getProperty(row);
                        if (prop != null && prop.getType().equals("password")) {
                            return "********";
                        }
                    }
                    // Checked after the password case, so a password FlowProperty in column 1
                    // still gets the mask.
                    if (o instanceof FlowProperty && col != 0) {
                        FlowProperty prop = (FlowProperty) o;
                        return FlowPropertyRenderer.getPropertyString(prop);
                    }
                    return super.getToolTipText(row, col, o);
                }
            };
        }
        InspectorTableModel model = _inspector.getInspectorTableModel();
        model.setShowCategoryName(true);
        model.setPropertyNameRenderer(
                new FlowPropertyNameRenderer(model.getPropertyNameRenderer()));
        model.setPropertyGroupRenderer(
                new FlowPropertyNameRenderer(model.getPropertyGroupRenderer()));
        // Columns are not rebuilt from the model, so the macro column configured below keeps its
        // fixed width when the model changes.
        _inspector.setAutoCreateColumnsFromModel(false);
        // Empty traversal key sets stop Tab and Shift+Tab from moving focus out of the table, so
        // those keys reach the table's own bindings; tab switching uses Ctrl+Tab from
        // initInputMap.
        _inspector.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        _inspector.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        _inspector.setGridColor(UIProfile.TABLE_LINE_COLOR);

        // マクロかどうかを表す小さいカラムを作る
        TableColumn macroCol = _inspector.getColumnModel().getColumn(2);
        // Column 2 is pinned to exactly the macro icon width and cannot be resized.
        macroCol.setPreferredWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
        macroCol.setMaxWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
        macroCol.setMinWidth(MacroButtonRenderer.MACRO_ICON.getIconWidth());
        macroCol.setResizable(false);

        JScrollPane scInspector = new JScrollPane(_inspector);

        // Toggling the checkbox writes the visibility to the edited object, but only when that
        // object already has a description.
        _chkDescVisible.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PropertyEditable pe = getPropertyEditable();
                if (!(pe instanceof DescriptionHolder)) {
                    return;
                }
                DescriptionHolder dh = (DescriptionHolder) pe;
                Description desc = dh.getDescription();
                if (desc != null) {
                    dh.setDescriptionVisible(_chkDescVisible.isSelected());
                }
            }
        });
        // Also fires on programmatic setSelected calls, so the panel repaints whenever the
        // checkbox state is loaded from an object.
        _chkDescVisible.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                _pnlDesc.repaint();
            }
        });
        // Expanded layout: a header row with the arrow label and the checkbox above the scrolled
        // text area.
        JPanel pnlNavi = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlNavi.add(new JLabel(UI.LABEL_DESCRIPTION + " ", NAVI_DOWN, JLabel.CENTER));
        pnlNavi.add(_chkDescVisible);
        _pnlDesc.add(pnlNavi, BorderLayout.NORTH);
        _pnlDesc.add(new JScrollPane(_txtDesc));
        _pnlDesc2.add(new JLabel(UI.LABEL_DESCRIPTION + " ", NAVI_UP, JLabel.CENTER));
        // Toggling happens on a click within the first 16 pixels (the arrow icon) or on a
        // double-click anywhere. A single click at x=40 is ignored, and a double-click there
        // collapses the expanded panel. Clicking the collapsed bar expands the panel; clicking the
        // expanded panel collapses it.
        MouseAdapter lNavi = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getPoint().x > 1*16 && e.getClickCount() != 2) {
                    return;
                }
                boolean expand = e.getSource() == _pnlDesc2;
                setDescExpand(expand);
           }
        };
        _pnlDesc.addMouseListener(lNavi);
        _pnlDesc2.addMouseListener(lNavi);
        // One handler serves both focus and text edits. Losing focus clears its cached
        // description, so the next typing starts a new undo step.
        DescriptionHandler dh = new DescriptionHandler();
        _txtDesc.addFocusListener(dh);
        _txtDesc.getDocument().addDocumentListener(dh);
        _txtDesc.setLineWrap(true);
        _txtDesc.setTabSize(4);
        _txtDesc.setWrapStyleWord(true);

        // Inspector on top, description panel below.
        final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scInspector, _pnlDesc);
        split.setDividerSize(2);
        // Resize weight 1 gives all extra height to the inspector, keeping the description's pixel
        // height when the window grows.
        split.setResizeWeight(1);
        // Any property change of the split, not only a divider move, records the divider position.
        // This happens only while the expanded panel is visible; while it is collapsed the
        // previous value is kept.
        split.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (_pnlDesc.isVisible()) {
                    _descDividerLocation = split.getDividerLocation();
                }
            }
        });
        // The collapsed bar sits below the split, outside it, so it stays visible while the
        // description panel is hidden.
        JPanel pnlMain = new JPanel(new BorderLayout());
        pnlMain.add(split);
        pnlMain.add(_pnlDesc2, BorderLayout.SOUTH);

        // The basic tab is added first and setPropertyEditable skips it when removing tabs, so it
        // stays at index 0, which requestFocus2 and setSelectedProperty rely on.
        add(TAB_PROPERTY, pnlMain);

        // ポップアップメニューを表示する
        MouseAdapter popupAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
            // Checked on both press and release because the popup trigger is reported on press on
            // some platforms and on release on others; a new menu is built for each trigger.
            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    InspectorMenu menu = new InspectorMenu(InspectorTab.this);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        _inspector.addMouseListener(popupAdapter);
        // Also on the scroll pane, so right-clicking the empty area below the rows opens the menu
        // too.
        scInspector.addMouseListener(popupAdapter);

        // Both description views start hidden; setPropertyEditable shows one when a
        // DescriptionHolder is set.
        _pnlDesc.setVisible(false);
        _pnlDesc2.setVisible(false);

        // Bound on the tab pane and on the inspector, so Ctrl+Tab and Ctrl+Shift+Tab switch tabs
        // whether or not focus is inside the table.
        initInputMap(this);
        initInputMap(_inspector);
    }

    /**
     * プロパティの font を取得する
     *
     * @return font
     */
    public Font getPropertyFont() {
        return _inspector.getFont();
    }

    /**
     * プロパティの font を設定する
     *
     * @param f font
     */
    public void setPropertyFont(Font f) {
        // Additional property tabs receive the font only when they are created in
        // setPropertyEditable, so tabs already open keep their font.
        _inspector.setFont(f);
        _txtDesc.setFont(f);
    }

    /**
     * 説明表示状態を取得する
     *
     * @return 表示時は true
     */
    private boolean isDescVisible() {
        return _bDescVisible;
    }

    /**
     * 説明表示状態を設定する。
     *
     * @param visible 表示の場合は true
     */
    private void setDescVisible(boolean visible) {
        // Shows either the expanded panel or the collapsed bar according to the stored expand
        // state, or hides both. When expanding, the divider is restored from the saved position or
        // set to 70%.
        _bDescVisible = visible;
        if (visible) {
            if (isDescExpand()) {
                _pnlDesc.setVisible(true);
                // The description panel's parent is the split pane built in the constructor.
                JSplitPane split = (JSplitPane) _pnlDesc.getParent();
                if (_descDividerLocation == -1) {
                    split.setDividerLocation(.7);
                } else {
                    split.setDividerLocation(_descDividerLocation);
                }
            } else {
                _pnlDesc2.setVisible(true);
            }
        } else {
            _pnlDesc.setVisible(false);
            _pnlDesc2.setVisible(false);
        }
    }

    /**
     * 説明展開状態を取得する。
     *
     * @return 展開状態の場合は true
     */
    private boolean isDescExpand() {
        return _bDescExpand;
    }

    /**
     * 説明展開状態を設定する。
     *
     * @param expand 展開状態の場合は true
     */
    private void setDescExpand(boolean expand) {
        // Ignored while no description view is shown, so the expand state changes only for a
        // visible description.
        if (!isDescVisible()) {
            return;
        }
        JSplitPane split = (JSplitPane) _pnlDesc.getParent();
        // Focus is moved to the inspector before either view is hidden, so it is not left on a
        // hidden text area.
        _inspector.requestFocus();
        _bDescExpand = expand;
        if (expand) {
            _pnlDesc.setVisible(true);
            _pnlDesc2.setVisible(false);
            // Validated before the divider is set, so a proportional location is computed from the
            // laid-out height.
            split.validate();
            validate();
            if (_descDividerLocation == -1) {
                split.setDividerLocation(.7);
            } else {
                split.setDividerLocation(_descDividerLocation);
            }
        } else {
            // The position is saved before hiding because the split's listener stops recording
            // once the panel is invisible.
            _descDividerLocation = split.getDividerLocation();
            _pnlDesc.setVisible(false);
            _pnlDesc2.setVisible(true);
        }
        split.validate();
        validate();
    }

    /**
     * 入力マップを設定する。
     *
     * @param c 入力マップを設定するコンポーネント
     */
    private void initInputMap(JComponent c) {
        // Ctrl+Tab moves to the next tab and Ctrl+Shift+Tab to the previous one whenever focus is
        // inside the component.
        InputMap imap = c.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK), "TabForward");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK|KeyEvent.SHIFT_MASK), "TabBackward");
        ActionMap amap = c.getActionMap();
        amap.put("TabForward", new TabChangeAction(this, true));
        amap.put("TabBackward", new TabChangeAction(this, false));
    }

    /**
     * Inspector を取得する
     *
     * @return Inspector
     */
    public Inspector getInspector() {
        return _inspector;
    }

    /**
     * 元に戻す機能を取得
     *
     * @return 元に戻す機能
     */
    public UndoManager getUndoManager() {
        return _inspector.getUndoManager();
    }

    /**
     * 元に戻す機能を設定
     *
     * @param um 元に戻す機能
     */
    public void setUndoManager(UndoManager um) {
        _inspector.setUndoManager(um);
    }

    /**
     * 表示対象を取得する
     *
     * @return 対象
     */
    public PropertyEditable getPropertyEditable() {
        return _inspector.getPropertyEditable();
    }

    /**
     * 表示対象を設定する
     *
     * @param pe 対象
     */
    public void setPropertyEditable(PropertyEditable pe) {
        // For the same object nothing is rebuilt, so a caller that needs a rebuild must pass null
        // first, as structureChanged does.
        PropertyEditable old = _inspector.getPropertyEditable();
        if (old == pe) {
            return;
        }
        BaseObject obj = null;
        if (old != null) {
            old.removePropertyEditableListener(this);
            // The outgoing tab title is remembered so the same tab can be reselected if the new
            // object offers one with that title.
            _lastSelected = getTitleAt(getSelectedIndex());
            if (old instanceof BaseObject) {
                obj = (BaseObject) old;
                obj.removeChangeListener(this);
            }
            if (old instanceof DescriptionHolder) {
                DescriptionHolder dh = (DescriptionHolder) old;
                if (dh.getDescription() != null) {
                    dh.getDescription().removeChangeListener(this);
                }
            }
        }

        // 不要なタブを削除する
        for (int i = getTabCount() - 1; i >= 0; i--) {
            // Iterates backwards so removing index i does not shift tabs still to be visited; only
            // the basic tab remains.
            String name = getTitleAt(i);
            if (name == null || name.equals(TAB_PROPERTY)) {
                continue;
            }
            Component c = getComponentAt(i);
            if (obj != null) {
                // The additional property that created this tab is looked up on the old object by
                // display name; it releases its editor and drops its undo manager.
                AdditionalPropertyInterface prop = obj.getAdditionalPropertyByDisplayName(name);
                if (prop != null) {
                    prop.releaseEditorComponent(c);
                    prop.setUndoManager(null);
                }
            }
            // Variables views are released before the tab is removed.
            if (c instanceof ExternalVariablesView) {
                ((ExternalVariablesView) c).release();
            }
            remove(i);
        }

        // 表示設定
        if (pe != null) {
            // Registers for structure and value events; a structure change rebuilds this tab
            // through structureChanged.
            pe.addPropertyEditableListener(this);
        }
        _inspector.setPropertyEditable(pe);

        // タブ追加
        if (pe instanceof BaseObject) {

            // 追加プロパティのタブを追加する
            obj = (BaseObject) pe;
            // Also listens for the object's ChangeEvents, which stateChanged handles when the
            // object is a DescriptionHolder.
            obj.addChangeListener(this);
            Iterator it = obj.getAdditionalProperties();
            while (it.hasNext()) {
                AdditionalPropertyInterface prop = (AdditionalPropertyInterface) it.next();
                // Hidden additional properties get no tab, and neither do those whose editor is
                // null. Font and undo manager are handed over before the editor is created.
                if (prop.isVisible()) {
                    prop.setPropertyFont(getPropertyFont());
                    prop.setUndoManager(_inspector.getUndoManager());
                    Component c = prop.createEditorComponent();
                    if (c != null) {
                        addTab(prop.getDisplayName(), c);
                    }
                }
            }
        }
        // Objects with external variables get a variables tab that is selected at once. Clearing
        // _lastSelected stops the reselection at the end from switching away from it.
        if (pe instanceof ExternalVariables) {
            ExternalVariables ev = (ExternalVariables) pe;
            ExternalVariablesView view = new ExternalVariablesView(ev);
            addTab(UI.LABEL_VARIABLES, view);
            setSelectedIndex(getTabCount() - 1);
            _lastSelected = null;
        }

        // 説明設定
        if (pe instanceof DescriptionHolder) {
            DescriptionHolder dh = (DescriptionHolder) pe;
            _chkDescVisible.setEnabled(dh.canDescriptionVisible());
            // Shown only if it was hidden, so the user's expand or collapse choice carries over
            // between objects.
            if (!isDescVisible()) {
                setDescVisible(true);
            }
            Description desc = dh.getDescription();
            if (desc != null) {
                // Subscribes to the description so text changes made elsewhere are mirrored into
                // the text area.
                desc.addChangeListener(this);
                setDescriptionText(desc.getText());
                _chkDescVisible.setSelected(dh.isDescriptionVisible());
            } else {
                // Without a description the area is cleared; typing later creates one in
                // DescriptionHandler.
                setDescriptionText("");
                _chkDescVisible.setSelected(false);
            }
        } else if (isDescVisible()) {
            setDescVisible(false);
        }
        // Reapplies the current editable state to the new tabs and description controls. This also
        // replaces the checkbox enablement set above with one that also requires editability.
        doSetEditable(isEditable());

        // Reselects the previously viewed tab by title when the new object has one; otherwise the
        // selection left by the rebuild stays.
        if (_lastSelected != null) {
            int idx = indexOfTab(_lastSelected);
            if (idx != -1) {
                setSelectedIndex(idx);
            }
        }
    }

    /**
     * リスナーインターフェースの実装。
     * 構造が変更された場合は、最初から設定しなおす。
     *
     * @param e PropertyEditableEvent
     */
    public void structureChanged(PropertyEditableEvent e) {
        // Rebuilds everything by clearing and then re-setting the same object, since
        // setPropertyEditable returns early for an unchanged object.
        PropertyEditable pe = getPropertyEditable();
        setPropertyEditable(null);
        setPropertyEditable(pe);
    }

    /**
     * リスナーインターフェースの実装。
     * 値が変更されたときの処理。
     *
     * @param e PropertyEditableEvent
     */
    public void valueChanged(PropertyEditableEvent e) {
    }

    /**
     * リスナーインターフェースの実装。
     * 構造が変更された場合は、再度説明を読み取る。
     *
     * @param e  ChangeListener
     */
    public void stateChanged(ChangeEvent e) {
        // Two sources arrive here: the edited object, whose description may have been replaced,
        // and the description itself, whose text changed. Both are ignored while _bDescLock is
        // set, that is while DescriptionHandler writes typed text to the description, so typing is
        // not echoed back into the area.
        if (e.getSource() instanceof DescriptionHolder) {
            DescriptionHolder dh = (DescriptionHolder) e.getSource();
            Description desc = dh.getDescription();
            if (desc != null && !_bDescLock) {
                // Remove-then-add avoids a second subscription when the description is the one
                // already listened to.
                desc.removeChangeListener(this);
                desc.addChangeListener(this);
                setDescriptionText(desc.getText());
                _chkDescVisible.setSelected(dh.isDescriptionVisible());
            }
        } else if (e.getSource() instanceof Description) {
            if (!_bDescLock) {
                Description desc = (Description) e.getSource();
                setDescriptionText(desc.getText());
            }
        }
    }

    /**
     * 編集を中止する
     */
    public void cancelEditing() {
        // Cancels the inspector's own editor, then any edit in another table inside this tab pane
        // that holds focus, such as one on an additional property tab.
        cancelEditing(_inspector);

        // プロパティ以外がセットされていたときのため
        Component c = KeyboardFocusManager.
            getCurrentKeyboardFocusManager().getFocusOwner();
        if (c == null) {
            return;
        }
        // Only a table whose nearest InspectorTab ancestor is this instance is touched, so tables
        // of other inspectors are left alone.
        JTable table = (JTable) SwingUtilities.
            getAncestorOfClass(JTable.class, c);
        if (table != null) {
            Object obj = SwingUtilities.
                getAncestorOfClass(InspectorTab.class, table);
            if (obj == this) {
                cancelEditing(table);
            }
        }
    }

    /**
     * Discards the editor's value; nothing happens when the table is not editing.
     */
    private void cancelEditing(JTable table) {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.cancelCellEditing();
        }
    }

    /**
     * 編集を中止する
     */
    public void stopEditing() {
        // Same search as cancelEditing, but commits the edited value instead of discarding it.
        stopEditing(_inspector);

        // プロパティ以外がセットされていたときのため
        Component c = KeyboardFocusManager.
            getCurrentKeyboardFocusManager().getFocusOwner();
        if (c == null) {
            return;
        }
        JTable table = (JTable) SwingUtilities.
            getAncestorOfClass(JTable.class, c);
        if (table != null) {
            Object obj = SwingUtilities.
                getAncestorOfClass(InspectorTab.class, table);
            if (obj == this) {
                stopEditing(table);
            }
        }
    }

    /**
     * The boolean result of stopCellEditing is not checked, so an editor that rejects its value
     * stays open.
     */
    private void stopEditing(JTable table) {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

    /**
     * プロパティを直接設定する。
     *
     * @param prop プロパティ
     */
    public void setSelectedProperty(Property prop) {
        // The pending edit is discarded, the basic tab is shown and the property's value cell in
        // column 1 is selected. A property not in the model leaves the selection unchanged.
        cancelEditing();
        if (getSelectedIndex() != 0) {
            setSelectedIndex(0);
        }
        int idx = _inspector.getInspectorTableModel().indexOf(prop);
        if (idx != -1) {
            _inspector.setRowSelectionInterval(idx, idx);
            _inspector.setColumnSelectionInterval(1, 1);
        }
    }

    /**
     * フォーカスを移動する
     */
    public void requestFocus2() {
        // The basic tab focuses the inspector table. Other tabs focus the component inside any
        // nested scroll panes, so a JScrollPane wrapping a table gives the table.
        Component c = null;
        int idx = getSelectedIndex();
        if (idx == 0) {
            c = _inspector;
        } else {
            c = getSelectedComponent();
            while (c instanceof JScrollPane) {
                c = ((JScrollPane) c).getViewport().getView();
            }
        }
        assert c != null;
        c.requestFocus();
    }

    /**
     * 編集可能かどうかは取得する
     *
     * @return 編集可能な場合は true
     */
    public boolean isEditable() {
        return _inspector.isEditable();
    }

    /**
     * 編集可能を設定する。
     *
     * @param editable 可能な場合は true
     */
    public void setEditable(boolean editable) {
        // Applied only on a real change, so repeated calls do not stop editing again.
        if (editable != _inspector.isEditable()) {
            _inspector.setEditable(editable);
            doSetEditable(editable);
        }
    }

    /**
     * 編集可能を設定する。
     *
     * @param editable 可能な場合は true
     */
    private void doSetEditable(boolean editable) {
        // Commits a running edit before editability changes.
        stopEditing();
        PropertyEditable pe = getPropertyEditable();
        if (pe instanceof BaseObject) {
            BaseObject obj = (BaseObject) pe;
            Iterator it = obj.getAdditionalProperties();
            while (it.hasNext()) {
                AdditionalPropertyInterface prop = (AdditionalPropertyInterface) it.next();
                // Additional properties without a tab, because they are hidden or have no editor,
                // are skipped.
                int idx = indexOfTab(prop.getDisplayName());
                if (idx == -1) {
                    continue;
                }
                Component c = getComponentAt(idx);
                prop.setEditable(c, editable);
            }
        }
        if (pe instanceof DescriptionHolder) {
            DescriptionHolder dh = (DescriptionHolder) pe;
            // The description text stays read-only for ExternalVariables objects even when
            // editable; the checkbox needs both editability and the object's permission.
            _txtDesc.setEditable(editable && !(dh instanceof ExternalVariables));
            _chkDescVisible.setEnabled(editable && dh.canDescriptionVisible());
        }
    }

    /**
     * 説明テキストを設定する
     *
     * @param text テキスト
     */
    private void setDescriptionText(String text) {
        // _bUpdateDesc makes DescriptionHandler ignore the document events of this setText, so
        // loading text neither records an undo step nor writes back to the description.
        _bUpdateDesc = true;
        _txtDesc.setText(text);
        _bUpdateDesc = false;
    }

    /**
     * 説明エリアのサイズを取得する
     */
    public double getDescriptionSize() {
        // Returns the share of the split height below the divider; height 500 with the divider at
        // 350 gives 1 - 0.7 = 0.3.
        JSplitPane split = (JSplitPane) _pnlDesc.getParent();
        double height = split.getHeight();
        double dividerLocation = split.getDividerLocation();
        return 1.0 - dividerLocation / height;
    }

    /**
     * 説明エリアのサイズを設定する
     *
     * @param size 下部の割合
     */
    public void setDescriptionSize(double size) {
        JSplitPane split = (JSplitPane) _pnlDesc.getParent();
        // Inverse of getDescriptionSize: a size of 0.3 puts the divider at 70% of the height.
        split.setDividerLocation(1.0 - size);
    }

    /**
     * 説明ハンドラ
     */
    private class DescriptionHandler extends TextHandler
            implements FocusListener {

        /**
         * 説明
         */
        private Description _desc = null;

        /**
         * テキストの変更を行う。
         *
         * @param text テキスト
         */
        public void textChanged(String text) {
            // Runs for document edits; skipped while text is loaded programmatically.
            if (_bUpdateDesc) {
                return;
            }
            // Keeps stateChanged from reloading the area while this handler writes to the
            // description.
            _bDescLock = true;
            // _desc is null at the start of an editing session, after focus loss. The first edit
            // fetches or creates the description and records one undo step; later edits in the
            // same session only update the text.
            if (_desc == null) {
                PropertyEditable pe = getPropertyEditable();
                if (pe instanceof DescriptionHolder) {
                    // 説明がないオブジェクトに説明を設定する
                    DescriptionHolder dh = (DescriptionHolder) pe;
                    _desc = dh.getDescription();
                    if (_desc == null) {
                        // A new description comes from DescriptionFactory when the object allows
                        // showing it, otherwise it is a plain Description. It is then made visible
                        // at the default location, and the checkbox reflects the result.
                        _desc = dh.canDescriptionVisible() ?
                            DescriptionFactory.newInstance("") :
                            new Description("");
                        dh.setDescription(_desc);
                        dh.setDescriptionVisible(true);
                        dh.setDescriptionLocationToDefault();
                        _chkDescVisible.setSelected(dh.isDescriptionVisible());
                    }
                    // The clone is taken before setText below, so the recorded command holds the
                    // state from before this editing session.
                    Description old = (Description) _desc.clone();
                    UndoManager um = getUndoManager();
                    if (um != null) {
                        um.undoableEditHappened(new UndoableEditEvent(InspectorTab.this,
                                    new DescriptionChangeCommand(_desc, old)));
                    }
                }
            }
            // When the object is not a DescriptionHolder, _desc stays null and the typed text is
            // not stored.
            if (_desc != null) {
                _desc.setText(text);
            }
            _bDescLock = false;
        }

        public void focusGained(FocusEvent e) {
        }

        /**
         * Ends the editing session, so the next edit records a new undo step.
         */
        public void focusLost(FocusEvent e) {
            _desc = null;
        }
    }

}
