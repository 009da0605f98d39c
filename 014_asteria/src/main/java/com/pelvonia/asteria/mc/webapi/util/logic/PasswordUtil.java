/*
 * Reads and writes the PASSWORD accepter parameter of the "FlowService-Engine" process in the flow
 * service configuration returned by ConfigurationUtils. Each method fetches that configuration and
 * looks up the same process. It then either returns the stored value as a Password, or sets the
 * value and calls write(). setPasswordForIfx does this only when the given user equals the
 * configured USERNAME.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.security.aac.Password;

/**
 * 密码相关工具类。
 *
 */
public class PasswordUtil implements ConfigurationConst {

    /**
     * 如果用户名是内部用户，则设定密码。
     *
     * @param userName 用户名
     * @param password 密码
     * @throws RestException
     */
    public static void setPasswordForIfx(String userName, Password password) throws RestException {
        try {
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
            IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");

            String ifxUserName = engineProcess.getAccepterParamText("USERNAME");
            // userName must not be null. On a mismatch the configuration is neither changed nor
            // written, so a password for any other user is silently ignored here.
            if (userName.equals(ifxUserName)) {
                engineProcess.setAccepterParamText("PASSWORD", password.getPassword());
                // write() is what persists the changed parameter; it runs only after a successful
                // match.
                flowServiceIfx.write();
            }
        } catch (ConfigurationException e) {
            // Configuration failures are wrapped into RestException here, while the two methods
            // below let ConfigurationException reach their callers unchanged.
            throw new RestException(e);
        }
    }

    /**
     * 设置asu的内部账户的密码。
     *
     * @param password 密码
     * @throws ConfigurationException
     */
    public static void setAsuPassword(String password) throws ConfigurationException {
        FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
        IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");
        // The plain text is first wrapped in a Password, so the parameter stores the value of
        // getPassword(). getAsuPassword reads that same form back through the String constructor.
        engineProcess.setAccepterParamText("PASSWORD", new Password(password.toCharArray()).getPassword());
        flowServiceIfx.write();
    }

    /**
     * 获得asu的内部账户的密码。
     *
     * @return 密码实例
     * @throws ConfigurationException
     */
    public static Password getAsuPassword() throws ConfigurationException {
        FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
        final IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");

        // 加密的密码字符串
        String encodedPassword = engineProcess.getAccepterParamText("PASSWORD");
        // 转换为Password类
        return new Password(encodedPassword);
    }

}
