package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.logic.PasswordUtil;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;

/**
 * The RestController class for handling password-related API requests.
 * <p>
 * The PasswordController class provides a REST API endpoint for changing the password of the current user.
 * </p>
 * @see        ControllerBase
 */
public class PasswordController extends ControllerBase {

	/**
	 * Changes the password of the current user.
	 * <p>
	 * This method reads the old and new password from the request parameters, verifies the old password,
	 * changes the password and clears the AAC caches.
	 * <br>Response Example(in case of successful processing)<br>
	 * {@code
	 * {"result":"SUCCESS","message":"","data":{}}
	 * }
	 * @throws RestException if an error occurs while changing the password.
	 * @see ControllerBase#getParameter(String, boolean)
	 */
	@Api(url = "/set", httpMethod = HttpMethod.POST)
	public void set() throws RestException {
		// Start is logged before the parameters are read, so a request with a missing parameter
		// still leaves this entry.
		this.logInfo(2201, false);
		String oldPassword = this.<String>getParameter("oldPassword", true);
		String newPassword = this.<String>getParameter("newPassword", true);

		// The old password is checked before anything changes; if that check fails, nothing is
		// stored and no cache is cleared.
		Password newPwd = this.checkAndUpdate(oldPassword, newPassword);
		// Runs only after the change succeeded, with the same Password object that was passed to
		// changePassword.
		PasswordUtil.setPasswordForIfx(this.getCurrentUser().getCanonicalName(), newPwd);
		// Caches are cleared last, after both stores hold the new password.
		this.clearCacheAfterPost();
		DataMap dataMap = new DataMap();
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2202, false);
	}
	private Password checkAndUpdate(String oldPassword, String newPassword) throws RestException{
		AACClient aacClient = this.getAacClient();
		McUser user = this.getCurrentUser();
		Password password;

		try {
			// The old password is checked by fetching the user with it. Communication failures
			// become 5101; any rejection of the password becomes 2401.
			password = new Password(oldPassword.toCharArray());
			aacClient.getUser(user.getCanonicalName(), password);
		} catch (AsteriaClientCommunicationException e) {
			throw new RestException(5101, e);
		} catch (IllegalArgumentException | InvalidPasswordException
				| AsteriaClientException e) {
			throw new RestException(2401, e);
		}

		// The variable now holds the new password, which is also what this method returns.
		password = new Password(newPassword.toCharArray());
		try{
			aacClient.changePassword(user.getAacUser(), user.getCanonicalName(), password);
		}catch (IllegalArgumentException | AsteriaClientException e) {
			throw new RestException(5102, e);
		}

		return password;
	}
	private void clearCacheAfterPost() throws RestException{
		this.getAacClient().clear();
		// 2 is the running status of the flow service
		if( Control.status("FlowService") == 2 ){
			// The flow service is asked to clear its cache only while it runs. A failure here
			// (5103) is reported after the password has already been changed.
			FlowAdminClient client = this.getFlowAdminClient();
			try {
				client.clearAAC();
			} catch (AsteriaClientException e) {
				throw new RestException(5103, e);
			}
		}
	}
}
