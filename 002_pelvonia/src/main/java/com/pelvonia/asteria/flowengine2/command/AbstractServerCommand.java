package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

/**
 * 標準的なサーバ管理コマンドの基底クラス.
 */
public abstract class AbstractServerCommand extends Command implements ServerCommand {
    /**
     * 初期化.
     * 
     * @param name 本コマンドのコマンド名.
     */
    protected AbstractServerCommand(String name) {
        super(name);
    }

    /**
     * 本サーバ管理コマンドの実行に必要なロールを取得する.
     * 
     * @return 必要なロールがないためnullを返す.
     */
    public String getRequiredRole() {
        return null;
    }

    /**
     * コマンドを実行する.
     * 
     * @param session 本メソッドを呼び出すときに使うセッション.
     * @param cmd 実行するコマンド.
     * @param args 引数.
     * @return 実行結果.
     * @throws CommandException コマンドの実行に失敗した場合.
     * @throws EngineException コマンドの実行に失敗した場合.
     */
    public CommandResponse run(FlowSession session, String cmd, String[] args) throws CommandException, EngineException {
        return run(cmd, args);
    }
}
