package com.pelvonia.asteria.util.velocity;

import java.util.TimeZone;

/**
 * TimeZoneテンプレートサービス用ユーティリティメソッド
 */
class TimeZoneService {

    private static TimeZone _utc;

    static {
        // Looked up once and shared. getUtc and getGmt both return this same instance.
        _utc = TimeZone.getTimeZone("");
    }


    public TimeZoneService() {
        super();
    }

    /**
     * デフォルト値TimeZoneを返す
     * @return TimeZoneを返す
     */
    public TimeZone getDefault() {
        return TimeZone.getDefault();
    }

    /**
     * UTC の TimeZone を返す
     * @return TimeZone を返す
     */
    public TimeZone getUtc() {
        return _utc;
    }

    /**
     * GMT の TimeZone を返す
     * @return TimeZone を返す
     */
    public TimeZone getGmt() {
        return _utc;
    }

    /**
     * 指定した ID の TimeZone を返す
     * @param id 引数には GMT+JST EST など TimeZone.getTimeZone の仕様と同じを指定する
     * @return 指定した ID の TimeZone を返す
     */
    public TimeZone getTimeZone(String id) {
        // Follows TimeZone.getTimeZone, so an ID it does not recognise gives GMT rather than null.
        return TimeZone.getTimeZone(id);
    }

}
