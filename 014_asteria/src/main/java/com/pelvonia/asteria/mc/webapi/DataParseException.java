/*
 * Checked exception for a failed parse, carrying a message and optionally the exception that
 * caused it.
 */
package com.pelvonia.asteria.mc.webapi;

/**
 * データ文字列からデータマップを生成する際に発生する例外.
 */
public class DataParseException extends Exception {

    public DataParseException(String message) {
        super(message);
    }

    public DataParseException(String message, Exception cause) {
        super(message, cause);
    }
}
