/*
 * Holds the identifying data of one parallel subflow request: its request number, the ID of its
 * request coordinator, and whether stream output is needed. All fields are final and set once in
 * the constructor, so an instance never changes after creation.
 */
package com.pelvonia.asteria.flowengine2.parallel.request;

/**
 * リクエストについての情報を持つクラスです。
 */
public class RequestInfo {
    private final long _requestNo;
    private final String _requestCoordinatorId;
    private final boolean _needOutputStream;
    /**
     * Fixed at true for every instance and not taken from the constructor, so isLocal() always
     * returns true.
     */
    private final boolean _isLocal = true;

    /**
     * コンストラクタ
     * @param requestNo リクエスト番号
     * @param requestCoordinatorId リクエストコーディネータID
     * @param needOutputStream ストリームデータを出力するかどうか
     */
    public RequestInfo(long requestNo, String requestCoordinatorId, boolean needOutputStream) {
        _requestNo = requestNo;
        _requestCoordinatorId = requestCoordinatorId;
        _needOutputStream = needOutputStream;
    }

    /**
     * リクエスト番号を取得する
     * @return リクエスト番号
     */
    public long getRequestNo() {
        return _requestNo;
    }

    /**
     * リクエストコーディネータIDを取得する
     * @return リクエストコーディネータID
     */
    public String getRequestCoordinatorId() {
        return _requestCoordinatorId;
    }

    /**
     * ストリームデータを出力するかどうかを取得する
     * @return ストリームデータを出力する場合trueを返す
     */
    public boolean needOutputStream() {
        return _needOutputStream;
    }

    /**
     * フロー実行情報がリクエストを送信したローカルのフローかどうかを取得する
     * @return ローカルのフローの場合trueを返す
     */
    public boolean isLocal() {
        return _isLocal;
    }
}
