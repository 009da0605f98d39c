/*
 * Tracks the lowest and highest layer numbers in static fields shared by every caller: setLayerNo
 * widens the range to include a given number, and the getters hand out fresh numbers just beyond
 * it.
 */
package com.pelvonia.asteria.flowlibrary3.component;

/**
 * 最大、最小のコンポーネントレイヤーを保持するクラス。
 */
public class LayeredCounter {
	// 最大レイヤーの番号
	private static int MAXLayer = 0;
	// 最小レイヤーの番号
	private static int MINLayer = 0;

	/**
	 * 最大レイヤーを取得します。
	 * @return
	 *       レイヤー番号。
	 */
	public static int getMAXLayer() {
		// The increment comes before the return, so after setLayerNo(5) this returns 6, then 7.
		MAXLayer++;
		return MAXLayer;
	}

	/**
	 * 最小レイヤーを取得します。
	 * @return
	 *       レイヤー番号。
	 */
	public static int getMINLayer() {
		MINLayer--;
    	return MINLayer;
    }

	/**
	 * レイヤー番号を指定して、最大・最小レイヤーを設定します。
	 * @param no 設定する番号。
	 */
    public static void setLayerNo(int no) {
    	setMAXLayer(no);
    	setMINLayer(no);
    }

    // 最大レイヤーの番号を設定
    private static void setMAXLayer(int no) {
    	if (MAXLayer < no) MAXLayer = no;
    }

    // 最小レイヤーに番号を設定
    private static void setMINLayer(int no) {
    	if (MINLayer > no) MINLayer = no;
    }
}
