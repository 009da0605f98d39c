package com.pelvonia.asteria.monitor.task.notificationmailtokenupdater;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.MailInfo;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;

import java.io.IOException;
import java.nio.file.Path;

public class NotificationMailTokenUpdater {
	private final Logger _logger;
	private MailInfo _mailInfo;
	
	public NotificationMailTokenUpdater(Logger logger) {
		_logger = logger;
	}
	
	/**
	 * Must be called before updateToken, replaceCredentialFile or term, since they all use the
	 * mail info created here.
	 */
	public void init() {
		_mailInfo = new MailInfo("sysmail.properties");
	}
	
	public void term() {
		_mailInfo.term();
	}

	/**
	 * Refresh the token of the notification mail.
	 *
	 * @param Path to store a new token
	 *
	 * @throws Exception
	 *
	 * @return true if an updated token has been acquired, false if refresh token has not been
	 * yet expired
	 */
	public boolean updateToken(Path temporaryStoredFolderPath) throws Exception {
		try {
			_logger.debug("Strart to update the token of the system notification mail");
			_mailInfo.checkFile();
			// Without OAuth there is no token to refresh, so false is returned and the folder
			// stays unused.
			if(!_mailInfo.isOAuthEnabled()) {
				return false;
			}

			_logger.debug("Refresh the token of the system notification mail");
			return _mailInfo.refreshToken(temporaryStoredFolderPath);
		} catch (final SmtpException | IOException e) {
			_logger.error("Failed to update the token of the system notification mail.", e);
			throw e;
		}
	}

	/**
	 * Replace the credential file of the notification mail.
	 *
	 * @param Path to read a new token
	 *
	 * @throws Exception
	 */
	public void replaceCredentialFile(Path tempCredentialFolderPath) throws Exception {
		_logger.debug("Replace the credential file of the system notification mail: " + tempCredentialFolderPath.toString());
		// Reads the new token from the folder that updateToken filled.
		_mailInfo.replaceCredentialFile(tempCredentialFolderPath);
	}
}
