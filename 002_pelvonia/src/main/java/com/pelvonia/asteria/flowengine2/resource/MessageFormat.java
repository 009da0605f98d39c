package com.pelvonia.asteria.flowengine2.resource;

/**
 * メッセージフォーマット
 */
public interface MessageFormat 
{
    /**
     * メッセージを取得する。
     * @param id メッセージID
     * @return メッセージ
     */
    String getMessage(int id);

    /**
     * メッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @return メッセージ
     */
    String getMessage(int id, Object p1);

    /**
     * メッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @param p2 パラメータ２
     * @return メッセージ
     */
    String getMessage(int id, Object p1, Object p2);

    /**
     * メッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @param p2 パラメータ２
     * @param p3 パラメータ３
     * @return メッセージ
     */
    String getMessage(int id, Object p1, Object p2, Object p3);

    /**
     * 整形されたメッセージを取得する。
     * @param id メッセージID
     * @return 整形されたメッセージ
     */
    String format(int id);

    /**
     * 整形されたメッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @return 整形されたメッセージ
     */
    String format(int id, Object p1);

    /**
     * 整形されたメッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @param p2 パラメータ２
     * @return 整形されたメッセージ
     */
    String format(int id, Object p1, Object p2);

    /**
     * 整形されたメッセージを取得する。
     * @param id メッセージID
     * @param p1 パラメータ１
     * @param p2 パラメータ２
     * @param p3 パラメータ３
     * @return 整形されたメッセージ
     */
    String format(int id, Object p1, Object p2, Object p3);
}
