package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * 内部フレームの表示内容とそれに対する操作をまとめたインターフェイスです。
 */
public interface FrameContent
{
	/**
	 * 表示倍率を取得します。
	 * @return	表示倍率。
	 */
	double getScale();
	
	/**
	 * 表示倍率を設定します。
	 * @param	scale	表示倍率。
	 */
	void setScale(double scale);

	/**
	 * 表示用の文字列を取得します。
	 * @return 文字列。
	 */
	String getTitleString();
	
	/**
	 * 表示内容を取得します。
	 */
	JComponent getContentPane();

	/**
	 * 表示している要素を取得します。
	 * @return	フレーム内容と関連付いた要素。
	 */
	BaseHolder getBaseHolder();

	/**
	 * メインパネルを取得します。
	 * @return	メインパネル。
	 */
	GridPanel getPanel();
	
	/**
	 * 選択状態を取得します。
	 */
	Selection getSelection();

	/**
	 * 保存された情報に基づいて復帰します。
	 * @param info フレーム情報。
	 */
	void applyFrameInfo(FrameInfo info);
	
	/**
	 * アプリケーションがプロファイルを設定します。
	 * @param profile プロファイルオブジェクト。
	 */
	void applyProfile(UserProfile profile);
	
	/**
	 * フレームアイコンを返します。
	 * @return アイコン。
	 */
	Icon getIcon();
	
	/**
	 * 簡略化された短い表示名を返します。
	 * @return 表示名。
	 */
	String getShortTitle();
	
	/**
	 * 印刷物生成で得られるイメージ枚数を返します。
	 * @return イメージ数。
	 */
	int getImageCount();
	
	/**
	 * このフレームの内容から、印刷に使用するイメージを生成します。
	 * @param imageable 印刷対象範囲。
	 * @param index イメージ番号。
	 * @return イメージ。
	 */
	BufferedImage createImage(Rectangle imageable, int index);

	/**
	 * Like createImage, with the content's background colour painted under it. Contents that
	 * have no background colour of their own give the plain image.
	 * @param imageable 印刷対象範囲。
	 * @param index イメージ番号。
	 * @return イメージ。
	 */
	default BufferedImage createImageWithBackgroundColor(Rectangle imageable, int index) {
		return createImage(imageable, index);
	}
}
