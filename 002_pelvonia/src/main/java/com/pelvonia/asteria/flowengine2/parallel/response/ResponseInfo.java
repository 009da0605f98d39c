/*
 * Builds a summary of one flow execution from its FlowWorkInfo: the request id, the profiler
 * items, a three-way status and, on request, the output stream, all held in final fields. The
 * constructor derives the status once from the ExecuteResult. The needStream flag also decides
 * whether the result's stream is cleaned here, so a caller passing false gets a null stream.
 */
package com.pelvonia.asteria.flowengine2.parallel.response;

import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.util.List;

/**
 * 処理結果に関する情報を保持するクラスです。
 *
 */
public class ResponseInfo {
    /**
     * 処理結果のステータスを定義します。
     */
    public static enum STATUS {
        /**
         * 処理正常完了
         */
        DONE,
        /**
         * 処理キャンセル
         */
        CANCEL,
        /**
         * 異常終了
         */
        ERROR
    };

    /** リクエスト管理コード(処理グループ単位) */
    private final String _requestCoordinatorId;

    /** 出力ストリーム */
    private final StreamDataObject _stream;

    /** 処理状態ステータス */
    private final STATUS _status;

    /** プロファイラからの収集結果 */
    private final List<ProfileItem> _profileList;

    /**
     * ResponseInfoを初期化します。
     *
     * @param requestId リクエスト管理コード
     * @param needStream 処理結果からストリームデータを保持するか否か。
     * @param workInfo 処理の実行結果が格納されたフロー実行情報
     */
    public ResponseInfo(String requestId, boolean needStream, FlowWorkInfo workInfo) {
        ExecuteResult result = workInfo.getExecuteResult();

        _requestCoordinatorId = requestId;
        _profileList = result.getProfileList();

        // ステータスの取得
        STATUS status = null;
        // A zero status means DONE. Otherwise CANCEL is chosen only if one of the recorded
        // exceptions is a CancelExecuteException. Anything else falls through to ERROR, including
        // a nonzero status with no exceptions.
        if (result.status() == 0) {
            // 正常終了
            status = STATUS.DONE;
        } else if (result.getExceptionCount() > 0) {
            // キャンセル
            int n = result.getExceptionCount();
            for (int i = 0; i < n; i++) {
                if (result.getException(i) instanceof CancelExecuteException) {
                    status = STATUS.CANCEL;
                    break;
                }
            }
        }
        // その他異常終了
        _status = (status != null) ? status : STATUS.ERROR;

        // ストリームデータの取得
        StreamDataObject stream = null;
        if (needStream) {
            stream = result.getStream();
            // When the result carries no stream, or only the StreamDataNULL instance, the stream
            // held by the work info is used instead, and that stream may itself be null.
            if (stream == null || stream == StreamDataNULL.INSTANCE) {
                stream = workInfo.getStream();
            }

        } else {
            // The stream is not wanted, so the result's stream is cleaned here instead of being
            // kept.
            if (result.getStream() != null) {
                result.getStream().clean();
            }
        }
        _stream = stream;
    }

    /**
     * リクエスト管理コードを取得します。<br>
     * このリクエスト管理コードの単位で処理結果が処理されます。
     *
     * @return リクエスト管理コード
     */
    public String getRequestCoordinatorId() {
        return _requestCoordinatorId;
    }

    /**
     * 出力ストリームデータを取得します。
     *
     * @return ストリームデータ
     */
    public StreamDataObject getStream() {
        return _stream;
    }

    /**
     * 状態ステータスを取得します。
     *
     * @return 状態ステータス
     */
    public STATUS getStatus() {
        return _status;
    }

    /**
     * フロー実行中に取得された統計情報を取得します。
     *
     * @return 統計情報
     */
    public List<ProfileItem> getProfileList() {
        return _profileList;
    }
}
