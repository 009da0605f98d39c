package com.pelvonia.asteria.flowengine2.checkpoint;

import com.pelvonia.asteria.license.LicenseException;

/**
 * フローコンポーネントのDesignerプロパティで設定される、チェックポイントが有効かどうかをあらわすパラメータをあらわすSystemParameterにアクセスするためのインターフェース
 * Designerコンポーネントの設計に対してチェックポイント再開機能を組み込む場合このインターフェースを使用して、SystemParameterを参照する
 */
public interface CheckPointStartComponent extends CheckPointComponent{

    /**
     * プロパティ定義で設定された有効・無効をあらわすパラメータのBeginCheckPointの設定値を返す。
     */
    public boolean isEnableCheckPoint() throws LicenseException;
}
