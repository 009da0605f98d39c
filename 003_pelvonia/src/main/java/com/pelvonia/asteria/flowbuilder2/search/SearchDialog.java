/*
 * A modal search dialog that wraps a SearchPanel above a centred OK/Cancel row. The caller calls
 * init with the current context, shows the dialog, and once the blocking setVisible(true) returns
 * it reads isOK and the panel's options. OK stores the typed string in the panel's history and
 * hides the dialog. Cancel and the Escape key both leave the result false. A static holder lets
 * one dialog be kept and fetched again.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.TextHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public class SearchDialog extends JDialog
{
    /**
     * Shared dialog, null until setInstance is called; nothing in this class assigns it otherwise.
     */
    private static SearchDialog INSTANCE = null;

    public static SearchDialog getInstance()
    {
        return INSTANCE;
    }

    public static void setInstance(SearchDialog dlg)
    {
        INSTANCE = dlg;
    }

    private boolean _bOK;
    private SearchPanel _searchPanel;
    private JButton _btnOK, _btnCancel;

    /**
     * The xfpVersion is only handed on to the SearchPanel, which copies it into every
     * SearchOptionEx it builds.
     */
    public SearchDialog(Frame frame, String title, int xfpVersion)
    {
        super(frame, title, true);

        _bOK = false;

        _btnOK = new JButton(UI.OK);
        _btnCancel = new JButton(UI.CANCEL);

        Container container = getContentPane();
        SpringLayout contentlayout = new SpringLayout();
        container.setLayout(contentlayout);

        _searchPanel = new SearchPanel(xfpVersion);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(_btnOK);
        buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPanel.add(_btnCancel);

        container.add(_searchPanel);
        container.add(buttonPanel);

        // The panel fills the content pane with 10 px margins, except at the bottom, where 50 px
        // are left for the button row.
        contentlayout.putConstraint(SpringLayout.NORTH, _searchPanel, 10, SpringLayout.NORTH, container);
        contentlayout.putConstraint(SpringLayout.WEST, _searchPanel, 10, SpringLayout.WEST, container);
        contentlayout.putConstraint(SpringLayout.EAST, _searchPanel, -10, SpringLayout.EAST, container);
        contentlayout.putConstraint(SpringLayout.SOUTH, _searchPanel, -50, SpringLayout.SOUTH, container);

        // The button row is pinned 10 px below the panel and 10 px above the pane's bottom, and
        // centred horizontally.
        contentlayout.putConstraint(SpringLayout.NORTH, buttonPanel, 10, SpringLayout.SOUTH, _searchPanel);
        contentlayout.putConstraint(SpringLayout.SOUTH, buttonPanel, -10, SpringLayout.SOUTH, container);
        contentlayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, buttonPanel, 0, SpringLayout.HORIZONTAL_CENTER, container);

        _btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The flag and the history update must come before setVisible(false), because
                // hiding a modal dialog is what releases the caller's setVisible(true) and lets it
                // read isOK.
                SearchDialog.this._bOK = true;
                SearchDialog.this._searchPanel.updateComboItems();
                SearchDialog.this.setVisible(false);
            }
        });
        _btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SearchDialog.this._bOK = false;
                SearchDialog.this.setVisible(false);
            }
        });

        //デフォルトボタンにOKボタンを設定
        getRootPane().setDefaultButton(_btnOK);

        //ESCキーで閉じる設定
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

        //"Close"というアクションが実行されたらキャンセルボタンを押すように
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // doClick sends Escape through the Cancel listener, so both paths clear _bOK and
                // hide the dialog in the same way.
                _btnCancel.doClick();
            }
        });

        //検索文字列が空のときはOKボタンを無効にする
        Component editor = _searchPanel.getSearchStringComboBox().getEditor().getEditorComponent();
        // The listener is attached only when the combo editor is a JTextField; with any other
        // editor, typing does not change the OK button's state.
        if (editor instanceof JTextField)
        {
            ((JTextField)editor).getDocument().addDocumentListener(new TextHandler()
            {
                public void textChanged(String str)
                {
                    _btnOK.setEnabled(str != null && str.length() > 0);
                }
            });
        }

        // This takes effect only when the dialog is packed or otherwise sized from its preferred
        // size.
        setPreferredSize(new Dimension(450,300));
    }

    public void init(Context c)
    {
        // The document listener reacts only to edits, so OK's enabled state is set here from the
        // text already present; the text is read first, and the panel's init does not touch the
        // string combo.
        String str = _searchPanel.getSearchString();

        _searchPanel.init(c);

        _btnOK.setEnabled(str != null && str.length() > 0);

        // Clears a result left over from an earlier showing, so that closing the window any other
        // way reads as not OK.
        _bOK = false;
    }

    public boolean isOK()
    {
        return _bOK;
    }

    public SearchPanel getSearchPanel()
    {
        return _searchPanel;
    }
}
