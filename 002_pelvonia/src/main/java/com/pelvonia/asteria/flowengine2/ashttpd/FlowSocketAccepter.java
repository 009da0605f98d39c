/*
 * Reads the listening port from the accepter manager's "port" parameter after the base setup runs.
 * It exposes the port as a number or as an http ProtocolInfo, and the value is static, so all
 * callers share it.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.net.SocketAccepter;

/**
 * ﾌﾛｰｴﾝｼﾞﾝ用の SocketAccepter ｸﾗｽ。
 * 
 */
public class FlowSocketAccepter extends SocketAccepter
{
    //
    // 変数
    //

    /**
     * ポート
     */
    private static int _port = -1;


    //
    // メソッド
    //
    public static void initializeStatic (AccepterManager manager) throws Exception
    {
        SocketAccepter.initializeStatic(manager);

        // ポートの取得
        String port = manager.getParameter().getString("port");
        if (port != null){
            try{
                // A value that is not a number, such as "80a", is ignored, and the port keeps its
                // previous value, which starts at -1.
                _port = Integer.parseInt(port);
            }
            catch (NumberFormatException e){}
        }
    }

    /**
     * ポート
     *
     * @return ポート
     */
    public static int getPort ()
    {
        return _port;
    }

    /**
     * プロトコル情報（スキームとポートのペア）を返す
     *
     * @return プロトコル情報
     */
    public static ProtocolInfo getProtocolInfo ()
    {
        // A port of -1 means none was configured, so callers get null.
        if (_port == -1)
            return null;
        return new ProtocolInfo(ProtocolInfo.HTTP, _port);
    }
}
