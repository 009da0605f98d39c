/*
 * Routes a "list" call to one named item, keeping a name-to-item map next to the parent's
 * registry. run takes the item from the first argument. A plain item gets a copy of the arguments
 * whose first entry is the session user's name. A server command is checked for its role, then
 * gets the session and the remaining arguments.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.security.aac.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 項目中に{@link ServerCommand}を含む場合に使用する"list"コマンド.
 * {@link ServerSubCommand}と同様に、必要なロールを確認してからセッション付きで項目を実行する.
 * {@link ServerCommand}でない項目には、先頭の引数としてセッションのユーザ名を渡す.
 */
public class ListCommand extends com.pelvonia.asteria.command.ListCommand implements ServerCommand {

    private Map<String, ListItem> _items = new HashMap<String, ListItem>();

    public ListCommand() {
        super();
    }

    @Override
    public void addCommand(ListItem list) {
        super.addCommand(list);
        // A later item with the same name replaces the earlier one here.
        _items.put(list.getName(), list);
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
        if (args.length == 0) {
            // With no arguments, control goes to the parent's run, which takes no session.
            return run(cmd, args);
        }
        ListItem item = _items.get(args[0]);
        if (item == null) {
            return unknownParameter(args);
        }
        if (!(item instanceof ServerCommand)) {
            // 例) "list function-pool -v" は項目に {USER, "-v"} を渡す.
            User user = session.getUser();
            String[] sub = args.clone();
            sub[0] = (user == null) ? "" : user.getCanonicalName();
            return item.run(args[0], sub);
        }
        ServerCommand command = (ServerCommand)item;
        // 必要なロールがユーザ属性に含まれるか確認する.
        String role = command.getRequiredRole();
        // A null role skips the check, just as this class's own getRequiredRole does.
        if (role != null) {
            User user = session.getUser();
            if (user == null || !user.hasRole(role)) {
                throw new EngineException(2207, getName() + " " + args[0]);
            }
        }
        // For example, {"pool", "-v"} becomes {"-v"}, and the command gets "pool" as its name.
        String[] sub = new String[args.length - 1];
        System.arraycopy(args, 1, sub, 0, sub.length);
        return command.run(session, args[0], sub);
    }
}
