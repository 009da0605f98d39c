/*
 * Coordinates the parallel sub-flow requests issued by one component. Each request is built as a
 * detached copy, numbered, and sent only after taking a permit from a semaphore, which caps how
 * many run at once. In-flight requests are tracked, responses are collected, and the remaining
 * requests can be cancelled when one fails. The expected order is init, then createFlowWorkInfo
 * and send for each request, receive as each child flow ends, isFinish to detect completion, and
 * term. Subclasses decide how work info is built, sent and cancelled. The send and cancel paths
 * share the request counter and cancel flag under _mutex.
 */
package com.pelvonia.asteria.flowengine2.parallel.request;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.ParallelFlowWorkInfoUtil;
import com.pelvonia.asteria.flowengine2.parallel.ParallelRequestManager;
import com.pelvonia.asteria.flowengine2.parallel.ParallelSubFlowCancelException;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.parallel.response.DefaultResponseMap;
import com.pelvonia.asteria.flowengine2.parallel.response.LastStreamResponseMap;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseInfo;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseMap;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ParallelRequestCoordinatorの基本実装です。<br>
 *
 */
public abstract class AbstractParallelRequestCoordinator implements ParallelRequestCoordinator {

    private final Logger _logger;

    private final String _baseRequestId;

    private final ParallelRequestCoordinator.ExceptionMode _exceptionMode;

    private final int _maxConcurrentCount;

    /**
     * Holds maxConcurrentCount permits: send takes one before dispatching and receive returns one,
     * so only that many requests sit between send and receive at any time.
     */
    private final Semaphore _startingGate;

    /** 送信済みで処理中のリクエスト(リクエスト番号をキーに保持する) */
    private final Map<Long, FlowWorkInfo> _processingRequestMap = new ConcurrentHashMap<>();

    /** 終了しているリクエストの数 */
    private final AtomicLong _finishCount = new AtomicLong(0);

    /**
     * Keyed by request number; the concrete map is chosen once by createResponseMap from
     * preserveLastStreamOnly.
     */
    private final ResponseMap _responseMap;

    /**
     * コンポーネント単位で割り振るリクエスト番号(1はじまり)<br>
     * ここは多重度1なので ロック なし
     */
    private long _requestNo = 0;

    // synchronizedさせたブロック内は処理に時間が掛からないようにしましょう。
    private Object _mutex = new Object();

    /** キャンセルが終了したフラグ */
    // ここは多重度1なので volatile なし
    private transient boolean _isCanceled = false;

    /** エラーが発生したかどうか。排他制御はしていない。 */
    // ここは多重度1なので volatile なし
    private boolean _errorOccurred = false;

    public AbstractParallelRequestCoordinator(
            String requestId,
            String componentName,
            int maxConcurrentCount,
            boolean preserveLastStreamOnly,
            ParallelRequestCoordinator.ExceptionMode mode,
            Logger logger) {
        // For example, requestId "R1" and componentName "Par" give "R1_Par"; createRequestId then
        // appends the number, giving "R1_Par-1", "R1_Par-2" and so on.
        this._baseRequestId = requestId + "_" + componentName;
        this._exceptionMode = mode;
        this._maxConcurrentCount = maxConcurrentCount;
        this._startingGate = new Semaphore(this._maxConcurrentCount);
        this._responseMap = createResponseMap(preserveLastStreamOnly);
        this._logger = logger;
    }

    /**
     * @return 基底リクエストIDとコンポーネントの組み合わせを返却する。<br>
     */
    @Override
    public final String getId() {
        return _baseRequestId;
    }

    /**
     * リクエスト発行の準備をします。（終了処理はterm()で）
     */
    @Override
    public final void init() {
        // Registers this coordinator with the shared ParallelRequestManager; term undoes the
        // registration, so the two calls must be paired.
        ParallelRequestManager.getInstance().register(this);
    }

    /**
     * 終了処理をします。<br>
     */
    @Override
    public final void term() {
        ParallelRequestManager.getInstance().unregister(this);
        // Responses are dropped here, so a map obtained from getResponseMap is emptied by term.
        this._responseMap.clear();
    }

    /**
     * cancel処理が実施済みの場合trueを返却します。<br>
     */
    @Override
    public boolean isAlreadyCanceled() {
        return _isCanceled;
    }

    /**
     * @return これまでに送ったリクエスト数(=最後に生成したリクエスト番号) を返却します。
     */
    @Override
    public long getMaxRequestNo() {
        return _requestNo;
    }

    /**
     * 受信するFlowWorkInfoの基本形を生成します。
     */
    @Override
    public final FlowWorkInfo createFlowWorkInfo(ExecuteContext context, String projectName, String flowName,
            VariableList params, StreamDataObject inputStream, boolean needOutputStream) throws EngineException {

        // リクエスト番号、リクエストID作成
        ParallelRequest request = createParallelRequest(context, projectName, flowName, params, inputStream);
        // The number is taken before sending. If send later finds the coordinator cancelled, it
        // rolls the number back, and cancel(true) does the same for a request that could not be
        // sent, so getMaxRequestNo counts only dispatched requests.
        long requestNo = getNextRequestNo();
        String requestId = createRequestId(requestNo);
        request.setId(requestId);

        // The caller's own project and flow names become the parent information of the new work
        // info.
        FlowWorkInfo info = doCreateFlowWorkInfo(request, context.getProjectName(), context.getFlowName());

        // 保持されているストリームはすべてクリアする。
        request.clearStreamData();

        // The number travels inside the work info; addProcessingRequest reads it back to key the
        // in-flight map, and the receiver uses it to call receive.
        RequestInfo requestInfo = new RequestInfo(requestNo, this.getId(), needOutputStream);
        ParallelFlowWorkInfoUtil.setRequestInfoToWorkInfo(requestInfo, info);

        return info;
    }

    /**
     * @param timeoutMilis 同時実行数の空きを待つ時間(ミリ秒)
     * @return 同時実行数の枠を取得できた場合にtrue、タイムアウトまたは割り込みの場合falseを返却します
     */
    @Override
    public final boolean send(FlowWorkInfo info, int timeoutMilis) {

        // 同時実行数をチェックするために制限をかける
        try {
            // Waits up to timeoutMilis for a permit; on timeout or interrupt nothing is sent and
            // the request number is left unchanged.
            if (!enterGate(timeoutMilis))
                return false;
        } catch (InterruptedException e) {
            return false;
        }

        // Checking the cancel flag and registering the request under the same lock as cancel means
        // a request cannot slip in after cancel has walked the in-flight map and so escape
        // cancellation.
        synchronized (_mutex) {

            // In this branch nothing is sent and the number is rolled back, yet send still returns
            // true.
            if (_isCanceled) {
                // 直前にキャンセルが完了しているので、リクエスト番号をすすめず終了
                decrementRequestNo();
            }
            else {
                _logger.debug(93, info.getRequestId());

                // リクエスト送信
                doSend(info);

                // リクエスト送信済み管理にリクエストを登録
                addProcessingRequest(info);
            }

            return true;
        }
    }

    /**
     * 子フローが終了したら本メソッドが動く
     * @param requestNo レスポンスのリクエスト番号
     * @param info レスポンス情報
     */
    @Override
    public final void receive(long requestNo, ResponseInfo info) {
        // リクエスト送信済みリストから削除
        removeProcessingRequest(requestNo);

        // The response is stored before the finish count rises, so once isFinish sees the counts
        // match, every response is already in the map.
        this._responseMap.put(requestNo, info);

        // フィニッシュカウントを更新
        this._finishCount.incrementAndGet();

        // Only the first error triggers the reaction. cancel(false) leaves the request counter
        // alone, because every request it cancels was actually sent.
        if (( info.getStatus() == ResponseInfo.STATUS.ERROR ) && !this._errorOccurred) {
            this._errorOccurred = true;
            if (this._exceptionMode == ExceptionMode.Cancel) {
                // 「エラー時の挙動」が Cancel の場合、処理中のリクエストをすべてキャンセルする
                cancel(false);
            }
        }

        // 同時実行数の枠を解放する
        exitGate();
    }

    @Override
    public ResponseMap getResponseMap() {
        return this._responseMap;
    }

    /**
     * @return 送信したリクエストがすべて終了している場合にtrueを返却します。
     */
    @Override
    public final boolean isFinish() {
        // Example: after three requests are numbered and three receive calls arrive, 3 == 3 gives
        // true. Every number taken must be either answered by receive or rolled back by send or
        // cancel(true), otherwise the counts never meet.
        return _requestNo == _finishCount.get();
    }

    /**
     * キャンセルします<br>
     * @return キャンセルに失敗した場合のExceptionリスト
     */
    @Override
    public final List<ParallelSubFlowCancelException> cancel(boolean needDecrementRequestNo) {

        synchronized (this._mutex) {

            List<ParallelSubFlowCancelException> ret = new ArrayList<>();

            // Repeated calls, including the one made from receive on error, return an empty list
            // and do nothing.
            if (_isCanceled) {
                // 既にキャンセル済みなので何もしない
                return ret;
            }

            if (needDecrementRequestNo) {
                // 実際にはリクエストを送れなかったため、カウントがカウントアップされるのを防ぐ
                decrementRequestNo();
            }

            // The iteration runs over the live concurrent map, and receive may remove entries
            // during it without taking the lock. A failure to cancel one request is recorded and
            // does not stop the loop.
            for (FlowWorkInfo info : getProcessingReqeusts()) {
                try {
                    doCancel(info);
                }
                catch (Exception e) {
                    ret.add(new ParallelSubFlowCancelException(info.getRequestId(), e));
                }
            }

            // The flag is set only after all cancels have been attempted; from then on, send skips
            // dispatching.
            _isCanceled = true;

            return ret;
        }
    }

    /**
     * 受信するFlowWorkInfoを生成します。
     */
    protected abstract FlowWorkInfo doCreateFlowWorkInfo(ParallelRequest request, String parentProjectName, String parentFlowName) throws EngineException;

    /**
     * リクエストを投げます。
     */
    protected abstract void doSend(FlowWorkInfo info);

    /**
     * サブレベルフローを中止させます<br/>
     * @param info
     * @throws Exception
     */
    protected abstract void doCancel(FlowWorkInfo info) throws Exception;


    protected Logger getLogger() {
        return this._logger;
    }

    /**
     * リクエスト管理? のロックをかける。<br>
     * @param timeoutMilis
     * @return
     * @throws InterruptedException
     */
    private boolean enterGate(int timeoutMilis) throws InterruptedException {
        return _startingGate.tryAcquire(timeoutMilis, TimeUnit.MILLISECONDS);
    }

    /**
     * リクエスト管理? のロックを解除する。
     */
    private void exitGate() {
        _startingGate.release();
    }

    /**
     * @return 次のリクエスト番号
     */
    private long getNextRequestNo() {
        _requestNo++;
        return _requestNo;
    }

    /**
     * 実際に送らなかったリクエスト番号をカウントしなおすために使う
     */
    private void decrementRequestNo() {
        _requestNo--;
    }

    /**
     * @param requestNo リクエスト番号
     * @return リクエストID
     */
    private String createRequestId(long requestNo) {
        return this.getId() + "-" + requestNo;
    }

    /**
     * リクエストを追加します。
     */
    private void addProcessingRequest(FlowWorkInfo info) {
        RequestInfo requestInfo = ParallelFlowWorkInfoUtil.getRequestInfoFromWorkInfo(info);
        this._processingRequestMap.put(requestInfo.getRequestNo(), info);
    }

    /**
     * 既に実行済みのリクエストを削除します。
     * @param requestNo リクエスト番号
     */
    private void removeProcessingRequest(long requestNo) {
        this._processingRequestMap.remove(requestNo);
    }

    /**
     * 実行中のリクエストを取得します。
     */
    private Collection<FlowWorkInfo> getProcessingReqeusts() {
        return this._processingRequestMap.values();
    }

    /**
     * 呼び出し元のデータと切り離すため、リクエストとストリームのクローンを生成する。
     *
     * 大容量データを扱えるストリームは専用のクローン処理を使う。
     */
    private ParallelRequest createParallelRequest(ExecuteContext context, String projectName, String flowName,
            VariableList params, StreamDataObject inputStream) {
        try {
            ParallelRequest request = new ParallelRequest(context);
            request.setProject(projectName);
            request.setFlow(flowName);
            request.setParams(params);

            // シリアライズによるクローンにしておく
            request = (ParallelRequest) ParallelRequest.cloneData(request);

            // Streams that can hold big data use the dedicated clone; every other stream takes the
            // serialization clone.
            if (inputStream != null && inputStream.canProcessBigData()) {
                inputStream = StreamUtil.cloneHighCapacityStream(inputStream, null, true);
            }
            else {
                // それ以外はシリアライズによるクローンで
                inputStream = (StreamDataObject) ParallelRequest.cloneData(inputStream);
            }
            request.setStream(inputStream);

            return request;
        }
        catch (
            ClassNotFoundException |
            IOException |
            StreamException e
        ) {
            // Clone failures are rethrown unchecked, so createFlowWorkInfo itself only declares
            // EngineException.
            throw new java.lang.IllegalStateException(e);
        }
    }

    /**
     * メモリ節約モードに応じたResponseMapの生成
     * @param preserveLastStreamOnly
     * @return
     */
    private ResponseMap createResponseMap(boolean preserveLastStreamOnly) {

        return preserveLastStreamOnly
            ? new LastStreamResponseMap()
            : new DefaultResponseMap();
    }
}
