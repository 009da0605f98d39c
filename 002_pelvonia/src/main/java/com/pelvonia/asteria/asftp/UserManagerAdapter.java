package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.aac.RoleUtil;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUserConfig;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

import java.io.File;
import java.io.IOException;

/*This class extends the usermanager of the ftpsever,
overriding authenticate() and dispose() methods.*/
public class UserManagerAdapter extends UserManager {
	
	private AACClient client = new AACClient();
	
	private static final String WRITE_ROLE = "asteria.FtpService.write";
        
        private static final String LOGIN_ROLE = "asteria.FtpService.login";
	
	private static final String URL_ATTR = "notificationUrl";
	
	private Logger _logger;
	
	public UserManagerAdapter(FtpUserConfig cfg, Logger logger) {
		super(cfg);
		_logger = logger;
	}
	
	/*The method authenticates the user by the AAC client
	and sets up home directory, write permission and notification url.*/
	@Override
	public boolean authenticate(String login, String password, FtpUser ftpUser) {

		User user = null;

		// "anonymous" in any letter case skips the AAC lookup, so user stays null and the role
		// check below is skipped.
		boolean isAnonymous = login.equalsIgnoreCase("anonymous");
		String canonicalUserName = getCanonicalUserName(login);
		
		try {
			// anonymous users do not authenticate
			if(!isAnonymous) {
				Password pw = new Password(password.toCharArray());
				user = client.getUser(canonicalUserName, pw);
				ftpUser.setEncodedPassword(pw.getPassword());
			}

			// This is logged for anonymous logins too, and for any user returned by getUser before
			// the role check.
			_logger.info("User " + canonicalUserName + " authenticated.");

			if(user != null) {
				if(!RoleUtil.hasFtpLoginRole(user)) {
					_logger.error("User " + canonicalUserName + " is not allowed to login to ftp service");
					return false;
				}
			}
		}
		catch (Exception e) {
			// Any exception from the lookup rejects the login.
			_logger.error("User " + canonicalUserName + " failed to authenticate", e);
			return false;
		}

		String dir = null;
		boolean writePermission = false;
		String url = null;
		
		if(isAnonymous) {
			dir = getConfig().getAnonymousHome();
		}
		else {
			try {
				// If this throws, dir stays null and the login is rejected by the check below.
				dir = user.getCanonicalHomeDirectory();
				ftpUser.setHomeDirectory(dir);
			} catch (IOException e) {}

			// The url may be null. The notifier then skips this user.
			url = (String)user.getAttribute(URL_ATTR);

			if(RoleUtil.hasFtpWriteRole(user))
				writePermission = true;
		}
			
		// A missing anonymous home or user home rejects the login.
		if(dir == null) {
			_logger.error("Could not get home directory for user " + canonicalUserName);
			return false;
		}

		try {
			// if a virtual root directory is specified, then
			//   change physical home directory.
			// For example, if the physical home directory is
			//   '/webDir/foo', and the virtual root directory is
			//   set to 'abcd', then the user is mapped to the
			//   directory '/webDir/foo/abcd', which is created
			//   if it does not exist yet.
			//
			String virtualRoot = getConfig().getVirtualRootDirectoryName();
			if(virtualRoot != null && virtualRoot.length() > 0) {
				File root = new File(dir, virtualRoot);
				if(!root.exists())
					root.mkdirs();
				
				dir = root.getAbsolutePath();
			}
			ftpUser.getVirtualDirectory().setRootDirectory(dir);
		} catch (IOException e1) {}
		
		_logger.info("User " + canonicalUserName
				+ " has home directory=" + dir + ", url=" + url 
				+ ", write permission=" + writePermission);
		
		// Anonymous users always get no write permission and a null notification url.
		ftpUser.getVirtualDirectory().setWritePermission(writePermission);
		ftpUser.setNotificationURL(url);
		
		return true;
	}

	@Override
	public void dispose() {
		// The client is nulled after terminate, so a second dispose call does nothing.
		if(client != null) {
			client.terminate();
			client = null;
		}
	}
}
