/*
 * Static helpers for stream objects: mapping a stream type number to a file extension, rendering a
 * stream as text, null-tolerant equality checks, cloning streams whose strategy is a
 * StreamStrategyFB, and building a stream from a file through the factory for its type.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ストリーム関係のユーティルティクラス
 */
public class StreamUtil {
    /**
     * ストリームタイプに適した拡張子を取得する。
     * 
     * @param type ストリームタイプ
     * @return 拡張子
     */
    public static String getFileExtension(int type) {
        // Several type numbers share an extension: 1, 64 and 128 all give ".bin", and 8, 16 and
        // 256 all give ".xml". For example, getFileExtension(64) returns ".bin".
        switch (type) {
        case 1:
        case 64:
        case 128:
            return ".bin";
        case 2:
            return ".txt";
        case 4:
            return ".html";
        case 8:
        case 16:
        case 256:
            return ".xml";
        case 32:
            return ".csv";
        case 512:
            return ".json";
        default:
            // Any number not listed, such as 3, is rejected with an IllegalStateException rather
            // than given a default extension.
            throw new IllegalStateException();
        }
    }

    /**
     * キーの先頭部分の文字列を取得する。
     * 
     * @return キーの先頭文字列
     */
    public static String getKeyString() {
        // The prefix is the fully qualified class name plus a dot:
        // "com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject.".
        return StreamDataObject.class.getName() + ".";
    }

    /**
     * ストリームの文字列表現を取得する。<br>
     * データ種類が次の場合、独自の形式で文字列化する。<br>
     * - レコード(16)
     * - パラメータリスト(8)
     * 
     * @param stream ストリーム
     * @return ストリームの文字列表現
     * @throws StreamException ストリームの読み込みで例外が発生した場合
     */
    public static String getStreamStr(StreamDataObject stream)
            throws StreamException {
        // Record streams are walked record by record, and each record becomes one line with its
        // field values joined by commas. So two records (a,b) and (c,d) give "a,b\nc,d\n".
        if (stream.getType() == 16) {
            StringBuilder buf = new StringBuilder(2048);
            Record rec = stream.getRecord();
            try {
                while (rec != null) {
                    int len = rec.getFieldCount();
                    for (int i=0; i<len; i++) {
                        if (i!=0) {
                            buf.append(',');
                        }
                        buf.append(rec.getValue(i));
                    }
                    buf.append("\n");        
                    rec = rec.nextRecord();
                }
            } finally {
                // After a normal finish rec is null, so this closes resources only when an
                // exception left the loop partway through the record chain.
                if (null != rec) {
                    rec.closeResources();
                }
            }
            return buf.toString();
        }
        
        // Parameter-list streams are cast to StreamDataParameterList and printed as one name=value
        // line for each field in their field definition.
        if (stream.getType() == 8) {
            StreamDataParameterList pl = (StreamDataParameterList)stream;
            FieldDefinition fd = pl.getFieldDefinition();
            Field f;
            StringBuilder buf = new StringBuilder(2048);
            for (int i=0; i<fd.getFieldCount(); i++) {
                f = fd.getField(i);
                buf.append(f.getName()).append('=');
                // Array fields are printed in braces with commas, so an array field n holding 1
                // and 2 gives "n={1,2}", and an empty array gives "n={}".
                if (f.isArray()) {
                    buf.append('{');
                    Value[] array = pl.getValueArray(i);
                    for (int j=0; j<array.length; j++) {
                        if (j != 0) {
                            buf.append(',');
                        }
                        buf.append(array[j]);
                    }
                    buf.append('}');
                } else {
                    buf.append(pl.getValue(i));
                }
                buf.append('\n');
            }
            return buf.toString();
        }

        // Every other type uses the stream's own strValue.
        return stream.strValue();
    }

    /**
     * 2つのストリームファクトリの同一性を判断する。
     * 両方NULLのときTrue;
     * 
     * @param sf1 ストリームファクトリ１
     * @param sf2 ストリームファクトリ２
     * @return 同じかどうか
     */
    public static boolean equalsStreamFactory(StreamFactory sf1, StreamFactory sf2) {
        // When sf1 is null, the result depends only on whether sf2 is null; otherwise sf1's own
        // equals decides. So two nulls are equal, and null never equals a non-null factory.
        if (sf1 == null) {
            return sf2 == null;
        }
        return sf1.equals(sf2);
    }

    /**
     * 2つの文字列の同一性を判断する。
     * 両方NULLのときTrue;
     * 
     * @param s1 文字列１
     * @param s2 文字列２
     * @return 同じかどうか
     */
    public static boolean equalsString(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }
    
    /**
     * 2つの改行コードの同一性を判断する。
     * 両方NULLのときTrue;
     * 
     * @param lf1 改行コード１
     * @param lf2 改行コード２
     * @return 同じかどうか
     */    
    public static boolean equalsLineFeed(LineFeed lf1, LineFeed lf2) {
        if (lf1 == null) {
            return lf2 == null;
        } else if (lf2 == null) {
            return lf1 == null;
        }
        // Two line feeds match only when both the index and the toString text are equal.
        if (lf1.getIndex() != lf2.getIndex()) {
            return false;
        }
        return equalsString(lf1.toString(), lf2.toString());
    }
    
    /**
     * 2つのフィールド定義の同一性を判断する。
     * 両方NULLのときTrue;
     * 
     * @param fd1 フィールド定義１
     * @param fd2 フィールド定義２
     * @return 同じかどうか
     */
    public static boolean equalsFieldDefinition(FieldDefinition fd1, FieldDefinition fd2) {
        if (fd1 == null) {
            return fd2 == null;
        } else if (fd2 == null) {
            return fd1 == null;
        }
        return fd1.equals(fd2);
    }

    /**
     * 2つのフィールドの同一性を判断する。
     * 両方NULLのときTrue;
     * 
     * @param f1 フィールド１
     * @param f2 フィールド２
     * @return 同じかどうか
     */
    public static boolean equalsField(Field f1, Field f2) {
        if (f1 == null) {
            return f2 == null;
        }
        return f1.equals(f2);
    }
    
    /**
     * 大容量データを保持するストリームのクローン作成を行います。
     * 
     * @param stream 対象ストリーム
     * @param targetLogDirectory コピー用ログディレクトリ
     * @param cleanAfterUsage 使用後に複製を削除するかどうか
     * @return 複製が必要な場合, 複製したストリーム.
     * @throws IOException ストリームの複製で出力エラーが発生した場合.
     * @throws StreamException ストリームの複製で例外が発生した場合.
     * @throws ClassNotFoundException ストリームの複製で例外が発生した場合.
     */
    public static StreamDataObject cloneHighCapacityStream(StreamDataObject stream, String targetLogDirectory, boolean cleanAfterUsage) throws StreamException, IOException, ClassNotFoundException {
        // Null streams, and streams whose strategy is not a StreamStrategyFB, are returned
        // unchanged, so the caller may get back the same object it passed in.
        if (null == stream || !(stream.getStrategy() instanceof StreamStrategyFB)) {
            return stream;
        }
        // The flag is inverted here: a cleanAfterUsage of true is passed on as false.
        return StreamDataStrategyFB.cloneStream(stream, targetLogDirectory, !cleanAfterUsage);
    }

    /**
     * ファイルの内容から指定タイプのストリームを作成する。
     * 
     * @param file 読み込むファイル
     * @param type ストリームタイプ
     * @param enc テキスト系タイプの文字エンコーディング(null のとき自動判定)
     * @return 作成したストリーム
     * @throws StreamException ストリームの作成で例外が発生した場合
     * @throws IOException ファイルの読み込みで例外が発生した場合
     */
    public static StreamDataObject createStream(File file, int type, String enc) throws StreamException, IOException {
        // Text factories are given the encoding; other factories are called without enc.
        StreamFactory factory = StreamFactory.getInstance(type);
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            if (factory instanceof StreamFactoryText) {
                return ((StreamFactoryText) factory).create(is, enc);
            }
            return factory.create(is);
        } finally {
            // The file stream is closed whether create returns or throws, so create has to finish
            // reading from it before it returns.
            is.close();
        }
    }
}
