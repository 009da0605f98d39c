package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * FlowBuilder의 메뉴, 컴포넌트 등 특정 항목을 선택한 이후 속성 설정을 위한 대화상자를 제공한다.
 * 확인/취소 버튼 및 모달 대화상자 등의 표준적인 기능을 위해 사용한다.
 */
public abstract class DialogBase extends JDialog implements KeyListener {

    /**
     * 대화상자의 Component 값을 저장한다.
     */
    private Map _map = new HashMap();

    /**
     * 대화상자 Component를 배치하는 레이아웃 패널
     */
    private JPanel _content;

    /**
     * 대화상자를 닫는 확인/취소 버튼
     */
    private JButton _okButton;
    private JButton _cancelButton;

    /**
     * 확인버튼을 누른 경우(<code>true</code>), 취소버튼(<code>false</code>).
     */
    private boolean _bOK = false;

    /**
     * 지정된 대화상자를 생성한다.
     * 
     * @param parent 부모 프레임
     * @param title 대화상자 제목
     */
    public DialogBase(JFrame parent, String title) {
        // true makes the dialog modal, so setVisible(true) blocks until it is disposed and isOK()
        // can then be read.
        super(parent, title, true);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        GridBagLayout gridbag = new GridBagLayout();
        _content = new JPanel(gridbag);
        _content.setBorder(new EmptyBorder(5, 5, 5, 5));

        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(_content, BorderLayout.CENTER);

        JPanel buttons = new JPanel();

        _okButton = new JButton(UI.OK);
        // Pressing Enter in the dialog triggers the OK button.
        this.getRootPane().setDefaultButton(_okButton);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog stays open when doOkAction returns false. _bOK is set only when it
                // closes through OK.
                if (doOkAction(e)) {
                    _bOK = true;
                    dispose();
                }
            }
        });

        _cancelButton = new JButton(UI.CANCEL);
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel, Escape and the window's close button all leave _bOK false.
                dispose();
            }
        });

        buttons.add(_okButton);
        buttons.add(_cancelButton);

        this.getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * 대화상자 설정 항목을 배치하는 표시 영역을 반환한다.
     * 
     * @return 레이아웃 패널
     */
    protected JPanel getContent() {
        return _content;
    }

    /**
     * 대화상자 크기를 계산하고 부모 창 기준으로 위치를 정한다.
     */
    protected void setup() {
        // Call after all fields are added, because pack sizes the dialog to its current contents.
        this.pack();
        this.setLocationRelativeTo(this.getOwner());
    }

    /**
     * 주어진 GUI 구성요소를 기본 속성으로 추가한다.
     */
    public void addFieldComponent(String name, Component compo) {

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = GridBagConstraints.RELATIVE;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.WEST;

        this.addFieldComponent(name, compo, gc);
    }

    /**
     * 주어진 구성요소를 지정된 속성으로 추가한다.
     */
    public void addFieldComponent(String name, Component compo, GridBagConstraints gc) {

        // The name serves as both the lookup key and the label text.
        _map.put(name, compo);
        // Escape is detected through a listener on each field component, not on the dialog itself.
        compo.addKeyListener(this);

        GridBagLayout gridbag = (GridBagLayout)_content.getLayout();
        GridBagConstraints lgc = new GridBagConstraints();

        JLabel label = new JLabel(name);
        // Labels sit in column 0. The default field constraints place the component next to its
        // label and end the row with REMAINDER, giving one field per row.
        lgc.gridx = 0;
        lgc.gridwidth = 1;
        lgc.anchor = GridBagConstraints.WEST;

        gridbag.setConstraints(label, lgc);
        _content.add(label);

        gridbag.setConstraints(compo, gc);
        _content.add(compo);
    }

    /**
     * 지정된 이름의 컴포넌트를 반환한다.
     * 
     * @param name 이름
     * @return 컴포넌트
     */
    public Component getFieldComponent(String name) {
        return (Component)_map.get(name);
    }

    /**
     * Detaches the key listener from every registered field and empties the map before releasing
     * the window.
     */
    public void dispose() {

        Iterator it = _map.values().iterator();

        while (it.hasNext()) {
            Component c = (Component)it.next();
            c.removeKeyListener(this);
        }

        _map.clear();

        super.dispose();
    }

    protected JButton getOkButton() {
        return _okButton;
    }

    protected JButton getCancelButton() {
        return _cancelButton;
    }

    public boolean isOK() {
        return _bOK;
    }

    /**
     * 각각의 대화상자에 따른 확인버튼이 지정하는 동작을 구현한다.
     * 
     * @param e 이벤트
     * @return 대화상자를 닫을 경우 <code>true</code>
     */
    protected abstract boolean doOkAction(ActionEvent e);

    //
    // KeyListener
    // 

    public void keyReleased(KeyEvent e) {

        // Escape closes the dialog the same way as Cancel.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dispose();
        }
    }

    public void keyPressed(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}
}
