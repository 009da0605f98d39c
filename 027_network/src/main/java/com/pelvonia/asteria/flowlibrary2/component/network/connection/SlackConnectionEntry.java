package com.pelvonia.asteria.flowlibrary2.component.network.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.util.StringUtil;

/**
 * <p>タイトル: SlackConnectionEntry.java</p>
 * <p>説明: Slack接続情報クラス</p>
 */
public class SlackConnectionEntry extends ConnectionEntry {
	/** 接続情報種別：Slack接続 */
	public static final String TYPE = "SlackConnection";

	/** プロパティ：Token */
	public static final String PROP_API_TOKEN = "apiToken";
	/** プロパティ：チャネル */
	public static final String PROP_CHANNEL = "channel";
	/** プロパティ：タイムアウト時間 */
	public static final String PROP_TIMEOUT = "timeout";
	/** プロパティ：リトライ回数 */
	public static final String PROP_RETRY_COUNT = "retryCount";
	/** プロパティ：リトライ間隔 */
	public static final String PROP_RETRY_INTERVAL = "retryInterval";
	/** プロパティ：プロキシー使用 */
	public static final String PROP_USE_PROXY = "useProxy";

	/** デフォルトタイムアウト時間 */
	private static final int DEFAULT_TIMEOUT = 60; // 秒

	/** Token */
	private String _apiToken;
	/** チャネル */
	private String _channel;
	/** タイムアウト時間 */
	private int _timeout;
	/** リトライ回数 */
	private int _retryCount;
	/** リトライ間隔 */
	private int _retryInterval;
	/** プロキシー使用<br>
	 * true:使用する、false：使用しない
	 */
	private boolean _useProxy;

	/**
	 * コンストラクタ
	 */
	public SlackConnectionEntry() {

	}

	/**
	 * コンストラクタ
	 * @param name 接続名
	 */
	public SlackConnectionEntry(String name) {
		super(TYPE, name);
	}

	/**
	 * 初期化を行う。
	 * @throws ConnectionException 初期化で問題が発生した場合
	 */
	@Override
	protected void doInit() throws ConnectionException {
		_apiToken = getValue(PROP_API_TOKEN);
		if (StringUtil.isEmpty(_apiToken)) {
			// Token and channel are required. A missing or empty value fails with 2004, naming the
			// property and its value.
			throw new ConnectionException(2004, PROP_API_TOKEN, _apiToken);
		}

		_channel = getValue(PROP_CHANNEL);
		if (StringUtil.isEmpty(_channel)) {
			throw new ConnectionException(2004, PROP_CHANNEL, _channel);
		}

		String timeout = getValue(PROP_TIMEOUT);
		// Timeout is optional; when it is absent, _timeout is set to DEFAULT_TIMEOUT.
		// An empty string is not null, so it fails parsing and is reported as 2004.
		if (timeout != null) {
			try {
				_timeout = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				throw new ConnectionException(2004, PROP_TIMEOUT, timeout);
			}
		} else {
			_timeout = DEFAULT_TIMEOUT;
		}

		String strRetryCount = getValue(PROP_RETRY_COUNT);
		// Empty values are skipped. A non-numeric value throws NumberFormatException rather than
		// ConnectionException.
		if (!StringUtil.isEmpty(strRetryCount)) {
			_retryCount = Integer.parseInt(strRetryCount);
		}

		String strRetryInterval = getValue(PROP_RETRY_INTERVAL);
		if (!StringUtil.isEmpty(strRetryInterval)) {
			_retryInterval = Integer.parseInt(strRetryInterval);
		}

		// Only "true", in any letter case, enables the proxy. null or any other text gives false.
		_useProxy = Boolean.valueOf(getValue(PROP_USE_PROXY));
	}

	/**
	 * APIトークンを取得する。
	 * @return APIトークン
	 */
	public String getApiToken() {
		return _apiToken;
	}

	/**
	 * チャネルを返す。
	 * @return チャネル
	 */
	public String getChannel() {
		return _channel;
	}

	/**
	 * タイムアウト時間を返す。
	 * @return タイムアウト時間(秒)
	 */
	public int getTimeout() {
		return _timeout;
	}

	/**
	 * ミリ秒指定のタイムアウト時間を返す。
	 * @return タイムアウト時間(ミリ秒)
	 */
	public int getMilliSecTimeout() {
		// Seconds times 1000 in int arithmetic; for example, 60 gives 60000. Values above 2147483
		// seconds overflow.
		return _timeout * 1000;
	}

	/**
	 * リトライ回数を返す。
	 * @return リトライ回数
	 */
	public int getRetryCount() {
		return _retryCount;
	}

	/**
	 * リトライ間隔を返す。
	 * @return リトライ間隔
	 */
	public int getRetryInterval() {
		return _retryInterval;
	}

	/**
	 * プロキシー使用を返す。
	 * @return プロキシー使用
	 */
	public boolean useProxy() {
		return _useProxy;
	}

	/**
	 * 指定されたプロパティを定義するかどうかを返す。<p>
	 * @param name プロパティ名
	 * @param type 値種別
	 * @return true：定義する false：定義しない
	 */
	@Override
	protected boolean isSupportProperty(String name, int type) {
		if (super.isSupportProperty(name, type)) return true;

		// These properties are offered only for value type 1. Everything else is decided by the
		// base class.
		if (type != 1) return false;

		if (PROP_API_TOKEN.equals(name)) return true;
		if (PROP_CHANNEL.equals(name)) return true;
		if (PROP_TIMEOUT.equals(name)) return true;
		if (PROP_RETRY_COUNT.equals(name)) return true;
		if (PROP_RETRY_INTERVAL.equals(name)) return true;
		if (PROP_USE_PROXY.equals(name)) return true;

		return false;
	}

	/**
	 * 指定されたプロパティを暗号化するかどうかを返す。<p>
	 * @param name プロパティ名
	 * @return true：暗号化する false：暗号化しない
	 */
	@Override
	protected boolean isEncrypt(String name) {
		// The API token is stored encrypted. Every other property follows the base class.
		if (PROP_API_TOKEN.equals(name)) return true;

		return super.isEncrypt(name);
	}
}
