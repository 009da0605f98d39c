package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsList;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.Row;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.SenderBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * S3送信クラス
 */
public class Sender extends SenderBase implements S3Plugin {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public Sender(ContextBase context) {
        super(context);
    }

    /**
     * バケット一覧取得
     *
     * @return バケットリスト
     * @throws IOException IO例外
     */
    public List<Bucket> buckets() throws IOException {
        PluginRequest req = createRequest(METHOD_LIST_BUCKETS);
        // Each returned row becomes a Bucket, using the name and creation date columns.
        return convertToBuckets(parseContentsListDocument(send(req).getDocument()));
    }

    /**
     * バケット詳細取得
     *
     * @param bucket バケット名
     * @param date   バケット作成日
     * @return S3レスポンスドキュメント
     * @throws IOException
     */
    public Document getBucket(String bucket, String date) throws IOException {
        // getBucket and getObject return the raw response document without converting it to rows.
        PluginRequest req = createRequest(METHOD_GET_BUCKET);
        req.setParamString(PARAM_BUCKET, bucket);
        req.setParamString(PARAM_BUCKET_CREATE_DATE, date);
        return send(req).getDocument();
    }

    /**
     * Row変換メソッド
     *
     * @param list コンテンツリスト
     * @return バケットリスト
     */
    private List<Bucket> convertToBuckets(ContentsList<Row> list) {
        List<Bucket> ret = new ArrayList<Bucket>();
        for (Row r : list) {
            // Column 0 is the bucket name and column 1 is the creation date.
            ret.add(new Bucket(r.first(), r.get(1)));
        }
        return ret;
    }

    /**
     * ファイル/フォルダーリスト取得
     *
     * @param bucket バケット名
     * @param key    キー名
     * @return ファイル/フォルダーリスト
     * @throws IOException
     */
    public List<S3File> listObjects(String bucket, String key) throws IOException {
        PluginRequest req = createRequest(METHOD_LIST_OBJECTS);
        req.setParamString(PARAM_BUCKET, bucket);
        req.setParamString(PARAM_KEY, key);
        return convertToS3File(parseContentsListDocument(send(req).getDocument()));
    }

    /**
     * Row変換メソッド
     *
     * @param list コンテンツリスト
     * @return S3ファイルリスト
     */
    private List<S3File> convertToS3File(ContentsList<Row> list) {
        List<S3File> ret = new ArrayList<S3File>();
        for (Row r : list) {
            // Columns 0 and 1 are bucket and key. Column 3 is the parent name.
            S3File file = new S3File(r.first(), r.get(1));
            // Boolean.parseBoolean treats any value other than a case-insensitive "true",
            // including null, as false, so such a row becomes a folder.
            file.setFile(Boolean.parseBoolean(r.get(2)));
            file.setParentName(r.get(3));
            ret.add(file);
        }
        return ret;
    }

    /**
     * バケット削除
     *
     * @param bucket バケット名
     * @throws IOException
     */
    public void deleteBucket(String bucket) throws IOException {
        PluginRequest req = createRequest(METHOD_DELETE_BUCKET);
        req.setParamString(PARAM_BUCKET, bucket);
        // The parsed list is discarded; only the call itself matters here.
        parseContentsListDocument(send(req).getDocument());
    }

    /**
     * ファイル/フォルダー削除
     *
     * @param bucket バケット名
     * @param object キー名
     * @throws IOException
     */
    public void deleteObject(String bucket, String object) throws IOException {
        PluginRequest req = createRequest(METHOD_DELETE_OBJECT);
        req.setParamString(PARAM_BUCKET, bucket);
        req.setParamString(PARAM_KEY, object);
        parseContentsListDocument(send(req).getDocument());
    }

    /**
     * バケット作成
     *
     * @param bucket バケット名
     * @return 作成したバケット。レスポンスが空の場合はnull
     * @throws IOException
     */
    public Bucket createBucket(String bucket) throws IOException {
        PluginRequest req = createRequest(METHOD_CREATE_BUCKET);
        req.setParamString(PARAM_BUCKET, bucket);
        return convertToBucket(parseContentsListDocument(send(req).getDocument()));
    }

    /**
     * Row変換メソッド
     *
     * @param list コンテンツリスト
     * @return バケット
     */
    private Bucket convertToBucket(ContentsList<Row> list) {
        // Only the first row is used. An empty list gives null, as documented.
        for (Row r : list) {
            return new Bucket(r.first(), r.get(1));
        }
        return null;
    }

    /**
     * ファイル/フォルダー詳細取得メソッド
     *
     * @param bucket バケット名
     * @param key    キー名
     * @return S3レスポンスドキュメント
     * @throws IOException
     */
    public Document getObject(String bucket, String key) throws IOException {
        PluginRequest req = createRequest(METHOD_GET_OBJECT);
        req.setParamString(PARAM_BUCKET, bucket);
        req.setParamString(PARAM_KEY, key);
        return send(req).getDocument();
    }

}
