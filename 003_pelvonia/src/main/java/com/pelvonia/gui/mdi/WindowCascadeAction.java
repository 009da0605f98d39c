package com.pelvonia.gui.mdi;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * ウインドウを重ねたメニュー項目です。
 *
 */
public class WindowCascadeAction extends AbstractWindowAction {

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public WindowCascadeAction(JDesktopPane desktop) {
        super(desktop);
        String name = RESOURCE.getString("WindowMenu.CASCADE");
        int n = KeyEvent.VK_C;
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    /**
     * インターナルフレームを重ねた状態にするための計算を行います。
     *
     * @param frames フレームリスト
     */
    protected void doAction(JInternalFrame[] frames) {
        JDesktopPane desktop = getDesktop();

        int frameHeight = frames[0].getHeight();
        int contentHeight = frames[0].getContentPane().getHeight();
        // The title-bar height is taken from the first frame only. A 300-high frame with 276 of
        // content gives 24, so titleWidth is 96; after the margin, the step is 29 and the width is
        // 101.
        int titleHeight = frameHeight - contentHeight;
        int titleWidth = titleHeight * 4;  // just a guess--no idea how wide the icon is.
        int cascadeMargin = 5;

        titleHeight += cascadeMargin;
        titleWidth += cascadeMargin;

        int nCascades = frames.length;

        // Verify we have enough room to cascade all the windows.  If not,
        // cascade as many as we can and overlap the remaining ones.
        if (titleHeight * nCascades > desktop.getHeight() / 2) {
            nCascades = desktop.getHeight() / 2 / titleHeight;
        }

        if (titleWidth * nCascades > desktop.getWidth()) {
            nCascades = desktop.getWidth() / titleWidth;
        }

        // At least one position is needed so that the loop below advances
        if (nCascades < 1) {
            nCascades = 1;
        }

        // Compute bounds
        int width = desktop.getWidth() - (titleHeight * nCascades);
        int height = desktop.getHeight() - (titleHeight * nCascades);

        int i = 0;
        // Frames beyond nCascades wrap back to the top-left and overlap earlier ones. Both x and y
        // step by titleHeight.
        while (i < frames.length) {
            for (int j = 0; j < nCascades && i < frames.length; j++, i++) {
                frames[i].setBounds(titleHeight * j, titleHeight * j,
                                    width, height);
            }
        }
    }
}
