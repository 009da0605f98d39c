/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.pelvonia.asteria.mc.webapi;

/**
 * データマップから値を取得する際、必須の値が見つからなかった場合などに発生する例外.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
