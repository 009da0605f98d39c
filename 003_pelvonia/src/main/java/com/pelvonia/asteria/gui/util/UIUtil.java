/*
 * Static Swing helpers: one-time look-and-feel setup, hiding the window that holds a component,
 * reading the mouse position, and showing a window at a point pulled back inside the combined area
 * of all screens. The fitting logic takes its bounds from getScreenSize and its bottom margin from
 * the insets of the window's own screen.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.gui.util.PlatformUtil;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * UI関係のユーティリティクラス
 *
 */
public class UIUtil {

  /**
   * UI情報の初期化を行います.
   * @param applicationName アプリケーション名
   * @param strOK OK
   * @param strCancel Cancel
   * @param strLAF Look&Feel
   */
  public static void initialize(String applicationName, String strOK, String strCancel, String strLAF) {
    // OS type 3 is treated as Mac OS X. These properties are set before any look and feel is
    // installed.
    if(PlatformUtil.getOSType() == 3) { // Mac OS X
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", applicationName);
      System.setProperty("apple.awt.showGrowBox", "true");
      System.setProperty("apple.awt.window.position.forceSafeCreation", "true");
    }

    // null or "default" keeps the current look and feel, "system" selects the platform's, and
    // anything else is taken as a look-and-feel class name.
    if(strLAF == null || strLAF.equals("default")) {
      strLAF = "";
    }
    else {
      if (strLAF.equals("system")) {
        strLAF = UIManager.getSystemLookAndFeelClassName();
      }
    }

    if (strLAF.length() != 0) {
      try {
        // installJideExtension runs only if setLookAndFeel succeeds. Any failure is printed, and
        // the previous look and feel stays in effect.
        UIManager.setLookAndFeel(strLAF);
        LookAndFeelFactory.installJideExtension();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * 指定されたコンポーネントの親を辿って、フレームを取得し非表示にします
   * @param compo 基準となるコンポーネント
   */
  public static void hideRootWindow(Component compo) {
    /* 親情報を辿って上にたどる */
    Component parent = compo;
    // Stops at the nearest JFrame or JDialog ancestor; other window types are handled by the
    // fallback below.
    while(parent != null) {
      if(parent instanceof JFrame) {
        ((JFrame)parent).setVisible(false);
        return;
      }
      else if(parent instanceof JDialog) {
        ((JDialog)parent).setVisible(false);
        return;
      }
      parent = parent.getParent();
    }

    /* SwingUtilsからウィンドウを取得 */
    Window w = SwingUtilities.getWindowAncestor(compo);
    if(w != null) w.setVisible(false);
  }

  /**
   * 現在のマウスカーソルの位置を取得します.
   * @return マウスカーソルの位置
   */
  public static Point getAbsoluteMouseLocation() {
    return MouseInfo.getPointerInfo().getLocation();
  }

  /**
   * 現在のマウスカーソルの位置を取得します.
   * @param panel 座標の基準となるパネル
   * @return マウスカーソルの位置
   */
  public static Point getPanelMouseLocation(JPanel panel) {
    Point p = getAbsoluteMouseLocation();
    // Converts the point in place from screen coordinates to the panel's, so the result can be
    // negative or past the panel's edge when the cursor is outside it.
    SwingUtilities.convertPointFromScreen(p, panel);
    return p;
  }

  /**
   * 現在、位置しているスクリーンに収まるようにWindowの位置を取得します.
   * 通常マウスカーソルの位置に基づいてスクリーンに収まるようにWindowの座標を修正します.
   * @param w ウィンドウ
   */
  public static void showWindowFitOntoScreen(Window w) {
    showWindowFitOntoScreen(w, getAbsoluteMouseLocation());
  }

  /**
   * 指定されたスクリーンに収まるようにWindowの位置を取得します.
   * @param w ウィンドウ
   * @param p 基準となる画面位置
   */
  public static void showWindowFitOntoScreen(Window w, Point p) {
    Dimension screenSize = getScreenSize();
    Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(w.getGraphicsConfiguration());
    int taskBarSize = scnMax.bottom;

    int sx = p.x;
    int sy = p.y;
    int ex = p.x + w.getWidth();
    int ey = p.y + w.getHeight();

    // The window is shifted left or up only by the amount it overhangs. Example: point
    // (1800,1000), window 300x200, screen 1920x1080, bottom inset 40. ex=2100 gives sx=1620, and
    // ey=1200 exceeds 1040, so sy=840.
    if(ex > screenSize.width) sx -= (ex - screenSize.width);
    if(ey > screenSize.height - taskBarSize) sy -= (ey - screenSize.height + taskBarSize);

    w.setLocation(sx, sy);
    w.setVisible(true);
  }

  /**
   * 全スクリーンを合わせた仮想画面のサイズを取得します.
   * @return 仮想画面のサイズ
   */
  public static Dimension getScreenSize() {
    // Unions the bounds of every configuration of every screen device, starting from an empty
    // rectangle at the origin, so the origin is always inside the result. Screens at
    // (-1280,0,1280,1024) and (0,0,1920,1080) give a size of 3200x1080.
    Rectangle virtualBounds = new Rectangle();
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    for (int j = 0; j < gs.length; j++) {
       GraphicsDevice gd = gs[j];
       GraphicsConfiguration[] gc =
       gd.getConfigurations();
       for (int i = 0; i < gc.length; i++) {
          virtualBounds =
            virtualBounds.union(gc[i].getBounds());
       }
    }
    return virtualBounds.getSize();
  }
}
