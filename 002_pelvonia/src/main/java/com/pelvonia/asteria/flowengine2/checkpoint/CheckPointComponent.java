package com.pelvonia.asteria.flowengine2.checkpoint;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * フローコンポーネントの実行にチェックポイント再開機能を追加する場合、クラスにこのインターフェースを追加する。
 * エンジンはCheckPointComponentを実装するコンポーネントに対してチェックポイント再開機能を提供する。
 */
public interface CheckPointComponent {

    /**
     * チェックポイントで保存するストリームを設定する
     * @param input チェックポイントのストリーム
     */
    void setCheckPointStream(StreamDataObject input);

    /**
     *  チェックポイントのステータスを返す
     *  @return チェックポイントのステータス
     */
    String getStatus();

    /**
     *  チェックポイント時のストリームデータ保存を行わない
     */
    void setSkipStore();

}
