/*
 * Uploads the input stream's bytes to the configured remote path over FTP or SFTP and then passes
 * the same stream on as output. When overwriting is not allowed, it first lists names at the
 * target path and fails with FILE_ALREADY_EXIST if the listing returns any entry. The connection
 * is opened by initFtp and closed by termFtp in a finally block.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;

import java.util.Collections;
import java.util.Enumeration;

public class FTPClientPutComponent extends FTPClientComponent {

    /**
     * コンポーネント名.
     */
    private static final String COMPONENT_NAME = "FTP(Put)";
    /**
     * State and message code reported together when the target already exists.
     */
    private static final int STATE_ALREADY_EXIST = 1;
    private static final String FILE_ALREADY_EXIST = "1";
    
    
    public FTPClientPutComponent() {
        super();

        getInputConnector().setAcceptType(487);
        // Exactly one incoming link is accepted, because a single input stream is uploaded.
        getInputConnector().setAcceptLinkCount(1);
	
		getOutputConnector().setAcceptType(487);
		// Field initializers run before this constructor body, so both properties are already
		// created when they are registered.
		registProperty(_alreadyExist);
		registProperty(_allowOverwrite);
    }

    /**
     * 実行.
     * 
     * @param context 実行コンテキスト.
     * @return 次のコンポーネントへの分岐結果. 常にtrue.
     * @exception FlowException フローエラーが発生した場合.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        FtpInfo info = initFtp(context, true);
        try {
            // already exists check.
	    if (!_allowOverwrite.booleanValue()) {
                // Any entry in the listing counts as a conflict; the exception raised is not an
                // FtpException or SftpException, so it passes the catches below unchanged.
                Enumeration en = Collections.enumeration(info.client.getNameListing(info.path));
                if (en.hasMoreElements()) {
                    throw new ComponentExceptionByMessageCode(this, FILE_ALREADY_EXIST, _filePathProp.strValue(), STATE_ALREADY_EXIST);
                }
            }
            // The whole stream is turned into a byte array in memory before upload.
            info.client.upload(getInputConnector().getStream().byteValue(), info.path);
	    getOutputConnector().setStream(getInputConnector().getStream());
           } catch (FtpException fe) {
            throw createGeneralFtpException(fe);
        } catch (SftpException se) {
            throw createGeneralFtpException(se);
        } finally {
            termFtp(info);
        }
        return true;
    }

    /**
     * コンポーネント名を取得する.
     * 
     * @return コンポーネント名.
     */
    public String getComponentName() {
        return COMPONENT_NAME;

    }

  
		/**
		 * When false, execute checks for an existing file before uploading.
		 */
		private BooleanProperty _allowOverwrite = new BooleanProperty("AllowOverwrite", true, true, true);
    
		private ExceptionProperty _alreadyExist = new ExceptionProperty("AlreadyExistException", STATE_ALREADY_EXIST);
}
