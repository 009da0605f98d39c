/*
 * Shared base for mapper functions that work on bytes. It registers the string properties Encoding
 * and OutputType, turns an input Value into a byte array, and writes a byte-array result back
 * either as binary or as text. Both helpers read the same Encoding property and default to UTF-8
 * when it is unset or empty, so text turned into bytes on input and bytes turned back into text on
 * output use one charset. Subclasses call getBinaryInput on their inputs and hand their result to
 * setResult.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.binary;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

/**
 * バイナリ関数 共通クラス.
 *
 */
public abstract class BinaryFunction extends Function {
    /** 文字エンコーディングプロパティ名*/
    private static final String PROPERTY_ENCODING = "Encoding";
    /** 出力Valueタイププロパティ名*/
    private static final String PROPERTY_OUTPUT_TYPE = "OutputType";


    /**
     * 初期化処理.
     * プロパティの登録を行います
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#internalInit()
     */
    protected void internalInit() {
        registProperty(PROPERTY_ENCODING, Value.TYPE_STRING, false);
        registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, false);
    }

    /**
     * 関数の入力値をbyte型配列として取得します.
     * @param v Value
     * @return byte型配列
     * @throws MapperException
     */
    protected byte[] getBinaryInput(Value v) throws MapperException {
        byte[] r = null;
        // Binary values are used as they are; every other type goes through its string form, so a
        // number 12 becomes the bytes of "12" in the chosen encoding.
        if (v.getType() == Value.TYPE_BINARY) {
            r = v.byteValue();
        } else {
            String s = v.toString();
            try {
                String enc = getPropertyString(PROPERTY_ENCODING);
                if (enc == null || enc.length() == 0) enc = "utf-8";
                r = s.getBytes(enc);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is reported as a MapperException that wraps the encoding
                // error.
                throw new MapperException(e);
            }
        }
        if (r == null) throw new MapperException(2301, v);
        return r;
    }

    /**
     * 出力Value用Valueを設定する.
     * @param r 結果byte型配列
     * @param out 出力用オブジェクト
     * @throws MapperException
     */
    protected void setResult(byte[] r, Value out) throws MapperException {
        String outtype = getPropertyString(PROPERTY_OUTPUT_TYPE);
        // The comparison is case-sensitive: only null, empty or exactly "Binary" keep the bytes,
        // so "binary" or "String" both decode them to text.
        if (outtype == null || outtype.length() == 0 || outtype.equals("Binary")) {
            out.setValue(r);
        } else {
            try {
                String enc = getPropertyString(PROPERTY_ENCODING);
                if (enc == null || enc.length() == 0) enc = "utf-8";
                String s = new String(r, enc);
                out.setValue(s);
            } catch (UnsupportedEncodingException e) {
                throw new MapperException(e);
            }
        }
    }
}
