/*
 * Swing helpers. initialize sets platform properties and a look-and-feel chosen by name.
 * hideRootWindow hides the nearest enclosing frame or dialog. The mouse-location methods feed
 * windowFitOntoScreen, which places a window at the pointer and pulls it back so it stays inside
 * the screen and above its bottom inset; showWindowFitOntoScreen does that and then shows the
 * window.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.gui.util.PlatformUtil;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Component;
import java.awt.Dimension;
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
 * UI 関係ユーティリティクラス
 */
public class UIUtil {
	/**
	 * LookAndFeel を設定します。
	 *
	 * @param applicationName	アプリケーション名
	 * @param strOK	'OK'
	 * @param strCancel	'CANCEL'
	 * @param strLAF	"system", "default", LAFクラス名
	 */
	public static void initialize(String applicationName, String strOK,
			String strCancel, String strLAF) {
		// Mac 依存領域で lookAndFeel に関係なく設定するもの
		// *Mac問題* アプリケーションを設定する
		if (PlatformUtil.getOSType() == 3) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", applicationName);
			System.setProperty("apple.awt.showGrowBox", "true");
			System.setProperty("apple.awt.window.position.forceSafeCreation", "true");
		}
		// null or "default" become an empty name, so the current look-and-feel is kept; "system"
		// maps to the platform class name, and any other value is taken as a class name.
		if (strLAF == null || strLAF.equals("default")) {
			strLAF = "";
		} else if (strLAF.equals("system")) {
			strLAF = UIManager.getSystemLookAndFeelClassName();
		}
		if (strLAF.length() != 0) {
			try {
				// A bad class name is printed and ignored, leaving the previous look-and-feel; the
				// extension install that follows in the same try is skipped too.
				UIManager.setLookAndFeel(strLAF);
				// LookAndFeel を jide に変更 (setLookAndFeelのあと呼び出し)
				LookAndFeelFactory.installJideExtension();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * このメソッドは親ダイアログ・親フレームを非表示にします。
	 *
	 * @param compo そのダイアログ・フレームを見つけるための起点
	 */
	public static void hideRootWindow(Component compo) {
		// Walks up the parent chain and hides the first JFrame or JDialog found, then stops.
		for (Component parent = compo; parent != null;) {
			if (parent instanceof JFrame) {
				((JFrame) parent).setVisible(false);
				return;
			} else if (parent instanceof JDialog) {
				((JDialog) parent).setVisible(false);
				return;
			}
			parent = parent.getParent();
		}

		// Fallback when the chain holds no JFrame or JDialog, such as a plain Window ancestor.
		Window w;
		w = SwingUtilities.getWindowAncestor(compo);
		if (w != null)
			w.setVisible(false);
	}

	/**
	 * 絶対マウス座標を取得する
	 *
	 * @return マウス位置
	 */
	public static Point getAbsoluteMouseLocation() {
		return MouseInfo.getPointerInfo().getLocation();
	}

	/**
	 * マウスの位置をパネルの座標に変換して返す
	 *
	 * @param panel パネル
	 * @return マウスの位置を指すパネルの座標
	 */
	public static Point getPanelMouseLocation(JPanel panel) {
		Point p = getAbsoluteMouseLocation();
		// Converts in place, turning the screen point into panel coordinates.
		SwingUtilities.convertPointFromScreen(p, panel);
		return p;
	}

	/**
	 * 指定したウィンドウを常にスクリーン内に出るように出現位置を調整し可視状態で表示する。
	 *
	 * @param w ウィンドウ
	 */
	public static void showWindowFitOntoScreen(Window w) {
		windowFitOntoScreen(w);
		w.setVisible(true);
	}

	/**
	 * 指定したウィンドウを常にスクリーン内に出るように出現位置を調整する。
	 *
	 * @param w ウィンドウ
	 */
	public static void windowFitOntoScreen(Window w) {

		Point p = getAbsoluteMouseLocation();
		int x = p.x;
		int y = p.y;

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gds = ge.getScreenDevices();
		Rectangle r = gds[0].getDefaultConfiguration().getBounds();

		// If the pointer x lies left of the first screen or beyond its width and a second device
		// exists, the second screen's bounds are used and x and y are made relative to its origin.
		if ((p.x < 0 || r.getWidth() < p.x) && gds.length >= 2 ) {
			// マウスが第１スクリーンの外にあるときは第２スクリーンとみなす
			r = gds[1].getDefaultConfiguration().getBounds();
			x = (r.x*-1)+x;
			y = (r.y*-1)+y;
		}
		Dimension screenSize = r.getSize();
		// The bottom inset of the window's screen is kept clear as taskbar space.
		Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(w.getGraphicsConfiguration());
		int taskBarSize = scnMax.bottom;

		int ex = x + w.getWidth();
		int ey = y + w.getHeight();
		int xcv = 0;
		int ycv = 0;
		// Example: screen width 1920, x 1800, window width 300 gives ex 2100, so xcv 180 moves the
		// window left to 1620.
		if (ex > screenSize.width) {
			 // スクリーン右
			xcv = ex - screenSize.width;
		}
		// Example: height 1080, inset 40, y 900, window height 200 gives ey 1100, above 1040, so
		// ycv 60 moves the window up to 840.
		if (ey > screenSize.height - taskBarSize) {
			// スクリーン下
			ycv = ey - screenSize.height + taskBarSize;
		}
		w.setLocation(p.x - xcv, p.y - ycv);
	}
}
