/*
 * Dispatches by first argument: finds the named sub-command, checks its required role against the
 * session's user, then runs it with the remaining arguments.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.security.aac.User;

/**
 * サブコマンド中に{@link ServerCommand}を含む場合に使用する{@link SubCommand}.
 */
public class ServerSubCommand extends SubCommand implements ServerCommand {
    public ServerSubCommand(String name) {
        super(name);
    }

    /**
     * このコマンドの呼び出し時に必要な権限を返す.
     * 
     * @return 必要な権限がないためnullを返す.
     */
    public String getRequiredRole() {
        return null;
    }

    public CommandResponse run(FlowSession session, String cmd, String[] args) throws CommandException, EngineException {
        // With no arguments there is nothing to dispatch, so the inherited two-argument run
        // handles the call itself.
        if (args.length == 0) {
            return run(cmd, args);
        } else {
            String name = args[0];
            ServerCommand command = (ServerCommand)getCommand(name);
            if (command == null) {
                return unknownParameter(args);
            }
            // 必要なロールがユーザ属性に含まれるか確認する.
            String role = command.getRequiredRole();
            if (role != null) {
                User user = session.getUser();
                // A session without a user fails every role check, so it can only reach children
                // whose role is null.
                if (user == null || !user.hasRole(role)) {
                    throw new EngineException(2207, getName() + " " + args[0]);
                }
            }
            // Drops the sub-command name; e.g. args {"list", "a", "b"} yields sub {"a", "b"}.
            String[] sub = new String[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                sub[i - 1] = args[i];
            }
            // The child receives its own name as cmd, not this command's name.
            return command.run(session, name, sub);
        }
    }
}
