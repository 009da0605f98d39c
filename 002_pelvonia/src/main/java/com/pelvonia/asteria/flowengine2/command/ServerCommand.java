package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

/**
 * サーバの保持するセッション情報を必要とするA-Commandインタフェース.
 */
public interface ServerCommand {
    /**
     * 本コマンドの呼び出しに必要なロールを返す.
     */
    String getRequiredRole();

    /**
     * サーバセッションとユーザ情報を必要とするA-Commandを実行する.
     */
    CommandResponse run(FlowSession session, String cmd, String[] args) throws CommandException, EngineException;
}
