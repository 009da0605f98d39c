/*
 * Creates the user described by a NewUserModel through the AAC client, assigns its roles, and
 * optionally unpacks sample flows into its home directory. process returns early when creation is
 * not requested or the user already exists, so rerunning it leaves an existing user untouched.
 * Role assignment follows creation, and sample copying runs last.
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
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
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

	public void process( InternalAACClient client ) throws Exception {
		if( ! _model.isCreate() ) {
			return;
		}
		String userRole = _model.getRole();
		String userName = _model.getUserName();
		// A null password becomes an empty one before conversion to a char array.
		String userPassword = _model.getPassword() == null ? "" : _model.getPassword();
		User asu = ContractUtil.getAsu( client );
		// Users are checked and created in the root domain "/" under the ASU account.
		if( client.existUser( asu, "/", userName )) {
			//既存ユーザーがあるときは、作らない処理に遷移する
			return;
		}
		User newUser = client.createUser( asu, "/", userName, new Password(userPassword.toCharArray()));
		addRoles( asu, "/", userName, client, userRole );

		// Samples go into the home directory reported by the newly created user.
		if( _model.doCopySample() ) {
			copySampleFlow( newUser.getHomeDirectory() );
		}
	}

	public static void copySampleFlow( String homeFolder ) throws IOException {
		File target = new File( homeFolder, DEFAULT_SAMPLE_FLOW_FOLDER );
		if( target.exists() ) {
			// 二重にサンプルをコピーしないようにする。
			// サンプルが存在している場合は、どんな場合でも再度コピーしない。
			return;
		}
		// 圧縮ファイルをユーザの公開フォルダ配下に解凍
		String version = ProductInfo.getVersion(1);
		String build = ProductInfo.getVersion(2);
		// With version V and build B this resolves to <archive dir>/V/B/sample/sample-V.B.zip,
		// using the canonical archive directory path.
		String dataZipPath = Paths.get( ControllerUtil.getArchiveDirFile().getCanonicalPath(), version, build, "sample",
				"sample-" + version + "." + build + ".zip")
				.toString();
		// Extraction targets the "ja" subfolder of the samples folder.
		Zip.decompressPartial(dataZipPath, "ja",  target.getAbsolutePath() + '/' + "ja");
	}

	private void addRoles( User asu, String domain, String userName, AACClient aacClient, String role ) throws RestException, ASOAPException, ASOAPFaultException, AACException {

		// The role name string from the model is mapped to an McAccessRole, and its AAC role is
		// added first.
		McAccessRole mcAccessRole = McAccessRole.getRole(role);
		aacClient.addRole(asu, domain, userName, mcAccessRole.getAacRoleName());

		// Every default administrator and operator role is then removed, so of those two lists
		// only the roles re-added below remain.
		List<String> removeDefaultMcRoleList = new ArrayList<String>(AccountController.ADMINISTRATOR_ROLE);
		removeDefaultMcRoleList.addAll(AccountController.OPERATOR_ROLE);

		for (String adminRole : removeDefaultMcRoleList) {
			aacClient.removeRole(asu, domain, userName, AccountController.getFullRoleName(domain, adminRole));
		}

		// Administrators also get the ALL role plus every administrator role, operators get every
		// operator role, and any other role, such as developer, keeps only its mapped role.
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
