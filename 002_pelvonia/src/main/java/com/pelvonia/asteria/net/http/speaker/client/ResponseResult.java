package com.pelvonia.asteria.net.http.speaker.client;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * レスポンスを表します。
 * </p>
 *
 */
public interface ResponseResult {

	/** システムエラーを表す値です。 */
	public static final int STATUS_SYSTEM_ERROR = -2;
	
	/** エラーを表す値です。 */
	public static final int STATUS_ERROR = -1;
	
	/** 処理が正常終了したことを表す値です。 */
	public static final int STATUS_OK = 1;
	
	/** 処理の結果が不明を表す値です。 */
	public static final int STATUS_UNKNOWN = 0;
	
	/** xml形式のレスポンスを表す値です。 */
	public static final int FORMAT_XML = 10;

	/** json形式のレスポンスを表す値です。 */
	public static final int FORMAT_JSON = 20;

	/** html形式のレスポンスを表す値です。 */
	public static final int FORMAT_HTML = 30;

	/** バイナリ形式のレスポンスを表す値です。 */
	public static final int FORMAT_APPLICATION_OCTET_STREAM = 40;

	/** 形式が不明なレスポンスを表す値です。 */
	public static final int FORMAT_UNKNOWN = 0;
	
	/**
	 * レスポンスステータスを取得します。
	 * 
	 * @return レスポンスステータス STATUS_XXXで示す値
	 */
	public int getStatus();

	/**
	 * レスポンスフォーマットを取得します。
	 * 
	 * @return 取得フォーマット FORMAT_XXXで示す値
	 */
	public int getFormatType();

	/**
	 * レスポンスを取得します。
	 * 
	 * @return レスポンス
	 */
	public Object getResponse();

	/**
	 * レスポンスをテキストで取得します。
	 * 
	 * @return レスポンスのテキスト
	 */
	public String getText();
	
	/**
	 * コンテントタイプを取得します。
	 * 
	 * @return コンテントタイプ
	 */
	public String getContentType();
	
	/**
	 * レスポンスヘッダを取得します。
	 * 
	 * @return レスポンスヘッダ
	 */
	public Map<String, List<String>> getHeaderMap();
    
    /**
     * レスポンスの指定ヘッダの値を取得します。
     * 
     * @param name ヘッダ名
     * @return ヘッダの値
     */
	public List<String> getHeaderValue(String name);

    /**
     * レスポンスの指定ヘッダの値を取得します。
     * 
     * @param name ヘッダ名
     * @return ヘッダの値
     */
	public String getHeaderValueString(String name);

    /**
     * レスポンスヘッダの状態を調べます。
     * 
     * @param headerName ヘッダ名
     * @param HeaderValue ヘッダの値
     * @return ヘッダの状態正しい値がヘッダに含まれる場合はtrue
     */
	public boolean existsHeader(String headerName, String HeaderValue);

}
