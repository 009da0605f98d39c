/*
 * Supplies the HTTP start component's file names for its normal, checkpoint and transaction icons
 * to the StartComponentIconPropertyController base class.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

/**
 * HTTP 開始コンポーネント用の Start コンポーネントアイコンプロパティ
 * コントローラー実装定義。
 *
 */
public class HttpStartComponentIconPropertyController
    extends StartComponentIconPropertyController
{
    private static final String NORMAL_ICON = "HttpStart.png";
    private static final String CHECKPOINT_ICON = "HttpStart_CheckPoint.png";
    private static final String TRACSACTION_ICON = "HttpStart2.png";


    protected String getNormalIconName() {
        return NORMAL_ICON;
    }
    protected String getCheckPointIconName() {
        return CHECKPOINT_ICON;
    }
    protected String getTransactionIconName() {
        return TRACSACTION_ICON;
    }
}
