/*
 * Changes the current user's password. The old password is checked by fetching the user from the
 * AAC client, then the new one is set through changePassword. The same new password is passed to
 * PasswordUtil.setPasswordForIfx. Afterwards cached authentication data is cleared in the AAC
 * client and, when the flow service reports status 2, in the flow engine as well. Each step turns
 * its failures into a RestException.
 */
package com.pelvonia.asteria.mc.webapi.controller;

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
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;

public class PasswordController extends ControllerBase {

    @Api(url = "/set", httpMethod = HttpMethod.POST)
    public void set() throws RestException {
        logInfo(2201, false);

        String oldPassword = getParameter("oldPassword", true);
        String newPassword = getParameter("newPassword", true);

        // Verification and the change happen before the Ifx update and cache clearing, so a wrong
        // old password stops the request with nothing changed.
        Password newPass = checkAndUpdate(oldPassword, newPassword);

        PasswordUtil.setPasswordForIfx(
                getCurrentUser().getCanonicalName(), newPass);
        clearCacheAfterPost();
        
        DataMap data = new DataMap();
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(2202, false);
    }

    private Password checkAndUpdate(String oldPassword, String newPassword)
            throws RestException {
        // 旧パスワードのチェック
        AACClient client = getAacClient();
        McUser mcUser = getCurrentUser();

        try {
            // Only the exception matters here: a successful getUser with the old password counts
            // as verification, and its result is discarded.
            client.getUser(mcUser.getCanonicalName(),
                    new Password(oldPassword.toCharArray()));
        } catch (IllegalArgumentException | InvalidPasswordException
                | ASOAPFaultException e) {
            // Bad input, a wrong password and SOAP faults all count as a credential failure; other
            // SOAP errors get a separate code.
            throw new RestException(2401, e);
        } catch (ASOAPException e) {
            throw new RestException(5101, e);
        }

        // 新パスワード
        Password newPass = new Password(newPassword.toCharArray());

        try {
            client.changePassword(mcUser.getAacUser(),
                    mcUser.getCanonicalName(), newPass);
        } catch (IllegalArgumentException | ASOAPException
                | ASOAPFaultException e) {
            throw new RestException(5102, e);
        }

        return newPass;
    }

    private void clearCacheAfterPost() throws RestException {
        // AACクライアントのキャッシュクリア
        getAacClient().clear();
        // The flow engine's AAC cache is cleared only while Control reports status 2 for
        // FlowService; otherwise only the local client cache is cleared.
        if (Control.status("FlowService") == 2) {
            FlowAdminClient flowadminclient = getFlowAdminClient();
            try {
                flowadminclient.clearAAC();
            } catch (AsteriaClientException e) {
                throw new RestException(
                        5103, e);
            }
        }
    }

}
