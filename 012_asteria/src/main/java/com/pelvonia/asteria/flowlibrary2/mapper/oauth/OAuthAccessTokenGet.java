/*
 * Returns an OAuth 2.0 access token for the flow, after first trying to refresh it. The connection
 * named by the Connection property is fetched from the execute context as an HTTPConnection, and
 * its entry is passed to OAuthUtil.loadCredential to obtain the Credential. The token is read
 * before refreshToken() is called, so that on failure the IfTokenRefreshFails property decides
 * between outputting that earlier token and throwing MapperException code 1. Connection, flow and
 * I/O exceptions are wrapped in MapperException, after a debug record when debug info is enabled.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.Objects;

/**
 * OAuth のアクセストークンを返します。<br>
 * リフレッシュトークンを使用して
 * アクセストークンのリフレッシュを試みます。
 */
public class OAuthAccessTokenGet extends Function {
	/** 外部関数の名前 */
	private static final String FUNCTION_NAME = "OAuthAccessTokenGet";
	/** プロパティの名前：使用するOAuth 2.0設定の名前 */
	private static final String PROPERTY_CONNECTION = "Connection";
	/** プロパティの名前：トークンのリフレッシュに失敗したときの動作 */
	private static final String PROPERTY_IF_TOKEN_REFRESH_FAILS
			= "IfTokenRefreshFails";
	/** プロパティの値：リフレッシュ前のアクセストークンを返す */
	private static final String VALUE_OLD_TOKEN = "OldToken";
	/** プロパティの値：例外をスローする */
	private static final String VALUE_EXCEPTION = "Exception";

	/** エラーコード:「アクセストークンのリフレッシュに失敗しました」*/
	private static final int ERROR_CANNOT_REFRESH = 1;


	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_CONNECTION, Value.TYPE_STRING, true);
		registProperty(PROPERTY_IF_TOKEN_REFRESH_FAILS, Value.TYPE_STRING,
				false, Value.create(VALUE_OLD_TOKEN));
	}

	/**
	 * 引数のチェックを実行します。
	 * <p>
	 *  引数の数が0個のときのみ、"true"を返却します。
	 */
	@Override
	public boolean checkInputCount() {
		// The token comes only from the connection, so any input argument is rejected.
		return 0 == getInputList().size();
	}

	/**
	 * アクセストークンを返します。
	 * <p>
	 * リフレッシュトークンを使用してアクセストークンの更新を試みます。<br>
	 * 更新の失敗時にはプロパティ <code>IfTokenRefreshFails</code>
	 * の設定値にしたがって更新前のアクセストークンを返すか例外がスローされます。
	 */
	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
													throws MapperException {
		try {
			// The instance-initializer block copies the configured connection name into the
			// property before it is used for the lookup.
			ConnectionProperty cp = new ConnectionProperty(
										"HTTPConnection",
										PROPERTY_CONNECTION);{
				cp.setValue(getPropertyString(PROPERTY_CONNECTION));
			}

			HTTPConnection con = (HTTPConnection)context.getConnection(cp);
			HTTPConnectionEntry entry =
									(HTTPConnectionEntry)con.getEntry();
			//OAuth2 トークン情報
			Credential credential = OAuthUtil.loadCredential(entry);

			// refreshToken() reports failure through its return value or an IOException. With the
			// default OldToken, or any value other than "Exception", the failure is ignored and the
			// token held before the attempt is output.
			String oldToken = credential.getAccessToken();
			boolean ret;
			try {
				ret = credential.refreshToken();
			} catch(IOException e) {
				if(Objects.equals(VALUE_EXCEPTION, getPropertyString(
										PROPERTY_IF_TOKEN_REFRESH_FAILS))){
					// This IOException reaches the outer catch, where it is wrapped in
					// MapperException.
					throw e;
				}
				ret = false;
			}
			// The literal has the same value as VALUE_EXCEPTION, so both failure paths test the
			// same setting.
			if(!ret
				&& Objects.equals("Exception", getPropertyString(
										PROPERTY_IF_TOKEN_REFRESH_FAILS))){
				//リフレッシュに失敗
				throw new MapperException(ERROR_CANNOT_REFRESH);
			}
			//出力にアクセストークンをセット
			//セットするのはLoadCredentialしてもエラーにならなかったケースのみ
			out.setValue(ret ? credential.getAccessToken() : oldToken);

		}catch(MapperException e){
			// Rethrown as is, so the error code set above is not wrapped a second time by the
			// catch below.
			throw e;

		}catch(ConnectionException
			| FlowException
			| IOException e){
			if(context.isDebugInfoEnabled()){
				context.debugInfo(e);
			}
			throw new MapperException(e);
		}
	}

}
