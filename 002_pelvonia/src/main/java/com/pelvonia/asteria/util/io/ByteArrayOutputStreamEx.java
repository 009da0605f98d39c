/*
 * Byte collector that hands out its contents without copying where it can, sharing the inherited
 * buf array with callers.
 */
package com.pelvonia.asteria.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ByteArrayOutputStreamクラスを拡張。
 */
public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {
    public ByteArrayOutputStreamEx() {
        super();
    }

    public ByteArrayOutputStreamEx(int initialSize) {
        super(initialSize);
    }

    /**
     * バッファの内容をバイト配列で取得する。
     * 本クラスでは、バッファの内容がバッファ長である場合、バッファ（フィールド {@code buf}）そのものを返す。
     * バッファの内容がバッファ長でないならスーパークラスと同じく新しい配列を返す。
     * 内部フィールドに直接アクセスし、アクセス間での同期をしていることを留意すること。
     */
    public synchronized byte[] toByteArray() {
        // When the buffer is exactly full, the internal array itself is returned, so later caller
        // edits show through; for example, initial size 4 with 4 bytes written.
        if (buf.length == count) {
            return buf;
        }
        return super.toByteArray();
    }

    /**
     * バッファの内容を参照する入力ストリームを作成して返す。
     * この入力ストリームではバッファはコピーされない（出力ストリーム側で
     * 変えれば入力ストリーム側に反映される（バッファの再確保が発生しなければ））。
     * また入力ストリームのクローズ処理では出力ストリーム側にアクセスしない
     * （つまり出力ストリーム側で再生成があっても入力ストリームに変化はない）。
     *
     * @return パイプ処理用ストリーム
     */
    public InputStream toInputStream() {
        // The input stream is limited to the count at this moment, so bytes written afterwards are
        // not visible to it.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
