/*
 * Modeless, always-on-top dialog that walks a queue of search results one at a time. For each hit
 * the user can replace it, skip it, replace it and every remaining one, or stop. The queue is
 * consumed from its head: next() pops an item, asks the result pane to locate it, and fills the
 * two labels with a confirmation text and a before/after preview; the caller has to call next()
 * once after construction to show the first item. Each replacement goes through the ReplaceEngine,
 * records its status on the result and marks the pane as replacing. Closing always goes through
 * doCancel, which clears that flag and disposes the dialog.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * 置換確認ダイアログです。
 *
 * 検索結果を一行ずつ置換するかどうか確認するダイアログです。
 */
public class ReplaceConfirmDialog extends JDialog {

    private ReplaceEngine _engine;
    private SearchResultPane _pane; // 検索結果ペイン
    private LinkedList<SearchResult> _list; // 置換するアイテムのリスト
    private JLabel _lblTarget = new JLabel(); // 置換対象
    private JLabel _lblReplace = new JLabel(); // 置換後の文字列
    private JButton _btnReplace = new JButton(UI.LABEL_REPLACE);
    private JButton _btnNext = new JButton(UI.LABEL_REPLACE_NEXT);
    private JButton _btnReplaceAll = new JButton(UI.LABEL_REPLACE_ALL);
    private JButton _btnCancel = new JButton(UI.CANCEL);
    /**
     * The item currently on screen; it is null until next() has loaded one, and until then Replace
     * and Replace All do nothing.
     */
    private SearchResult _currentItem = null;

    /**
     * コンストラクタ
     *
     * @param frame メインフレーム
     * @param pane 検索結果ペイン
     * @param engine 置換エンジン
     * @param list 置換対象のリスト
     */
    public ReplaceConfirmDialog(JFrame frame, SearchResultPane pane, ReplaceEngine engine, LinkedList<SearchResult> list) {
        super(frame, UI.LABEL_REPLACE, false);
        _pane = pane;
        _engine = engine;
        _list = list;
        setAlwaysOnTop(true);
        // The window's close box is routed to doCancel, so the pane's replacing flag is reset the
        // same way as with the Cancel button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        JPanel pnlFoot = new JPanel();
        _btnReplace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_currentItem == null) {
                    return;
                }
                doReplace(_currentItem);
                // After a replacement the dialog moves to the next item, or closes when the queue
                // is empty.
                if (_list.size() > 0) {
                    next();
                } else {
                    doCancel();
                }
            }
        });
        _btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_list.size() > 0) {
                    next();
                } else {
                    doCancel();
                }
            }
        });
        _btnReplaceAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_currentItem == null) {
                    return;
                }
                doReplace(_currentItem);
                // The remaining items are replaced straight from the queue without the pane search
                // done in next(), so none of them is marked NOT_FOUND here.
                while (_list.size() > 0) {
                    SearchResult sr = _list.removeFirst();
                    doReplace(sr);
                }
                doCancel();
            }
        });
        _btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        pnlFoot.add(_btnReplace);
        pnlFoot.add(_btnNext);
        pnlFoot.add(_btnReplaceAll);
        pnlFoot.add(_btnCancel);

        SpringLayout layout = new SpringLayout();
        JPanel pnlMain = new JPanel(layout);
        // The labels take the button row's preferred size, which makes them as wide as all four
        // buttons together.
        Dimension d = pnlFoot.getPreferredSize();

        // ラベルの高さはボタン行の二倍にする
        d.height *= 2;
        _lblTarget.setPreferredSize(d);
        _lblTarget.setIconTextGap(10);
        _lblTarget.setBorder(new EmptyBorder(20, 20, 20, 20));
        _lblReplace.setPreferredSize(d);
        _lblReplace.setBorder(new EmptyBorder(10, 10, 10, 10));

        pnlMain.add(_lblTarget);
        pnlMain.add(_lblReplace);
        SpringLayoutUtil.makeCompactGrid(layout, pnlMain, 2, 1, 5, 5, 5, 5);

        getContentPane().add(pnlMain);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(frame);
        d = getPreferredSize();
        setMinimumSize(d);
    }

    /**
     * Runs one replacement and stores the engine's status on the result; the pane flag is set on
     * every call and stays on until doCancel clears it.
     */
    private void doReplace(SearchResult sr) {
        ReplaceStatus status = _engine.execute(sr);
        sr.setReplaceStatus(status);
        _pane.setInReplacing(true);
    }

    private void doCancel() {
        _pane.setInReplacing(false);
        setVisible(false);
        dispose();
    }

    /**
     * 置換対象リストの先頭を取り出して画面に表示します。
     */
    public void next() {
        if (_list.size() == 0) {
            return;
        }

        // The item is removed from the queue before it is searched, so it is not revisited even
        // when it is not found.
        _currentItem = _list.removeFirst();
        // The pane search starts from the engine's root context. On a miss the item is marked
        // NOT_FOUND and the method moves straight on to the following item, or closes the dialog
        // once the queue is empty.
        boolean bFound = _pane.search(_engine.getRootContext(), _currentItem);
        if (bFound) {
            _lblTarget.setIcon(getIcon(_currentItem));
            _lblTarget.setText(getConfirmString(_currentItem));
            _lblReplace.setText(getReplaceString(_currentItem));
        } else {
            _currentItem.setReplaceStatus(ReplaceStatus.NOT_FOUND);
            if (_list.size() > 0) {
                next();
            } else {
                doCancel();
            }
        }
    }

    /**
     * Entries without a first object name, and flow or function variables, get a project, flow,
     * function library or function icon depending on which names are set, or no icon at all. Every
     * other entry uses the icon registered for its object type.
     */
    private static Icon getIcon(SearchResult sr) {
        if (sr.getObjectName1() == null
            || SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())
            || SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
            if (sr.isProject()) {
                if (sr.getFlowName() == null) {
                    return IconConstants.getImageIcon("newproject.png");
                } else {
                    return IconConstants.getImageIcon("newflow.png");
                }
            } else if (sr.isFunctionLib()) {
                if (sr.getFunctionName() == null) {
                    return IconConstants.getImageIcon("newfunclib.png");
                } else {
                    return IconConstants.getImageIcon("newfunction.png");
                }
            }
            return null;
        }

        Application app = Application.getInstance();
        BaseObjectManager bm = null;
        // Hits outside a function library that have no second object name are looked up among
        // components; all other hits are looked up among functions.
        if (!sr.isFunctionLib() && sr.getObjectName2() == null) {
            bm = app.getComponentManager();
        } else {
            bm = app.getFunctionManager();
        }
        BaseObjectMetaData meta = bm.getMetaDataByDisplayName(sr.getObjectType());
        if (meta != null) {
            return meta.getIcon();
        }
        return null;
    }

    /**
     * Builds the confirmation text from message 2305, filled with a type label, an object name and
     * the display property name. For example, a hit with object names "A" and "B" shows "B" with
     * the function label, while a hit with only "A" outside a function library shows "A" with the
     * component label.
     */
    private String getConfirmString(SearchResult sr) {
        int code = 2305; // 置換確認メッセージ
        String type = null;
        String name = null;
        String prop = SearchUtil.getDisplayPropertyName(sr);
        if (SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
            // フロー変数
            type = UI.LABEL_FLOW_VARIABLES;
            name = sr.getObjectName1();
        } else if (SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
            // ファンクションライブラリ/ファンクション変数
            type = UI.LABEL_FUNCTION_VARIABLES;
            name = sr.getObjectName1();
        } else if (sr.getObjectName1() == null) {
            // ノード以外のコンポーネント
            if (sr.isProject()) {
                if (sr.getFlowName() != null) {
                    type = UI.LABEL_FLOW;
                    name = sr.getFlowName();
                } else {
                    type = UI.LABEL_PROJECT;
                    name = sr.getProjectName();
                }
            } else if (sr.isFunctionLib()) {
                if (sr.getFunctionName() != null) {
                    type = UI.LABEL_COMPOSITE_FUNCTION;
                    name = sr.getFunctionName();
                } else {
                    type = UI.LABEL_FUNCTIONLIB;
                    name = sr.getFunctionLibName();
                }
            }
        } else {
            name = ((sr.getObjectName2() != null) ? sr.getObjectName2() : sr.getObjectName1());
            type = (sr.isFunctionLib() || sr.getObjectName2() != null) ? UI.LABEL_FUNCTION : UI.LABEL_COMPONENT;
        }
        String msg = BuilderInfo.getInstance().getFormatString(code, type, name, prop);
        // Line breaks become <br> inside <html>, so the JLabel shows the message on several lines.
        msg = "<html>" + msg.replaceAll("\n", "<br>") + "</html>";
        return msg;
    }

    private String getReplaceString(SearchResult sr) {
        // Both the current value and the engine's replacement of it are shortened to the dialog
        // width before being put into message 2312.
        String before = truncateStr(sr.getValue());
        String after = truncateStr(_engine.replace(sr.getValue()));
        String msg = BuilderInfo.getInstance().getFormatString(2312, before, after);
        msg = "<html>" + msg.replaceAll("\n", "<br>") + "</html>";
        return msg;
    }

    /**
     * 指定された文字列をダイアログ幅に応じて省略する。
     *
     * @param str target
     * @return 省略後文字列
     */
    private String truncateStr(String str) {
        FontMetrics metrics = getFontMetrics(getFont());
        // The limit follows whatever width the dialog has when next() runs, minus 30 pixels of
        // margin.
        final int maxWidth = this.getWidth() -30; // 左右余白分を引く

        int w = 0;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Tabs are measured and shown as spaces; the first CR or LF ends the text with "...".
            if (c == '\t') {
                c = ' ';
            } else if (c == '\r' || c == '\n') {
                buf.append("...");
                break;
            }
            w += metrics.charWidth(c);
            // Once the running width passes the limit, the current character is dropped and "..."
            // is appended. For example, a dialog width of 330 gives a 300-pixel limit; with
            // 10-pixel characters the 31st character brings the total to 310, so the result is 30
            // characters plus "...". The ellipsis itself is not measured.
            if (w > maxWidth) {
                buf.append("...");
                break;
            }
            buf.append(c);
        }
        return buf.toString();
    }

}
