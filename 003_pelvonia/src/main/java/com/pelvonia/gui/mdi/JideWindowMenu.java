/*
 * Builds the Window menu on a JideMenu from a fixed block of desktop actions: cascade, two tile
 * layouts, restore, minimize and maximize all, close all and close others. Below that block it
 * keeps a tail of per-frame entries in step with the desktop. A ContainerListener calls
 * updateItems on every add or remove. updateItems strips the old tail, refreshes the enabled state
 * of the fixed actions, and appends a separator, numbered frame entries and, when frames exceed
 * the limit, the shared select action.
 */
package com.pelvonia.gui.mdi;

import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;

/**
 * ウィンドウメニュークラスです。
 *
 */
public class JideWindowMenu extends JideMenu {

    /**
     * Upper bound on numbered frame entries; frames beyond it are reachable only through the
     * select action.
     */
    private int _activeMenuCount;

    /**
     * One instance reused across rebuilds, so updateItems can tell it from the fixed actions by
     * identity and remove it with the tail.
     */
    private WindowSelectAction _selectAction;

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     * @param activeMenuCount 最大ウインドウメニュー項目数
     */
    public JideWindowMenu(JDesktopPane desktop, int activeMenuCount) {
        super(ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource").getString("WindowMenu.MENU"));
        _activeMenuCount = activeMenuCount;

        setMnemonic(KeyEvent.VK_W);
        add(new WindowCascadeAction(desktop));
        add(new WindowTileAction(desktop, true));
        add(new WindowTileAction(desktop, false));
        addSeparator();
        add(new WindowStateAction(desktop, WindowStateAction.RESTORE));
        add(new WindowStateAction(desktop, WindowStateAction.MINIMIZE));
        add(new WindowStateAction(desktop, WindowStateAction.MAXIMIZE));
        add(new WindowCloseAction(desktop, false));
        add(new WindowCloseAction(desktop, true));

        _selectAction = new WindowSelectAction(desktop);
        desktop.addContainerListener(new ContainerListener() {
            public void componentAdded(ContainerEvent e) {
                updateItems((JDesktopPane)e.getContainer());
            }
            public void componentRemoved(ContainerEvent e) {
                updateItems((JDesktopPane)e.getContainer());
            }
        });
        // Initial build for frames already on the desktop before the listener was registered.
        updateItems(desktop);
    }

    private void updateItems(JDesktopPane desktop) {
        JInternalFrame[] frames = desktop.getAllFrames();
        int frameCount = frames.length;

        // 余計なものをremoveする
        boolean bRemove = true;
        // Walks backwards so removals do not shift the indices still to be visited. Every
        // component after the last fixed action is removed: select item, WindowActiveAction
        // entries (not AbstractWindowAction) and their separator. Once the close-others item is
        // met, bRemove stays false, keeping the fixed block and updating each item's enabled
        // state.
        for (int i = getMenuComponentCount() - 1; i >= 0; i--) {
            Component c = getMenuComponent(i);
            if (c instanceof JMenuItem) {
                JMenuItem item = (JMenuItem)c;
                if (item.getAction() != _selectAction &&
                    item.getAction() instanceof AbstractWindowAction) {

                    bRemove  = false;
                    ((AbstractWindowAction)item.getAction()).calcEnabled(frameCount);
                }
            }

            if (bRemove) {
                remove(i);
            }
        }
        // With no frames, neither the separator nor any entries are added.
        if (frameCount == 0) {
            return;
        }

        addSeparator();

        // ウインドウメニューを追加する
        int len = Math.min(frameCount, _activeMenuCount);
        for (int i = 0; i < len; i++) {
            add(new WindowActiveAction(frames[i], i));
        }

        if (_activeMenuCount < frameCount) {
            add(_selectAction);
        }
    }
}
