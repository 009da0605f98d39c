/*
 * Creates the first user during initial setup through the AAC client, with rights set from the
 * requested role. It can also unpack the Japanese sample flows into that user's home folder. An
 * existing user name is left as it is.
 */
package com.pelvonia.asteria.initialsetting.controller.service;

import com.pelvonia.asteria.initialsetting.controller.ControllerUtil;
import com.pelvonia.asteria.initialsetting.controller.model.NewUserModel;
import com.pelvonia.asteria.mc.webapi.controller.AccountController;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NewUserService {

    private static final String DEFAULT_SAMPLE_FLOW_FOLDER = "samples";

    private NewUserModel _model;

    public NewUserService(NewUserModel model) {
        _model = model;
    }

    /**
     * Does nothing unless the model asks for creation. The user is created in domain "/" by the
     * asu user from ContractUtil, and a null password becomes an empty one. The client belongs to
     * the caller, which also ends it.
     */
    public void process(InternalAACClient client) throws Exception {
        if (!_model.isCreate()) return;

        String userRole = _model.getRole();

        String userName = _model.getUserName();
        String userPassword = _model.getPassword() == null ? "" : _model.getPassword();
        User asu = ContractUtil.getAsu(client);
        // An existing user keeps its roles and gets no samples.
        if (client.existUser(asu, "/", userName)) {
            //ユーザーが存在する場合は処理終了(GUIでも同じ)
            return;
        }
        User newUser = client.createUser(asu, "/", userName, new Password(userPassword.toCharArray()));
        addRoles(asu, "/", userName, client, userRole);

        //サンプルフローのコピー
        if (_model.doCopySample()) {
            copySampleFlow(newUser.getHomeDirectory());
        }
    }

    /**
     * Skips the copy when the home folder already has a samples folder. Only the "ja" entries of
     * the sample archive for the running version are unpacked, e.g. version "5" and build "1" read
     * <archive>/5/1/sample/sample-5.1.zip into <home>/samples/ja.
     */
    public static void copySampleFlow(String homeFolder) throws IOException {
        File target = new File(homeFolder, DEFAULT_SAMPLE_FLOW_FOLDER);
        if (target.exists()) {
            return;
        }

        String version = ProductInfo.getVersion(1);
        String build = ProductInfo.getVersion(2);

        String dataZipPath = Paths.get(ControllerUtil.getArchiveDirFile().getCanonicalPath(),
                version,
                build,
                "sample",
                "sample-" + version + "." + build + ".zip").toString();

        //"ja"のサンプルファイル部分解凍、ターゲットフォルダはフルパス
        Zip.decompressPartial(dataZipPath, "ja", target.getAbsolutePath() + "/ja");
    }

    /**
     * Adds the role mapped from the requested name, then removes every administrator and operator
     * role, then adds back the set for the role. The removal comes first, so the added roles are
     * not taken off again.
     */
    private void addRoles(User asu, String domain, String userName, AACClient aacClient, String role)
            throws RestException, AACException {
        McAccessRole mcAccessRole = McAccessRole.getRole(role);
        aacClient.addRole(asu, domain, userName, mcAccessRole.getAacRoleName());

        // 作成後、独自のロール（administrator/operator）がすべて外れているはずですが、念のため外れていることを確認しておく
        List<String> removeDefaultMcRoleList = new ArrayList<>();
        removeDefaultMcRoleList.addAll(AccountController.ADMINISTRATOR_ROLE);
        removeDefaultMcRoleList.addAll(AccountController.OPERATOR_ROLE);
        for (String adminRole : removeDefaultMcRoleList) {
            aacClient.removeRole(asu, domain, userName, AccountController.getFullRoleName(domain, adminRole));
        }

        // ADMINISTRATOR also gets the ALL role plus the administrator list, and OPERATOR gets the
        // operator list. Any other role keeps only the mapped role added at the start.
        if (mcAccessRole.equals(McAccessRole.ADMINISTRATOR)) {
            aacClient.addRole(asu, domain, userName, McAccessRole.ALL.getAacRoleName());
            for (String adminRole : AccountController.ADMINISTRATOR_ROLE) {
                aacClient.addRole(asu, domain, userName, AccountController.getFullRoleName(domain, adminRole));
            }
        } else if (mcAccessRole.equals(McAccessRole.OPERATOR)) {
            for (String adminRole : AccountController.OPERATOR_ROLE) {
                aacClient.addRole(asu, domain, userName, AccountController.getFullRoleName(domain, adminRole));
            }
        }
    }
}
