package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.flowengine2.transaction.AbstractExtendedTransaction;

/**
 * 接続関連のTransactionクラスです。
 */
public abstract class ConnectionTransaction extends AbstractExtendedTransaction {

    private String _username;
    /**
     * Protected so subclasses can use the connection directly.
     */
    protected Connection _con;
    
    
    /**
     * コンストラクタです。
     * 
     * @param username ユーザ名
     * @param con 接続
     * @param recoveryPolicy 無効時の復帰処理
     * @param priority 同期優先順位
     */
    protected ConnectionTransaction(String username, Connection con, int recoveryPolicy, int priority) {
        // The transaction is named after the connection entry, so con and its entry must be
        // non-null.
        super(con.getEntry().getName(), recoveryPolicy, priority);
        _username = username;
        _con = con;
    }
    
    
    /**
     * ユーザ名
     * 
     * @return ユーザ名
     */
    public String getUserName() {
        return _username;
    }
    
    /**
     * 接続オブジェクトを返します。
     * 
     * @return 接続
     */
    public Connection getConnection() {
        return _con;
    }
    
}
