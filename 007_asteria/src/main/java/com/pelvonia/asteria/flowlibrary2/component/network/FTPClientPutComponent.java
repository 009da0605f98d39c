/*
 * Uploads the single incoming stream to the configured remote path and passes that same stream on
 * to the output. When overwriting is not allowed, any existing name at the path aborts the upload
 * with FILE_ALREADY_EXIST. FTP, SFTP and I/O failures become general FTP exceptions, and the
 * connection is ended in every case.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * FTPクライアント(Put)コンポーネント
 * 
 */
public class FTPClientPutComponent extends FTPClientComponent {
	/** コンポーネント名(GUI上の名前) */
	private final static String COMPONENT_NAME = "FTP(Put)";
	/** 実行時例外プロパティの状態値：ファイル重複エラー */
	private final static int STATE_ALREADY_EXIST = 1;
	/** 既にファイルが存在する場合のエラーメッセージ ID */
	private final static String FILE_ALREADY_EXIST = "1";

	  public FTPClientPutComponent(){
	    // 入力コネクタ設定
	    getInputConnector().setAcceptType(999);
	    getInputConnector().setAcceptLinkCount(1);
	    // 出力コネクタ設定
	    getOutputConnector().setAcceptType(999);

	    // プロパティ追加
	    registerProperty(_alreadyExist);
	    // Field initializers run before the constructor body, so the two properties declared at
	    // the end of the class are already set here.
	    registerProperty(_allowOverwrite);
	  }

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		FtpInfo info = initFtp(context, true);
		try {
			// 上書き不可の場合は既存ファイルを確認する
			if (!_allowOverwrite.booleanValue()) {
				// Any non-empty name listing for the target path counts as an existing file.
				List<String> files = info.client.getNameListing(info.path);
				if (!files.isEmpty()) {
					throw new ComponentExceptionByMessageCode(this,
							FILE_ALREADY_EXIST, _filePathProp.strValue(),
							STATE_ALREADY_EXIST);
				}
			}
			// try-with-resources closes the input stream after the upload, and the same input
			// stream object is then set as the output.
			try (InputStream is = getInputConnector().getStream()
					.getDataInputStream()) {
				info.client.upload(is, info.path); // 例外はそのまま返す
				getOutputConnector().setStream(getInputConnector().getStream());
			}
		} catch (FtpException e) {
			throw createGeneralFtpException(e);
		} catch (SftpException e) {
			throw createGeneralFtpException(e);
		} catch (IOException e) {
			throw createGeneralFtpException(e);
		} finally {
			termFtp(info);
		}
		return true;
	}

	@Override
	public String getComponentName() {
	    return COMPONENT_NAME;
	}

	/** プロパティ：重複チェック */
	private BooleanProperty _allowOverwrite = new BooleanProperty(
			"AllowOverwrite", true, true, true);
	/** 実行時例外プロパティ：ファイル上書きエラー */
	private ExceptionProperty _alreadyExist = new ExceptionProperty(
			"AlreadyExistException", STATE_ALREADY_EXIST);
}
