/*
 * Renews the product license from a license server when the current license nears or passes
 * expiry. getLicenseUpdater creates an updater only for core and coreplus plans. When LicenseUtil
 * reports no plan, it derives one from the license key's product type, and it attempts an
 * immediate update if the FlowService license check fails. After that, check() is called
 * repeatedly: once the expiry enters the alert window, it schedules a server access for a random
 * minute in the 21:00 hour. At that time it fetches a key through LicenseClient, and if the key
 * differs from the stored one, it stores it, reloads ALM and takes the new expiry from ALM.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseKey;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.net.LicenseClient;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

//-------------------------------------------------------------------
@SuppressWarnings("deprecation")
public class LicenseUpdater extends ProcessPerSecond
{
    /**
     * LicenseUpdaterのインスタンスを取得します。
     * @param logger logger
     * @param properties 更新設定
     * @return ライセンスキーが不正な場合、またはcore/coreplusプランでない場合にnullを返却します。
     */
    public static LicenseUpdater getLicenseUpdater(Logger logger,
            UpdateProperties properties) {

        String plan = LicenseUtil.getLicensePlan();
        if (plan == null) {
            String key = LicenseUtil.readLicenseKey();
            try {
                LicenseKey licenseKey = new LicenseKey(key);
                String productType = licenseKey.getProductType();
                // A valid key whose product type is neither value leaves plan null, which the plan
                // check below rejects.
                if ("awc".equals(productType)) {
                    plan = "plan-core";
                } else if ("awp".equals(productType)) {
                    plan = "plan-coreplus";
                }
            } catch (LicenseException e) {
                logger.debug("License key is invalid.");
                return null;
            }
        }
        if (!"plan-core".equals(plan)
                && !"plan-coreplus".equals(plan)) {
            logger.debug("license is not a core or coreplus : " + plan);
            return null;
        }
        logger.debug("license plan is " + plan);

        boolean needUpdateLicense = false;
        // Any exception from this check counts as an expired license and makes the constructor
        // attempt an update.
        try {
            ALM.checkFlowServiceLicense();
        } catch (Exception e) {
            logger.debug("license expired");
            needUpdateLicense = true;
        }
        return new LicenseUpdater(logger, properties,
                needUpdateLicense);
    }

    // 受信したライセンスの有効期限情報
    private Date _expiryTime = null;

    // ライセンスの更新を開始する期間（日）
    private int _alertStart = 3;

    // カウンター
    private int _calledCount = 0;

    // 次回ライセンスサーバーにアクセスする時間
    private long _nextLicenseServerAccessTime = 0;

    // ライセンスサーバーのURL
    private String _licenseServerUrl = "";;

    /**
     * コンストラクタ
     * @param logger ロガー
     * @param properties 更新設定
     * @param needUpdateLicense 生成時にライセンスを更新する場合に true
     */
    private LicenseUpdater(Logger logger, UpdateProperties properties,
            boolean needUpdateLicense) {

        // ロガーを設定
        this.setLogger(logger);

        // 入力値の取得
        this._alertStart = properties.getLicenseAlartStart();
        // Unless the update below succeeds, _expiryTime stays null until expiryTimeCheck or
        // updateExpiryTime supplies one, and check() schedules nothing while it is null.
        this._licenseServerUrl = properties.getLicenseUrl();
        if (needUpdateLicense) {
            // 有効期限切れ時にソフトを起動する場合にライセンスをチェック
            // ライセンスを更新
            updateLicense();
        }
    }

    /**
     * 1秒毎に実行されるメソッド
     */
	public void check() {
        // The schedule is examined on the 601st call, after which the counter resets.
        _calledCount++;
        // 1秒毎に呼び出されるが、10分に一回チェックを実施する
        if (_calledCount > (60 * 10)) {
            //次回アクセス時間が設定されている場合
            if (_nextLicenseServerAccessTime > 0) {
                long current = Calendar.getInstance().getTimeInMillis();
                // 次回アクセス時間を超えているかチェックする
                if (current > _nextLicenseServerAccessTime) {
                    // 期限チェック
                    if (needAccessLicenseServer()) {
                        // 更新に失敗した場合は次回アクセス時間を1日後にする
                        if (!updateLicense()) {
                            // A failed update moves the retry to the same time on the next day,
                            // counted from the scheduled time rather than from now.
                            _nextLicenseServerAccessTime += getDateTime(1);
                        } else {
                            // Clearing the schedule lets a later evaluation schedule again if the
                            // new expiry is still inside the alert window.
                            _nextLicenseServerAccessTime =0;
                        }
                    } else {
                        // The expiry left the alert window after scheduling, for example through
                        // updateExpiryTime, so the pending access is dropped.
                        _nextLicenseServerAccessTime =0;
                    }
                }
            } else {
                // 期限チェック
                if (needAccessLicenseServer()) {
                    // 次回アクセス時間を設定する
                    Calendar calendarForEdit = Calendar.getInstance();
                    long nowtime = calendarForEdit.getTimeInMillis();
                    // Only hour and minute are replaced, so seconds and milliseconds stay from
                    // now; nextInt(59) yields minutes 0 to 58. Example: at 22:30 with minute 17,
                    // today's 21:17 has passed, so the access moves to 21:17 tomorrow.
                    calendarForEdit.set(Calendar.HOUR_OF_DAY, 21);
                    // ランダムな時間を作成
                    Random random = new Random();
                    // 分の設定を行う
                    int value = random.nextInt(59);
                    calendarForEdit.set(Calendar.MINUTE, value);
                    _nextLicenseServerAccessTime = calendarForEdit.getTimeInMillis();
                    if(nowtime > _nextLicenseServerAccessTime){
                        // 1日後に実行する
                        calendarForEdit.add(Calendar.DATE, 1);
                        _nextLicenseServerAccessTime = calendarForEdit.getTimeInMillis();
                    }
                } else {
                    _nextLicenseServerAccessTime =0;
                }
            }
            _calledCount = 0;
        }
    }

    /**
     * Returns true only when the expiry is inside the alert window and the server supplied a
     * different key that was stored.
     */
    public boolean expiryTimeCheck(Date expiryTime) {
        // 有効期限を設定し、更新通知期間内であればライセンスを更新する
        this._expiryTime = expiryTime;
        if (needAccessLicenseServer()) {
            return updateLicense();
        }
        return false;
    }

    public void updateExpiryTime(Date expiryTime)
    {
        this._expiryTime = expiryTime;
    }

    /**
     * ライセンス更新通知期間に入っているかを判定します
     */
    private boolean needAccessLicenseServer() {

        if (this._expiryTime != null) {
            long remaining = _expiryTime.getTime() - Calendar.getInstance().getTimeInMillis();
            //ライセンス更新通知期間になった場合
            if (remaining<=getDateTime(_alertStart)) {
                return true;
            }
        }

        return false;
    }

    /**
     * ミリ秒を取得します
     * @param dates 日数
     * @return dateに対応した時間
     */
    private long getDateTime(int dates){
        // The long constant makes the product long, so 3 days gives 259,200,000 ms without int
        // overflow.
        return dates*(24 * 60 * 60 * 1000L);
    }

    /**
     * ライセンスを更新します
     * @return ライセンスが更新された場合に true
     */
    private boolean updateLicense(){
        // ライセンスサーバーにアクセスし、有効期限を取得する。
        LicenseClient licenseClient = new LicenseClient(this._licenseServerUrl);

        // ロガーを設定
        licenseClient.setLogger(_logger);

        // ライセンスサーバにアクセスし、ライセンスキーを取得する。
        try {
            String nextLicense = licenseClient.execute();
            // A null reply counts as no update, which check() treats as a failure and retries a
            // day later.
            if(nextLicense == null){
                return false;
            }

            // 現在ライセンスを読み込む
            String currentLicense = LicenseUtil.readLicenseKey();

            // ライセンスを比較して
            if(currentLicense.equals(nextLicense)){
                // An identical key also returns false, so the scheduled access is retried the next
                // day.
                debug("License was not updated.");
                return false;
            } else {

                // ライセンスをライセンスフォルダに格納する
                LicenseUtil.addLicenseKey(nextLicense);
                // ALMをリロードする。強制的に
                ALM.reload(true);
                // The key is stored before ALM is forcibly reloaded, and the expiry is read from
                // ALM only after that reload.
                info("The product license was updated successfully.");
                // 有効期限を更新する
                updateExpiryTime(ALM.getLatestExpiryTime());

                return true;
            }
        } catch (IOException | HttpClientException e) {
            // IO and HTTP failures are logged rather than thrown, so callers only see false.
            error(e.getMessage(),e);
            // 例外は返却しない
        }

        return false;
    }
}
