/*
 * JDialog with helpers for centring, first focus, default, cancel and help buttons, and size
 * limits. Its root pane is MyRootPane, which clamps each reshape to the minimum and maximum dialog
 * sizes and then resizes the whole dialog to match. show centres the dialog at its current size,
 * so it should already be sized, for example by pack. The cancel and help helpers bind Escape and
 * F1 on the root pane to a ButtonLink that clicks the chosen button.
 */
package com.pelvonia.asteria.usutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog 用にサイズ指定や、デフォルトボタン、キャンセルボタン設定メソッドが追加された JDialog。
 */
public class DefaultDialog extends JDialog {
    /**
     * When set before show, this component is asked for focus once the window opens.
     */
    private Component initialFocusComponent;
    /**
     * Either null for no limit, a real size, or the USE_PREFERRED_SIZE instance.
     */
    private Dimension minimumSize;
    private Dimension maximumSize;

    /**
     * 推奨サイズを使うことを示すダイアログサイズの設定値
     */
    public static final Dimension USE_PREFERRED_SIZE = new Dimension(-1, -1);

    public DefaultDialog(Frame owner) {
        super(owner);
    }

    /**
     * モダルではないダイアログを作成する。
     * 
     * @param owner
     *            フレーム
     * @param title
     *            タイトル
     */
    public DefaultDialog(Frame owner, String title) {
        super(owner, title);
    }
    
    /**
     * コンストラクタです。
     * @param owner
     * @param title
     * @param modal
     */
    public DefaultDialog( Frame owner, String title, boolean modal )
    {
    	super( owner, title, modal );
    }

    /**
     * 自分が属するフレームにアイコンをセットする。
     * 
     * @param icon
     *            アイコン
     */
    public void setIconImage(ImageIcon icon) {
        // A null icon passes null on to the parent frame.
        setIconImage(icon != null ? icon.getImage() : null);
    }

    /**
     * 自分が属するフレームにアイコンをセットする。
     * 
     * @param image
     */
    public void setIconImage(Image image) {
        ((Frame) getParent()).setIconImage(image);
    }

    /**
     * 画面中央に配置し、初期フォーカスを設定してから表示する。
     */
    public void show() {
        // Centring uses the current size, so a dialog shown before it is sized is placed by its
        // top-left corner only.
        centerOnScreen();
        if (initialFocusComponent != null) {
            // windowOpened fires only on the first display, so the focus request applies to the
            // first showing.
            addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    initialFocusComponent.requestFocus();
                }
            });
        }
        super.show();
    }

    /**
     * 最小サイズを取得する。USE_PREFERRED_SIZE の場合は推奨サイズを返す。
     * 
     * @return minimum size
     */
    protected Dimension getMinimumDialogSize() {
        if (minimumSize != null && minimumSize == USE_PREFERRED_SIZE)
            return getPreferredSize();
        return minimumSize;
    }

    /**
     * 最小サイズを設定する。
     * 
     * @param d
     */
    public void setMinimumDialogSize(Dimension d) {
        minimumSize = d;
    }

    /**
     * 最大サイズを取得する。
     * 
     * @return 最大サイズ
     */
    protected Dimension getMaximumDialogSize() {
        if (maximumSize != null && maximumSize == USE_PREFERRED_SIZE)
            return getPreferredSize();
        return maximumSize;
    }

    /**
     * 最大サイズを設定する。
     * 
     * @param d
     *            サイズ
     */
    public void setMaximumDialogSize(Dimension d) {
        maximumSize = d;
    }

    /**
     * デフォルト設定をキャンセルする。
     * 
     * @param container
     */
    private void disableDefaults(Container container) {
        // Walks every nested container, clearing default capability on all buttons so only the one
        // chosen later can react to Enter.
        Component[] components = container.getComponents();
        if (components != null)
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof JButton)
                    ((JButton) components[i]).setDefaultCapable(false);
                if (components[i] instanceof Container)
                    disableDefaults((Container) components[i]);
            }
    }

    /**
     * デフォルトボタンを設定する。
     * 
     * @param button
     *            ボタン
     */
    public void setDefaultButton(JButton button) {
        // A null button leaves the current default and all buttons unchanged.
        if (button != null) {
            disableDefaults(this);
            button.setDefaultCapable(true);
            getRootPane().setDefaultButton(button);
            // Remove the Enter binding from the text field keymap
            JTextField jtxt = new JTextField();
            // The throwaway text field is made only to reach its keymap; the field itself is not
            // kept.
            jtxt.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        }
    }

    /**
     * Escape キーでボタンを押すように設定する。
     * 
     * @param button
     *            ボタン
     */
    public void setCancelButton(JButton button) {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape work wherever focus sits inside the
        // dialog; doClick runs the button's own listeners.
        ButtonLink buttonLink = new ButtonLink(button);
        getRootPane().registerKeyboardAction(buttonLink, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * F1 キーでボタンを押すように設定する。
     * 
     * @param button
     *            ボタン
     */
    public void setHelpButton(JButton button) {
        ButtonLink buttonLink = new ButtonLink(button);
        getRootPane().registerKeyboardAction(buttonLink, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * ダイアログを画面中央へ移動する。
     */
    private void centerOnScreen() {
        Rectangle rectangle = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Dimension dimension = getSize();
        // Example: a 1920x1080 screen and a 400x300 dialog give the location (760, 390).
        setLocation(rectangle.x + (rectangle.width - dimension.width) / 2, rectangle.y + (rectangle.height - dimension.height) / 2);
    }

    /**
     * root pane を作成する。
     * @return pane
     */
    protected JRootPane createRootPane() {
        // JDialog calls this while it is being built, so every DefaultDialog gets the
        // size-clamping pane.
        return new MyRootPane(this);
    }
    
    /**
     * ダイアログのサイズを最小・最大サイズに制限する root pane
     * 
     */
    class MyRootPane extends JRootPane {
        private DefaultDialog dialog;
        /**
         * Gap between dialog size and pane size, learned on the first reshape; -1 means not yet
         * measured.
         */
        private int deltaX, deltaY;

        /**
         * コンストラクタ
         * @param dlg
         */
        public MyRootPane(DefaultDialog dlg) {
            dialog = dlg;
            deltaX = deltaY = -1;
        }

        /**
         * サイズを最小・最大サイズの範囲に収め、ダイアログのサイズを合わせる。
         * @param x
         * @param y
         * @param width
         * @param height
         */
        public void reshape(int x, int y, int width, int height) {
            if (!DefaultDialog.this.isResizable())
                super.reshape(x, y, width, height);
            // The limits are read on every reshape, so changes through the setters take effect on
            // the next resize.
            Dimension dlgMin = dialog.getMinimumDialogSize();
            Dimension dlgMax = dialog.getMaximumDialogSize();
            Dimension dlgCur = dialog.getSize();
            if (deltaX == -1) {
                // Example: a 410x330 dialog around a 400x300 pane gives deltas of 10 and 30.
                deltaX = dlgCur.width - width;
                deltaY = dlgCur.height - height;
            }
            // The minimum is applied before the maximum, so if they conflict the maximum wins.
            if (dlgMin != null && (width < dlgMin.width || height < dlgMin.height)) {
                if (width < dlgMin.width)
                    width = dlgMin.width;
                if (height < dlgMin.height)
                    height = dlgMin.height;
            }
            if (dlgMax != null && (width > dlgMax.width || height > dlgMax.height)) {
                if (width > dlgMax.width)
                    width = dlgMax.width;
                if (height > dlgMax.height)
                    height = dlgMax.height;
            }
            super.reshape(x, y, width, height);
            // With a minimum of 300x200 and deltas of 10 and 30, a request for 250x250 makes the
            // pane 300x250 and the dialog 310x280.
            dialog.setSize(width + deltaX, height + deltaY);
        }
    }

    /**
     * アクションをボタンのクリックに結び付ける。
     */
    protected class ButtonLink implements ActionListener {
        /**
         * The button clicked whenever the bound key stroke fires.
         */
        private JButton button;

        /**
         * ボタンをクリックする。
         * @param actionEvent
         */
        public void actionPerformed(ActionEvent actionEvent) {
            button.doClick();
        }

        /**
         * ボタンの設定。
         * @param button
         */
        protected ButtonLink(JButton button) {
            this.button = button;
        }
    }
    
    /**
     * ダイアログ開始時にフォーカスを合わせる Component を取得する。
     * @return Initial Focus Component
     */
    public Component getInitialFocusComponent() {
        return initialFocusComponent;
    }

    /**
     * 初期フォーカスを設定する。
     * @param initialFocusComponent
     */
    public void setInitialFocusComponent(Component initialFocusComponent) {
        this.initialFocusComponent = initialFocusComponent;
    }
}
