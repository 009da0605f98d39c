/*
 * Resolves a sub-command name against locally registered commands first and otherwise forwards the
 * whole command line to the server through the owner's FlowAdminClient; listSubCommand merges the
 * local items with the list the server returns for the same command name. Both methods cast the
 * owner to FlowControl.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListCommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;

import java.util.Arrays;

/**
 * 서버 측 명령과 연동되는 서브 명령을 구현하기 위한 클래스.<br>
 * 단순한 {@link SubCommand}과 달리 이 클래스는 이름으로 명령 검색시 {@link SubCommand}에 등록되어 있는
 * {@link Command} 객체에서 이름이 일치하는 명령을 찾을수 없으면 {@link FlowAdminClient}를 통해 서버로
 * 명령을 전송 한다.
 */
public class ClientSubCommand extends SubCommand {
    public ClientSubCommand(String name) {
        super(name);
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        // With no arguments there is no sub-command name to look up, so the base class handles the
        // call.
        if (args.length == 0) {
            return super.run(cmd, args);
        }

        String name = args[0];
        Command command = getCommand(name);
        if (command != null) {
            return super.run(cmd, args);
        }
        
        FlowControl owner = (FlowControl) getOwner();
        if (!owner.isLogined()) {
            return FlowControl.NOT_LOGINED;
        }

        // 등록된 명령이 없으므로 명령과 인자를 그대로 서버로 전송한다.
        FlowAdminClient client = owner.getAdminClient();
            
        try {
            // cmd and all args, args[0] included, are sent unchanged; client errors are rethrown
            // as CommandException with the same message.
            return client.executeCommand(cmd, args);
        } catch (AsteriaClientException e) {
            throw new CommandException(e.getMessage());
        }
    }
    
    @Override
    public ListItem.Item[] listSubCommand() throws CommandException {
        ListItem.Item[] clients = super.listSubCommand();
        ListItem.Item[] servers = null;
        
        FlowControl owner = (FlowControl) getOwner();
        FlowAdminClient client = owner.getAdminClient();
        
        try {
            ListCommandResponse lcr = (ListCommandResponse)client.executeCommand(getName(), new String[0]);
            servers = lcr.getItems();
        }catch(ClassCastException e ){
            return clients;
        }catch (AsteriaClientException e) {
            throw new CommandException(e.getMessage());
        }
        
        // If either side is empty the other array is returned as is, without sorting; otherwise,
        // for example, 2 local and 3 server items fill a 5-element array, local items first, which
        // is then sorted.
        if( clients.length == 0 ){
            return servers;
        }else if(  servers.length == 0 ){
            return clients;
        }
        
        ListItem.Item[] ret = new ListItem.Item[clients.length + servers.length];
        System.arraycopy(clients, 0, ret, 0, clients.length );
        System.arraycopy(servers, 0, ret, clients.length, servers.length );
        
        Arrays.sort(ret);
        return ret;
        
    }
}
