package com.pelvonia.tools.doclets;

/**
 * <p>
 * Doclets を abort するための軽量例外クラスです。
 * </p>
 *
 */
public class DocletAbortException extends Exception {

    /**
     * シリアル版ID
     */
    private static final long serialVersionUID = 7972118324348513441L;

}
