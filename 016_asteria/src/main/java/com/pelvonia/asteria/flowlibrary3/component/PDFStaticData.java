package com.pelvonia.asteria.flowlibrary3.component;

/**
 * PDF 出力の設定に使用する定数クラス。
 */
public class PDFStaticData {
	/** ページレイアウト：１ページ */
	public static final int LAYOUT_SINGLE							= 0;
	/** ページレイアウト：１カラム */
	public static final int LAYOUT_ONE_COLUMN						= 1;
	/** ページレイアウト：左から右　２ページ単位にめくる */
	public static final int LAYOUT_LEFT								= 2;
	/** ページレイアウト：右から左　２ページ単位にめくる */
	public static final int LAYOUT_RIGHT							= 3;
	/** ページモード：デフォルト-ページまたは、ページとレイヤービュー */
	public static final int MODE_NONE								= 0;
	/** ページモード：アウトラインパネル */
	public static final int MODE_OUTLINE							= 1;
	/** ページモード：サムネイルパネル */
	public static final int MODE_THUMBS							    = 2;
	/** ページモード：フルスクリーンを表示 */
	public static final int MODE_FULLSCREEN_NONE					= 3;
	/** ページモード：フルスクリーンを表示-アウトラインを非表示 */
	public static final int MODE_FULLSCREEN_OUTLINE					= 4;
	/** ページモード：フルスクリーンを表示-サムネイルを非表示 */
	public static final int MODE_FULLSCREEN_THUMBS					= 5;
	/** 暗号化：128Bitより小さいキー長（強度）（互換性の為）を使用 */
	public static final int STRENGTH_40                             = 0;
	/** 暗号化：128Bitキー長（強度）（AES無し） */
	public static final int STRENGTH_128                            = 1;
	/** 暗号化：128Bitキー長（強度）（AES無し） */
	public static final int STRENGTH_0                              = 2;
    /** 暗号化：暗号用のキー */
    public static final String PASSWORD_ENCRYPT_KEY                 = "ENCRYPTION_KEY_PLACEHOLDER";
}
