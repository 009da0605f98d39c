/*
 * Sends statistics to a configured server at most once per calendar month, on a chosen day of the
 * month. check() runs a full evaluation only after _wait has counted down to zero, decrementing it
 * on every other call. Each evaluation first asks the inherited permission(), then sends through a
 * new StatisticsSender. The first permitted evaluation sends at once, and later sends happen only
 * on the configured day, with a failure cleared so the next evaluation that day retries.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.net.StatisticsSender;

import java.io.IOException;
import java.util.Calendar;

//-------------------------------------------------------------------
public class InformationSender extends ProcessPerSecond
{
    // 情報受信サーバーのURL
    private String _informationReceivedServerUrl = "";

    /**
     * Calls left before the next evaluation; the initial -1 forces a send on the first permitted
     * evaluation.
     */
    private int _wait = -1;
    /**
     * Calendar.MONTH value (0–11) of the last successful send; -1 matches no month.
     */
    private int _lastSendMonth = -1;
    private int _dayOfMonth = 1;
    private int _waitSec = 60 * 60; // 60分

    /**
     * コンストラクタ
     * @param url 情報受信サーバーのURL
     * @param checkFileDirectory check file 格納先
     * @param logger ロガー
     * @param enableErrorLog Error log 有りの場合に true
     * @param dayOfMonth 送信を行う日
     * @param waitSec チェック間隔（秒）
     */
    public InformationSender(String url, String checkFileDirectory, Logger logger, boolean enableErrorLog,
    		int dayOfMonth, int waitSec)
    {
        super(checkFileDirectory, logger, enableErrorLog);
        _informationReceivedServerUrl = url;

        _dayOfMonth = dayOfMonth;
        _waitSec = waitSec;
    }

    /**
     * 1秒毎に実行されるメソッド
     */
    public void check()
    {
        // 指定時間だけ待機する
        if(_wait > 0){
            // 待機時間が経過していない場合は処理を終える
            _wait--;
            return;
        }else{
            // A denied permission also restarts the countdown, so the initial -1 is lost and the
            // first send waits for the configured day.
            if(permission() == false){
                // 許可されていない場合は処理を終える
                _wait = _waitSec;
                return;
            }

            Calendar cal = Calendar.getInstance();

            // 同じ月に複数回送信されないようにする
            int month = cal.get(Calendar.MONTH);

            // Example: with _dayOfMonth 15, an evaluation on March 15 sends unless March was
            // already recorded, so later evaluations that day skip.
            if (_wait < 0 || (cal.get(Calendar.DATE) == _dayOfMonth && 
            		_lastSendMonth != month)) {
                try {
                    send();
                    _lastSendMonth = month;
                } catch (IOException | HttpClientException e) {
                    // 送信失敗したらもう一度チェック可能とする
                    _lastSendMonth = -1;
                    // 情報送信エラーを出力する
                    error("Failed to send an information.", e);
                }
            }
            // With waitSec 3600, the next evaluation runs 3601 calls later, once the countdown
            // reaches zero.
            _wait = _waitSec;
        }
    }

    /**
     * information data をサーバーに送信します。
     * @throws IOException 例外
     * @throws HttpClientException 例外
     */
    private void send() throws IOException, HttpClientException{
        debug("InformationSender send");

        // サーバにアクセス
        StatisticsSender server = new StatisticsSender(_informationReceivedServerUrl, this.enableErrorLog());

        // ロガーをセットする
        server.setLogger(_logger);

        // サーバーにデータを送信する
        server.execute();
    }
}
