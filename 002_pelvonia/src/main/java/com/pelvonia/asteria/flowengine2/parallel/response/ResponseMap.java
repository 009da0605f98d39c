package com.pelvonia.asteria.flowengine2.parallel.response;

import java.util.Set;

/**
 * 並列実行リクエストの実行終了結果を格納するMap<br>
 */
public interface ResponseMap {

    /**
     * 並列実行リクエストに対応した並列実行リクエスト番号を引数として実行終了結果を格納する。<br>
     * @param requestNo 並列実行リクエスト番号。
     * @param info 実行終了結果
     */
    public void put(long requestNo, ResponseInfo info);


    /**
     * 並列実行リクエスト番号に対応した実行終了結果を取得する。
     * @param requestNo 並列実行リクエスト番号。
     * @return 実行終了結果
     */
    public ResponseInfo get(long requestNo);


    /**
     * 格納している並列実行リクエスト番号Setを返す。
     * @return 格納している並列実行リクエスト番号Set
     */
    public Set<Long> keySet();


    /**
     * エラー終了した実行終了結果の個数を返す。
     * @return エラー終了した実行終了結果の個数
     */
    public int getErrorCount();


    /**
     * 格納されている情報を消去します。
     */
    public void clear();
}
