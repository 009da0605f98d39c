/*
 * Lets the user reorder the links attached to one connector and reports the chosen order back. The
 * constructor fills a list model with the connector's links, inserting NONE placeholder rows so
 * each link sits at its helper position, and puts a numbered label on each link line in the grid
 * panel. Moving a row swaps two model entries, then calcLineNumber renumbers every label from its
 * row, highlights the selected link and repaints the panel. After the modal dialog hides, callers
 * use isOK to learn whether OK was pressed and the order changed, and getLinkOrderList to read the
 * new order, with null for each placeholder row.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.function.FunctionInputConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.line.LinkLine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 連線優先順序設定對話框
 *
 */
public class LinkOrderDialog extends JDialog
{
    /**
     * Text of a placeholder row for an empty slot; the renderer, calcLineNumber and
     * getLinkOrderList treat rows holding it as gaps.
     */
    private static final String NONE = UI.LABEL_NONE2;
	
    private Connector _connector;
    private GridPanel _panel;
    /**
     * Set only by the OK and Cancel actions; Escape runs the Cancel action, so it ends false in
     * that case too.
     */
    private boolean _bOK;
    private JList _list;
    /**
     * Holds Link objects and NONE strings; the zero-based row of a Link is its new order position.
     */
    private DefaultListModel _model = new DefaultListModel();
    private JButton _btnUp;
    private JButton _btnDown;
    
    /**
     * Font.decode(null) yields the default font; the bold copy marks the selected link's label.
     */
    private Font NORMAL_FONT = Font.decode(null);
    private Font BOLD_FONT = NORMAL_FONT.deriveFont(Font.BOLD);
    
    /**
     * constructor
     */
    public LinkOrderDialog(GridPanel panel, Connector con, String title)
    {
        // Modal, so a caller that shows the dialog blocks until OK or Cancel hides it; the panel's
        // window must be a JFrame for the cast to succeed.
        super((JFrame)SwingUtilities.getWindowAncestor(panel), title, true);
        _panel = panel;
        _connector = con;
        
        getContentPane().setLayout(new BorderLayout());
        
        // 左邊捲軸可選清單控制項
        LinkRenderer renderer = new LinkRenderer();
        
        // Next free model row; it runs ahead of i once placeholders are inserted.
        int modelIndex = 0; // 串列索引(實際選項的位置)
        for (int i=0; i<con.getLinkCount(); i++)
        {
            Link link = con.getLink(i);
            int helperIndex = con.getHelperIndexOf(link);
            // A helper index gives the link a slot other than its position, and NONE rows pad the
            // model up to that slot. Example: a first link with helper index 2 leaves rows 0 and 1
            // as NONE, lands at row 2, and modelIndex becomes 3. If the helper index is below
            // modelIndex, no padding is added and the link takes the next row.
            if (helperIndex != -1) // 原始的順序會被更改的狀況
            {
                for (; modelIndex<helperIndex; modelIndex++)
                    _model.addElement(NONE);
            }
            else
            {
                // Without a helper index the label number comes from the link's own position i.
                helperIndex = i;
            }
            _model.addElement(con.getLink(i));
            modelIndex++;
            LinkLine line = link.getLinkLine();
            // Labels are one-based, so a link in slot 2 shows "3".
            LinkLine.Label label = new LinkLine.Label(Integer.toString(helperIndex + 1));
            label.setFont(NORMAL_FONT);
            label.setBackground(Color.blue);
            label.setForeground(Color.white);
            line.setLabel(label);
        }
        
        // 例外狀況：如果是 funaction 的 inputconnector
        if (con instanceof FunctionInputConnector && con.getAcceptLinkCount() != -1 &&
        		_model.getSize() < con.getAcceptLinkCount())
		{
        	// A function input with a fixed accepted count gets trailing NONE rows until the list
        	// has exactly that many slots, so links can be moved into empty trailing slots; two
        	// links with an accepted count of 4 give two placeholders. A count of -1 skips this.
        	while (_model.getSize() != con.getAcceptLinkCount())
        		_model.addElement(NONE);
		}
       
        // Repaint so the new labels appear on the canvas.
        _panel.repaint(); // 強制更新
        
        _list = new JList(_model);
        _list.setVisibleRowCount(4);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setCellRenderer(renderer);
        BaseObject obj = con.getOwnerObject();
        // Row height follows the owner object's icon height when one exists.
        if (obj != null && obj.getDefaultIcon() != null)
            _list.setFixedCellHeight(obj.getDefaultIcon().getIconHeight());
        // 設定項目選取事件
        _list.addListSelectionListener(new ListSelectionListener()
        {
            // Each selection change re-evaluates the buttons and relabels, so the highlighted
            // label follows the selection.
            public void valueChanged(ListSelectionEvent e)
            {
                calcButtonEnabled();
                calcLineNumber();
            }
        });
        
        // 左邊捲軸與右邊按鈕面板
        JPanel pnlMain = new JPanel(new BorderLayout());
        
        // 右邊按鈕面板
        JPanel pnlButtons = new JPanel();
        pnlButtons.setLayout(new BoxLayout(pnlButtons, BoxLayout.Y_AXIS));
        Insets margin = new Insets(2, 2, 2, 2);
        // 上移按鈕
        _btnUp = new JButton();
        _btnUp.setMargin(margin);
        _btnUp.setAction(new AbstractAction(null, IconConstants.getImageIcon("move_up16.png")) // Ctrl + Up
        {
            public void actionPerformed(ActionEvent e)
            {
            	// When fired from the list's Ctrl+Up binding rather than the button, the selected
            	// index is incremented before use. Row 0 cannot move up, so idx <= 0 returns.
            	int idx = _list.getSelectedIndex();
            	if (e.getSource() == _list) // Ctrl + Up
            		idx ++; 
                if (idx <= 0) return;
                int idx2 = idx - 1;
                // Order matters: swap the rows, renumber labels from the new positions, then
                // reselect the moved row at idx2, which fires the selection listener again.
                swap(idx, idx2);
                calcLineNumber();
                _list.setSelectedIndex(idx2);
            }
        });
        // 下移按鈕
        _btnDown = new JButton();
        _btnDown.setMargin(margin);
        _btnDown.setAction(new AbstractAction(null, IconConstants.getImageIcon("move_down16.png")) // Ctrl + Down
        {
            public void actionPerformed(ActionEvent e)
            {
            	// Mirror of moving up: from the Ctrl+Down binding the index is decremented first,
            	// and the last row cannot move down.
            	int idx = _list.getSelectedIndex();
            	if (e.getSource() == _list) // Ctrl + Down
            		idx --; 
                if (idx >= _model.getSize() - 1) return;
                int idx2 = idx + 1;
                swap(idx, idx2);
                calcLineNumber();
                _list.setSelectedIndex(idx2);
            }
        });
        pnlButtons.add(_btnUp);
        pnlButtons.add(_btnDown);
        
        pnlMain.add(new JScrollPane(_list), BorderLayout.CENTER);
        pnlMain.add(pnlButtons, BorderLayout.EAST);
        getContentPane().add(pnlMain, BorderLayout.CENTER);
        
        // 確定與取消按鈕面板
        JPanel pnlFoot = new JPanel(new FlowLayout());
        // 確定按鈕
        JButton btnOK = new JButton();
        btnOK.setAction(new AbstractAction(UI.OK)
        {
            public void actionPerformed(ActionEvent e)
            {
                // OK only records acceptance and hides the dialog; nothing is applied to the
                // connector here.
                _bOK = true;
                setVisible(false);
            }
        });
        // 取消按鈕
        JButton btnCancel = new JButton();
        btnCancel.setAction(new AbstractAction(UI.CANCEL)
        {
            public void actionPerformed(ActionEvent e)
            {
                _bOK = false;
                setVisible(false);
            }
        });
        pnlFoot.add(btnOK);
        pnlFoot.add(btnCancel);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        
        // 設定鍵盤快捷鍵循等與對話框鍵盤快捷鍵
        _list.setSelectedIndex(0);
        // Enter triggers OK through the default button.
        getRootPane().setDefaultButton(btnOK);
        
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        imap = _list.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The final true binds these to key release, and the list's input map makes them act only
        // while the list or a descendant has focus.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK, true), "MoveUp");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK, true), "MoveDown");
        ActionMap amap = getRootPane().getActionMap();
        // Escape runs the same action as Cancel, leaving _bOK false.
        amap.put("Close", btnCancel.getAction());
        amap = _list.getActionMap();
        amap.put("MoveUp", _btnUp.getAction());
        amap.put("MoveDown", _btnDown.getAction());
        
        pack();
    }
    
    /** 計算上移與下移按鈕是否啟用 */
    private void calcButtonEnabled()
    {
        // Up is disabled on the first row, Down on the last.
        int idx = _list.getSelectedIndex();
        _btnUp.setEnabled(idx != 0);
        _btnDown.setEnabled(idx < _model.getSize() - 1);
    }
    
    /**
     * Walks every row, sets each Link's label to its one-based row number, and paints the selected
     * link red and bold, others blue and normal; NONE rows are skipped, so their numbers leave
     * gaps. For [NONE, A, B], A shows "2" and B shows "3".
     */
    private void calcLineNumber()	
    {
        Link link = null;
        Object o = _list.getSelectedValue();
        if (o instanceof Link)
            link = (Link) o;
        for (int i=0; i<_model.getSize(); i++)
        {
            o = _model.get(i);
            if (o instanceof Link)
            {
                Link link2 = (Link) o;
                LinkLine line = link2.getLinkLine();
                LinkLine.Label label = line.getLabel();
                label.setText(Integer.toString(i + 1));
                if (link == link2)
                {
                    label.setBackground(Color.red);
                    label.setFont(BOLD_FONT);
                }
                else
                {
                	label.setBackground(Color.blue);
                    label.setFont(NORMAL_FONT);
                }
                
            }
        }
        
        _panel.repaint(); // 強制更新
    }
    
    /**
     * 對調索引
     * 
     * @param idx1
     *            position 1
     * @param idx2
     *            position 2
     */
    private void swap(int idx1, int idx2)
    {
        // DefaultListModel.set returns the replaced element, so two sets exchange the entries.
        // swap(0,1) on [A,B]: o = B, set(0,B) returns A, set(1,A) gives [B,A].
        Object o = _model.get(idx2);
        o = _model.set(idx1, o);
        _model.set(idx2, o);
    }
    
    /**
     * 是否按下確定
     * 
     * @return 是否按下確定
     */
    public boolean isOK()
    {
        // True only when OK was pressed and the model's order differs from the connector's current
        // one.
        if (!_bOK) return false;
        // With an accepted count of -1, each row is compared by identity to the connector's link
        // at the same index; the first mismatch reports a change.
        if (_connector.getAcceptLinkCount() == -1)
        {
            // 陣列
            for (int i=0; i<_model.getSize(); i++)
            {
                Link l1 = (Link) _model.get(i);
                Link l2 = _connector.getLink(i);
                if (l1 != l2) return true;
            }
        }
        else
        {
            // 非陣列
            int idx = 0;// 舊的索引
            // For a fixed count, Link rows are matched in turn against the connector's links
            // through the separate counter idx, and a change is also reported when a link's helper
            // index differs from its row, so moving a link into a gap counts even when the link
            // sequence is unchanged.
            for (int i=0; i<_model.getSize(); i++)
            {
                Object o = _model.get(i);
                if (o instanceof Link)
                {
                    Link l1 = (Link) o;
                    Link l2 = _connector.getLink(idx++);
                    if (l1 != l2) return true;
                    if (_connector.getHelperIndexOf(l2) != i)
                        return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 取得連線串列
     * 
     * @return a list of {@link Link} or null
     */
    public List getLinkOrderList()
    {
        // One entry per row, null for placeholders, so list positions match slot positions.
        ArrayList list = new ArrayList(_model.getSize());
        
        for (int i=0; i<_model.getSize(); i++)
        {
            Object o = _model.get(i);
            if (o instanceof Link)
            {
                list.add(o);
            }
            else
            {
                list.add(null);
            }
        }
        
        return list;
    }
    
    /**
     * Paints a wrapped icon centered in a fixed box so mapper item icons of any size line up; with
     * no icon set it paints nothing.
     */
    private static class CenterIcon implements Icon
    {
        private int _height;
        private int _width;
        private Icon _icon = null;
        
        public CenterIcon(int h, int w)
        {
            _height = h;
            _width = w;
        }
        
        public Icon getIcon()
        {
            return _icon;
        }
        
        public void setIcon(Icon icon)
        {
            _icon = icon;
        }
        
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            if (_icon != null)
            {
                // Offsets are half the spare space: a 16x16 icon in the 32x32 box is drawn 8
                // pixels in from the left and top.
                x += (_width - _icon.getIconWidth()) / 2;
                y += (_height - _icon.getIconHeight()) / 2;
                _icon.paintIcon(c, g, x, y);
            }
        }
        
        public int getIconWidth()
        {
            return _height;
        }
        
        public int getIconHeight()
        {
            return _width;
        }
    }
    
    /** 左邊捲軸控制項所需要的處理類別 */
    private class LinkRenderer extends DefaultListCellRenderer
    {
        /**
         * One instance is reused for every cell; its inner icon is replaced on each call.
         */
        private CenterIcon _centerIcon = new CenterIcon(32, 32);
        
        /**
         * (non Javadoc)
         * 
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
         *      java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            Component ret = super.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
            if (value instanceof Link)
            {
                Link link = (Link) value;
                // Shows the connector at the other end of the link: the end connector when this
                // connector is an output, otherwise the start connector.
                Connector con = _connector.isOutputConnector() ? link
                        .getEndConnector() : link.getStartConnector();
                this.setText(con.getPresentationName());
                Icon icon = null;
                
                // The icon comes from the other connector's owner object; a mapper connector
                // without an owner falls back to its item's icon centered in the 32x32 box, and
                // otherwise no icon is set.
                BaseObject obj = con.getOwnerObject();
                if (obj != null)
                {
                    icon = obj.getDefaultIcon();
                }
                else if (con instanceof MapperConnector)
                {
                    MappingItemWrapper item = ((MapperConnector) con)
                            .getOwnerItem();
                    if (item != null && item.getItem() != null)
                    {
                        _centerIcon.setIcon(item.getItem().getIcon());
                        icon = _centerIcon;
                    }
                }
                this.setIcon(icon);
            }
            // Rows that are not Link, such as NONE, keep the default rendering of the value's
            // text.
            return ret;
        }
    }
}
