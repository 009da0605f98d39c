package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.repository.client.ExternalRepositoryClient;
import com.pelvonia.asteria.security.aac.Password;

import java.io.File;
import java.io.IOException;

/**
 * 서버 또는 WORK GROUP에 접속 하기 위한 명령 입니다.
 */
public class Connect extends Command {
    public Connect() {
        this("connect");
    }

    /**
     * The help text and usage are set here, and the usage uses the name given to the constructor.
     */
    public Connect(String name) {
        super(name);
        setHelp(CommandInfo.getInstance().getMessage(15));
        setUsage(getName() + " USERNAME PASSWORD | connect workgroup WORKGROUPNAME");
    }

    /**
     * 지정한 사용자 아이디와 패스워드로 로그인을 시도 한다.
     * 
     * @param username 사용자 아이디
     * @param password 패스워드
     * @return 로그인 결과 메시지를 포함한 {@link CommandResponse} 객체
     */
    public CommandResponse connect( String username, Password password ) {
        FlowControl owner = (FlowControl) getOwner();
        FlowAdminClient client = owner.getAdminClient();

        try {
            // Any existing session is ended first. An IOException from logout also ends the
            // attempt before the new login.
            if (client.isLoggedIn()) {
                client.logout();
            }

            // 사용자 아이디가 '/'로 시작하지 않으면 앞에 붙인다.
            if (username != null && username.length() > 0 && username.charAt(0) != '/') {
                username = "/" + username;
            }

            // The owner's user name and client are changed only after login succeeds. A failed
            // login leaves them as they were, but the earlier session has already been logged out.
            client.login(username, password, owner.getTimeout());
            // 로그인에 성공 했기 때문에 사용자 아이디를 설정 한다.
            owner.setUserName(username);
            owner.setAsteriaClient(client);
            // The login user's home directory becomes the default directory only when the server
            // runs on the local host.
            if (owner.isLocalHost()) {
                String dir = client.getLoginUser().getCanonicalHomeDirectory();
                owner.setDefaultDir(new File(dir));
            }

            return new CommandResponse();
        } catch (IOException e) {
            return new CommandResponse(e.getMessage(), false);
        }
    }
    
    /**
     * 지정한 WORK GROUP이름으로 사용자의 WORK GROUP 연결을 시도 한다.
     * @param workgroup 연결할 WORK GROUP 이름
     * @return 연결 결과를 포함한 {@link CommandResponse} 객체
     */
    public CommandResponse connectToWorkGroup(String workgroup) {
        FlowControl owner = (FlowControl) getOwner();
        // The admin client is wrapped in a repository client. On success, this wrapper replaces
        // the owner's current client.
        ExternalRepositoryClient client = new ExternalRepositoryClient(owner.getAdminClient());

        try {
            client.connectToSystem(workgroup);
            // The work group name is put in front of the current user name. Example: "WG" plus
            // "/user" gives "WG/user".
            String username = workgroup + owner.getUserName();
            owner.setUserName(username);
            owner.setAsteriaClient(client);
            return new CommandResponse(username);
        } catch (AsteriaClientException e) {
            return new CommandResponse(e.getMessage(), false);
        }
    }

    @Override
    public CommandResponse run(String cmd, String[] args) {
        if (args.length != 1 && args.length != 2) {
            return new CommandResponse(getUsage(), false);
        }

        // "workgroup" as the first argument is a keyword. A user with that name has to be given as
        // "/workgroup".
        if (args[0].equals("workgroup")) {
            if (args.length == 1) {
                return new CommandResponse(getUsage(), false);
            }

            return connectToWorkGroup(args[1]);
        }

        String username = args[0];
        String password = args.length == 1 ? "" : args[1];// 패스워드가 없는 경우 빈 문자열로 처리한다.
        return connect(username, new Password(password.toCharArray()));
    }
}
