package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

/**
 * S3プラグイン共通インターフェースクラス
 */
public interface S3Plugin {
    /** パス区切り文字 */
    public static final String SLASH = "/";

    /** バケットリスト取得メソッド */
    public static final String METHOD_LIST_BUCKETS = "listBuckets";
    /** ファイル/フォルダリスト取得メソッド */
    public static final String METHOD_LIST_OBJECTS = "listObjects";
    /** ファイル/フォルダ情報取得メソッド */
    public static final String METHOD_GET_OBJECT = "getObject";
    /** バケット取得メソッド */
    public static final String METHOD_GET_BUCKET = "getBucket";
    /** バケット作成メソッド */
    public static final String METHOD_CREATE_BUCKET = "createBucket";
    /** バケット削除メソッド */
    public static final String METHOD_DELETE_BUCKET = "deleteBucket";
    /** ファイル/フォルダ削除メソッド */
    public static final String METHOD_DELETE_OBJECT = "deleteObject";

    /** nameパラメータ名 */
    public static final String PARAM_NAME = "name";
    /** bucketパラメータ名 */
    public static final String PARAM_BUCKET = "bucket";
    /** bucketCreateDateパラメータ名 */
    public static final String PARAM_BUCKET_CREATE_DATE = "bucketCreateDate";
    /** keyパラメータ名 */
    public static final String PARAM_KEY = "key";

}
