/*
 * Builds character readers from a file path, a File or a stream, with the first two routed through
 * the stream version. That version wraps the input in a BufferedInputStream. Only for the names
 * JISAutoDetect and UTF-8, in any case, it peeks at the first three bytes to choose the charset
 * and to skip or keep those bytes before creating the InputStreamReader.
 */
package com.pelvonia.asteria.util.io;

import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * エンコーディングを自動検出するReaderを作成するためのファクトリクラス。<br/><br/>
 */
public class EncodingReaderFactory {
    /**
     * Upper-case forms, compared against the upper-cased argument so the caller's letter case does
     * not matter.
     */
    private static final String ENC_JIS_AUTODETECT = "JISAUTODETECT";
    private static final String ENC_UTF_8 = "UTF-8";

    /**
     * インスタンス化はできない。
     */
    private EncodingReaderFactory() {}

    /**
     * 指定されたエンコーディングで読み込むInputStreamReaderを作成する。
     * エンコーディング名に"JISAutoDetect"を指定したときはエンコーディングを自動検出し、
     * "UTF-8"を指定したときは先頭のBOMを読み飛ばす。
     *
     * @param filepath 読み込み対象のファイルのパス
     * @param encoding ファイルのエンコーディング名
     * @return ReaderFactoryが作成したReader
     * @throws FileNotFoundException ファイルが存在しないなどで読み込めないときに発生。
     * @throws IOException その他の読み込み失敗時に発生。
     */
    public static Reader createReader(String filepath, String encoding) throws FileNotFoundException, IOException {
        // The stream opened here belongs to the returned reader, and closing the reader closes the
        // file.
        return createReader(new FileInputStream(filepath), encoding);
    }

    /**
     * 指定されたエンコーディングで読み込むInputStreamReaderを作成する。
     * エンコーディング名に"JISAutoDetect"を指定したときはエンコーディングを自動検出し、
     * "UTF-8"を指定したときは先頭のBOMを読み飛ばす。
     *
     * @param file 読み込み対象のファイルオブジェクト
     * @param encoding ファイルのエンコーディング名
     * @return ReaderFactoryが作成したReader
     * @throws FileNotFoundException ファイルが存在しないなどで読み込めないときに発生。
     * @throws IOException その他の読み込み失敗時に発生。
     */
    public static Reader createReader(File file, String encoding) throws FileNotFoundException, IOException {
        return createReader(new FileInputStream(file), encoding);
    }

    /**
     * 指定されたエンコーディングで読み込むInputStreamReaderを作成する。
     * エンコーディング名に"JISAutoDetect"を指定したときはエンコーディングを自動検出し、
     * "UTF-8"を指定したときは先頭のBOMを読み飛ばす。
     *
     * @param is 読み込み対象のファイルの入力ストリーム
     * @param encoding ファイルのエンコーディング名
     * @return ReaderFactoryが作成したReader
     * @throws IOException 読み込み失敗時、またはエンコード名をサポートしないときに発生。
     */
    public static Reader createReader(InputStream is, String encoding) throws IOException {
        // A null encoding throws NullPointerException here.
        String charsetName = encoding.toUpperCase();

        BufferedInputStream bis = new BufferedInputStream(is);
        if (ENC_JIS_AUTODETECT.equals(charsetName) || ENC_UTF_8.equals(charsetName)) {
            int check = 3;
            byte[] head = new byte[check];

            // The mark limit of 3 matches the bytes read next, so reset can return to the start.
            bis.mark(check);                // 先頭を読んだ後に戻れるようマークする。

            bis.read(head, 0, check);           // headに読み取る。UTF-8のBOMは3バイトなので、3で固定。

            if (ENC_JIS_AUTODETECT.equals(charsetName)) {
                // When detection gives null, the stream is rewound and the name JISAutoDetect is
                // passed to the reader.
                String detected = EncodingUtil.detectUTF(head);
                if (detected == null) {
                    bis.reset();
                    encoding = "JISAutoDetect";
                }
                else {
                    // For UTF-8 the stream is not rewound, so the three peeked bytes stay consumed
                    // and the reader starts after them.
                    if (ENC_UTF_8.equals(detected)) {
                        encoding = detected;
                    }
                    else {
                        // Any other detected name rewinds the stream so the reader decodes from
                        // the first byte.
                        bis.reset();
                        encoding = detected;
                    }
                }
            }

            else { // UTF-8
                // 先頭がBOM(EF BB BF)なら読み飛ばす。
                if ((head[0] & 0xFF) != 0xEF
                 || (head[1] & 0xFF) != 0xBB
                 || (head[2] & 0xFF) != 0xBF) {
                    // A file starting with "abc" fails the check and is read from 'a', while one
                    // starting with EF BB BF is read from its fourth byte.
                    bis.reset();    // EF BB BF じゃないときはリセット
                }
            }
        }

        // A charset name the platform does not support makes this constructor throw
        // UnsupportedEncodingException, which is an IOException.
        return new InputStreamReader(bis, encoding);
    }
}
