/*
 * Implements a post command that starts a flow run through the owner's ExecuteClient and returns
 * the request ID. The ID is also stored in the owner's "request-id" parameter. Arguments are the
 * project, the flow and then options, which are parsed into an execute mode, a suspend flag and
 * request parameters before the FlowRequest is built.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.UnknownParameterException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

public class Post extends Command {

	private static final CommandInfo commandInfo = CommandInfo.getInstance();
	
	private static final String MODE_PREFIX = "-mode:";
	private static final String PARAM_PREFIX = "-p:";
	private static final String PARAM_SUSPEND = "-suspend";
	
	public Post() {
		this("post");
	}
	
	public Post(String name) {
		super(name);
		setHelp(commandInfo.getMessage(28));
		setUsage(getName()+" PROJECTNAME FLOWNAME [-mode:MODE] [-suspend] [-p:NAME=VALUE]*");
	}
	
	public CommandResponse run(String cmd, String[] args) 
		throws CommandException {

		FlowControl owner = (FlowControl)getOwner();
		// 로그인 확인
		if (!owner.isLogined()) 
		{ return FlowControl.NOT_LOGINED; }        	

		if(args.length < 2) {
			return new CommandResponse(getUsage(), false);
		}
		
		String project = args[0];
		String flow = args[1];
		
		// Mode starts at 1, and a later -mode: token overrides an earlier one.
		int mode = 1;
		boolean bSuspend = false;
		
		VariableList params = new VariableList();
		
		for(int i=2; i<args.length; i++) {
			String v = args[i];
			if(v.startsWith(MODE_PREFIX)) {
				mode = Trigger.strToMode(v.substring(MODE_PREFIX.length()));
				
			} else if(v.equals(PARAM_SUSPEND)) {
				// The flag only takes effect after parsing, where it forces mode 5 whatever any
				// -mode: token said.
				bSuspend = true;
				
			} else if(v.startsWith(PARAM_PREFIX)) {
				
				v = v.substring(PARAM_PREFIX.length());
				// Only the first '=' splits, so "-p:a=b=c" gives name "a" and value "b=c". A token
				// without '=' ends the command with message 2020 for the remainder.
				int idx = v.indexOf('=');
				if(idx==-1) {
					return new CommandResponse(commandInfo.getMessage(2020, v));
				}
				params.putValue(v.substring(0, idx),
					new Value(v.substring(idx+1)));
				
			} else {
				// Unrecognised tokens throw instead of returning a response.
				throw new UnknownParameterException(v);
			}
		}

		// SUSPEND 모드 지정 시
		if ( bSuspend == true ) { mode = 5; }
		
		ExecuteClient client = owner.getExecuteClient();
		
        try {
        	FlowRequest request = new FlowRequest();
        	request.setUserName( owner.getUserName() );
        	request.setProjectName( project );
        	request.setFlowName( flow );
        	request.setExecuteMode( mode );
        	
        	// 세션 ID 설정 (없으면 새로 생성)
        	String session = (String)getOwner().getParam("session");
        	if ( session == null ) { session = (new UUID()).toString(); }
        	request.setSessionId( session );
        	
            // An owner "stream" parameter, if present, must be a Set.StreamItem; its stream is
            // attached only when non-null.
            Set.StreamItem item = (Set.StreamItem)getOwner().getParam("stream");

            if (item != null && item.getStream() != null) 
            { request.setStream(item.getStream()); }	

        	// Parameters are set only when at least one -p: token was given.
        	if (params.size()>0) request.setParams(params);
        	
            // The suspend flag reaches the client twice: once through the mode and once as its own
            // argument.
            String requestId = client.post(request, bSuspend, true);
            owner.setParam("request-id", requestId);
            
			return new CommandResponse(requestId);
		} catch (AsteriaClientException e) {
			return new CommandResponse(e.getMessage(), false);
		}

	}

	
}
