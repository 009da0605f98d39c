/*
 * Extends the HTTP worker with two optional settings: an error page URI and its encoding. Both are
 * read from the worker manager's parameters during static initialization and kept in static fields
 * that every instance shares. Each stays null until a matching parameter is supplied, and the
 * getters return the value stored last.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.net.http.HttpWorker;

/**
 * ﾌﾛｰｴﾝｼﾞﾝ用の HttpWorker ｸﾗｽ。
 * ｵﾌﾟｼｮﾝﾊﾟﾗﾒｰﾀに追加の設定が必要になるため。
 */
public class FlowHttpWorker extends HttpWorker
{
    /**
     * エラーページの URI を指定するパラメータ
     */
    public static final String PARAM_ERROR_PAGE = "ERROR_PAGE";

    /**
     * エラーページのエンコードを指定するパラメータ
     */
    public static final String PARAM_ERROR_PAGE_ENCODING = "ERROR_PAGE_ENCODING";


    // -------------------------------------------------------------------


    /**
     * エラーページ
     */
    private static String _ERROR_PAGE = null;

    /**
     * エラーページのエンコード
     */
    private static String _ERROR_PAGE_ENCODING = null;


    /**
     * クラスパラメータを解釈し、各クラス変数にセットする。
     * パラメータが記述されない場合は、クラス変数は変更しない。
     *
     * @param  manager    WorkerManager
     * @exception  Exception    例外
     * @see HttpWorker#initializeStatic(WorkerManager)
     */
    public static void initializeStatic (WorkerManager manager) throws Exception
    {
        // Runs the base class setup first, so inherited static settings exist before the extra
        // parameters are read.
        HttpWorker.initializeStatic(manager);

        Parameter param = manager.getParameter();

        String s = param.getString(PARAM_ERROR_PAGE);
        // A missing parameter keeps the previous value, so a second call without ERROR_PAGE leaves
        // the earlier setting in place.
        if (s != null){
            _ERROR_PAGE = s;
        }
        s = param.getString(PARAM_ERROR_PAGE_ENCODING);
        if (s != null){
            _ERROR_PAGE_ENCODING = s;
        }
    }

    /**
     * エラーページの URI を返す。
     *
     * @return エラーページの URI
     */
    public static String getErrorPage ()
    {
        return _ERROR_PAGE;
    }

    /**
     * エラーページのエンコードを返す。
     *
     * @return エラーページのエンコード
     */
    public static String getErrorPageEncoding ()
    {
        return _ERROR_PAGE_ENCODING;
    }
}
