/*
 * Uploads a local file to Slack's files.upload API as a multipart POST, run as a flow component.
 * execute builds the POST request, fills the headers through setHeaders and the form through
 * setPostParameters, sends it with doExecute, and then validates the reply in checkResponse.
 * setPostParameters resolves the configured path against the home directory, applying the
 * absolute-path and ".." flags. It attaches the file together with the channel, comment, filename
 * and title fields. On success the response becomes the output stream, tagged with a StatusCode
 * variable. On failure, FlowExceptions receive the HTTP status line, body and a response stream,
 * and every other exception is wrapped under message code 9.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.google.gson.JsonSyntaxException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJson;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.httpclient.FormHelper;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.NameValuePair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <p>タイトル: SlackUploadComponent.java</p>
 * <p>説明: Slackファイルアップロード部品</p>
 */
public class SlackUploadComponent extends SlackComponentBase {
	/** 部品名 */
	public static final String COMPONENT_NAME = "SlackUpload";

	/** エラーコード 入力ファイルのパスが不正 */
	private static final String ERROR_CODE_INVALID_FILE_PATH = "6";

	/** エラーコード ファイルが存在しない */
	private static final String ERROR_CODE_FILE_NOT_FOUND = "7";

	/** 状態コード：ファイルが存在しない */
	private static final int STATE_FILE_NOT_FOUND = 3;

	/** Slackメッセージ文字列プロパティ表示名 */
	private static final String SLACK_MESSAGE_TEXT = "SlackMessageText";
	/** Slackファイル名文字列プロパティ表示名 */
	private static final String SLACK_FILENAME = "SlackFilename";
	/** Slackファイルタイトル文字列プロパティ表示名 */
	private static final String SLACK_FILE_TITLE = "SlackFileTitle";

	/** post用パラメータ名 */
	private static final String CHANNELS_ARG_NAME = "channels"; //Slack チャネル名
	/** post用FILEパラメータ名 */
	private static final String FILE_CONTENT_ARG_NAME = "file";
	/** post用FILENAMEパラメータ名 */
	private static final String FILENAME_ARG_NAME = "filename";
	/** post用TEXTパラメータ名 */
	private static final String TEXT_ARG_NAME = "initial_comment"; //Slack MESSAGE TEXT
	/** post用TITLEパラメータ名 */
	private static final String TITLE_ARG_NAME = "title";

	/** 入力フォーマット:ファイル名 */
	private StringProperty _filePath = new StringProperty("UploadFilePath", true, true);
	/** 入力フォーマット:ホームデレクトリ */
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	/** 入力フォーマット:先頭の「/」許可 */
	private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
	/** 入力フォーマット:「..」許可 */
	private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);
	/** 出力フォーマット:ファイルが存在しない際の例外 */
	private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND);
	/** Slack仕様設定項目:Slackファイル名 */
	private StringProperty _slackFilenameProp = new StringProperty(SLACK_FILENAME, false, true);
	/** Slack仕様設定項目:Slackメッセージ文字列 */
	private StringProperty _slackMessageTextProp = new StringProperty(SLACK_MESSAGE_TEXT, false, true);
	/** Slack仕様設定項目:Slackファイルタイトル */
	private StringProperty _slackTitleProp = new StringProperty(SLACK_FILE_TITLE, false, true);

	/** SlackファイルアップロードURL */
	private static final String SLACK_URL_POST = "files.upload";

	/**
	 * コンストラクタ
	 */
	public SlackUploadComponent() {
		super();

		// 入力設定
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(511);

		// プロパティを登録
		registerProperty(_filePath);
		// The home-directory resolver is registered beside the two flags because setPostParameters
		// copies both flags into it before resolving the upload path.
		registerProperty(_homeMode);
		registerProperty(_allowAbsolute);
		registerProperty(_allowUpDir);

		// Slack仕様設定プロパティを登録
		registerProperty(_slackFilenameProp);
		registerProperty(_slackMessageTextProp);
		registerProperty(_slackTitleProp);

		// 出力設定
		registerProperty(_fileNotFound);
	}

	/**
	 * 部品名を取得する。
	 * @return 部品名
	 */
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * 部品実行
	 * @param context 部品実行情報
	 * @return 処理が成功した場合true
	 * @throws FlowException フロー例外
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		// 前処理実行
		ExecutionInfo info = initializeExecutionInfo(context);

		// httpクライアント初期化
		HttpClient client = initializeHttpClient(info);

		// エンコード指定
		String encoding = "utf-8";

		// デバッグ情報の出力
		HttpLogger log = null;
		// The logger exists only when debug output is on; otherwise doExecute receives null.
		if (context.isDebugInfoEnabled()) {
			log = new Logger(context);
		}

		// The response is declared outside the try so the catch block can still attach its status
		// line and body, for example when checkResponse rejects a reply that did arrive.
		HttpResponse response = null;
		try {
			// 実行
			HttpRequest request = new HttpRequest(HttpMethod.POST, slackApiUrl(SLACK_URL_POST));
			setHeaders(request, info);
			setPostParameters(context, request, encoding, info);
			response = doExecute(context, request, client, log, info);

			// レスポンス確認
			checkResponse(response, encoding);

			// 出力ストリームに設定
			Part part = createPart(response);
			// Only a reply that passed checkResponse reaches this point, so the output stream
			// always holds a response Slack accepted.
			StreamDataObject os = createOutputStream(part);

			// ステータスコードを出力ストリームに登録
			os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));

			// 出力ストリームを設定
			setOutputStream(os, false);

		} catch (MIMEException e) {
			// createPart can raise MIMEException, and its message is looked up at 8000 plus the
			// exception code, so code 5 reads message 8005.
			throw new ComponentExceptionByMessageCode(this, "9", ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));

		} catch (Exception e) {
			// FlowExceptions, including the path and file-not-found errors from setPostParameters,
			// are rethrown with their own codes rather than rewrapped.
			if (e instanceof FlowException) {
				FlowException fe = (FlowException)e;
				// The response is still null when the failure happened before doExecute returned,
				// as with a bad path, so those exceptions carry no HTTP details.
				if (response != null) {
					fe.addParam("HTTPStatusLine", new Value(response.getStatusLine()));
					fe.addParam("HTTPBody", new Value(response.getBody()));
					try {
						StreamFactoryMIME factory = (StreamFactoryMIME)StreamFactory.getInstance(128);
						// The error stream is built from the same response part as the success
						// stream, so a failed call still exposes the Slack body and status code.
						StreamDataObject os = factory.create(createPart(response));
						// ステータスコードを出力ストリームに登録
						os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));

						fe.setStream(os);
					} catch (MIMEException me) {
						context.error(me); // 本来の例外を優先するためエラー出力のみで内部エラーの設定をしない。
					}
				}
				throw fe;

			} else {
				// Other exceptions, such as an IOException while reading the file into the form,
				// are wrapped with message code 9 and the original message.
				throw new ComponentExceptionByMessageCode(this, "9", e.getMessage());
			}
		}

		return true;
	}

	/**
	 * レスポンスが正常が確認する。
	 * @param response httpレスポンス
	 * @param encoding エンコード
	 * @throws ComponentException 部品例外
	 */
	private void checkResponse(HttpResponse response, String encoding) throws ComponentException {

		// The checks run in order: HTTP status, then a null body, then the JSON ok flag, so each
		// later step can rely on the earlier ones.
		if (!response.getSuccessful()) {
			throw new ComponentExceptionByMessageCode(this, "1",
					response.getStatusLine(), 1);
		}

		byte[] body = response.getBody();
		if (body == null) {
			throw new ComponentExceptionByMessageCode(this, "1",
					"no response", 1);
		}
		try {
			// The body is decoded with the encoding execute passes in, which is utf-8.
			String responseString = new String(body, encoding);
			SlackResponseJson responseJson = _gson.fromJson(responseString, SlackResponseJson.class);
			// A reply without an ok field reports the raw body text, while ok=false reports
			// Slack's own error string; both use code 1 and state 1.
			if (responseJson.getOk() == null) {
				throw new ComponentExceptionByMessageCode(this, "1",
						responseString, 1);

			} else if (!responseJson.getOk()) {
				throw new ComponentExceptionByMessageCode(this, "1",
						responseJson.getError(), 1);
			}
		} catch (UnsupportedEncodingException | JsonSyntaxException e) {
			// A body that is not valid JSON surfaces here as JsonSyntaxException and is reported
			// under code 9.
			throw new ComponentExceptionByMessageCode(this, "9",
					e.getMessage());
		}
	}

	/**
	 * POSTパラメータを設定する。
	 * @param context コンテキスト
	 * @param request HTTPリクエスト
	 * @param encoding エンコード
	 * @param info 実行情報
	 * @throws IOException IO例外
	 * @throws HttpClientException HTTP例外
	 * @throws FlowException ファイルパスが不正、またはファイルが存在しない場合
	 */
	protected void setPostParameters(ExecuteContext context, HttpRequest request, String encoding, ExecutionInfo info)
			throws IOException, HttpClientException, FlowException {

		// The helper's character encoding matches the one checkResponse later uses to decode the
		// reply.
		FormHelper fh = new FormHelper();
		fh.setCharacterEncoding(encoding);

		// Add チャンネル/ メッセージ
		fh.addField(new NameValuePair(CHANNELS_ARG_NAME, info.getChannel()));
		// The comment, filename and title fields are added whatever their property values are, so
		// empty settings are still sent as fields.
		fh.addField(new NameValuePair(TEXT_ARG_NAME, _slackMessageTextProp.strValue()));

		fh.addField(new NameValuePair(FILENAME_ARG_NAME, _slackFilenameProp.strValue()));
		fh.addField(new NameValuePair(TITLE_ARG_NAME, _slackTitleProp.strValue()));

		// Add ファイルパス(ここにホームディレクトリ処理とホームディレクトリからの絶対ファイル取得)
		_homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeMode.setAllowUpDir(_allowUpDir.booleanValue());

		// Both flags must be set on _homeMode before getFile, because they decide whether a
		// leading "/" or ".." in the path is accepted.
		File uploadFile = _homeMode.getFile(context, this._filePath.strValue());
		File basedir = uploadFile.getParentFile();

		// An empty configured path, or a resolved file with no parent component, is rejected as an
		// invalid path (code 6) before any existence check.
		if (StringUtil.isEmpty(this._filePath.strValue()) || basedir == null) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_INVALID_FILE_PATH, this._filePath.strValue());
		}

		if (!uploadFile.exists()){
			// The state code is the same one given to the _fileNotFound property, which ties this
			// error to that exception setting.
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FILE_NOT_FOUND, uploadFile.getAbsolutePath(), STATE_FILE_NOT_FOUND);
		}
		// The attachment part is named with the local file's name, separate from the filename
		// field taken from the SlackFilename property.
		fh.addAttachment(FILE_CONTENT_ARG_NAME, uploadFile.getName(), uploadFile);

		// bodyに設定
		FormHelper.PostFormData fd = fh.getFormDataForMultipartPostWithAttachments();
		// The headers generated with the multipart body are appended to the request so they match
		// the body that is set next.
		request.appendHeaders(fd.headers);
		request.setBody(fd.body);
	}
}
