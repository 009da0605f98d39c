package com.pelvonia.asteria.flowengine2.parallel.request;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.parallel.ParallelSubFlowCancelException;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseInfo;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseMap;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.VariableList;

import java.util.List;

/**
 * In the shown implementation, init registers the coordinator. createFlowWorkInfo and send are
 * then called once for each sub-flow, and receive once for each result. term unregisters it and
 * clears the responses. Request numbers start at 1. getMaxRequestNo therefore equals the number of
 * requests, less any withdrawn by cancel(true) or by a send after cancellation. isFinish compares
 * that count with the number of responses received.
 */
public interface ParallelRequestCoordinator {
    /**
     * 例外処理モード
     */
    public static enum ExceptionMode {
        /** いずれかのサブフローでエラーになっても全てのサブフローの実行を継続する。 */
        Continue,
        /** いずれかのサブフローでエラーになった場合、全てのサブフローをキャンセルする。 */
        Cancel
    };

    /**
     * リクエストID（基底リクエストID_並行コンポーネント名）を取得する。
     * @return リクエストID
     */
    String getId();

    /**
     * 初期化する。
     */
    void init();

    /**
     * 終了処理をする。
     */
    void term();

    /**
     * リクエストを作成する。
     * @param context 実行コンテキスト
     * @param projectName サブフローのプロジェクト名
     * @param flowName サブフローのフロー名
     * @param params 開始変数
     * @param inputStream サブフローに渡すストリームデータ
     * @param needOutputStream ストリームデータを出力するかどうか
     * @return フロー実行情報
     * @throws EngineException リクエスト作成時にエラーが発生した場合スローされる。
     */
    FlowWorkInfo createFlowWorkInfo(ExecuteContext context, String projectName, String flowName, VariableList params, StreamDataObject inputStream, boolean needOutputStream) throws EngineException;

    /**
     * リクエストを送信する。
     * <p>サブフローの実行待ち状態のリクエストをリクエストキューに登録する。</p>
     * <p>同時実行数がフルな場合待たされて他のサブフローの実行が終わるとリクエストを送信する。</p>
     * @param info フロー実行情報
     * @param timeoutMillis リクエスト待ち時間
     * @return リクエスト送信成功した場合trueを返す。リクエスト待ち時間満了の場合、falseを返す。
     */
    boolean send(FlowWorkInfo info, int timeoutMillis);

    /**
     * サブフローの処理結果を受け取る。
     * <p>処理済みリクエストリストに処理結果を保持する。
     * エラーが発生した場合、例外処理モードがCancelならサブフロー処理を中断する。</p>
     * @param requestNo リクエスト番号
     * @param info サブフローの処理結果
     */
    void receive(long requestNo, ResponseInfo info);

    /**
     * サブフロー処理結果のマップを取得する。
     * @return 返り値のマップ
     */
    ResponseMap getResponseMap();

    /**
     * 並行コンポーネント処理済みのリクエスト数とリクエスト件数が等しい場合trueを返す。
     * @return 並行コンポーネント処理が全て完了したかどうか
     */
    boolean isFinish();

    /**
     * 実行中のサブフローをキャンセルする。
     * @param needDecrementRequestNo リクエスト番号を1減らすかどうか
     * @return 例外リスト
     */
    List<ParallelSubFlowCancelException> cancel(boolean needDecrementRequestNo);

    /**
     * 既にキャンセル済みマークされているかどうかを取得する
     * @return 既にキャンセル済みマークされているかどうか
     */
    boolean isAlreadyCanceled();

    /**
     * 最大リクエスト番号を取得する。
     * <p>リクエストに失敗した場合この値をデクリメントする。</p>
     * @return 最大リクエスト番号
     */
    long getMaxRequestNo();
}
