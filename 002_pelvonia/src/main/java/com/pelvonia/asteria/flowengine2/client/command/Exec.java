/*
 * Runs one flow on demand: run checks login and arguments, parses the options after the project
 * and flow names, builds a FlowRequest and sends it through the owner's ExecuteClient. The session
 * ID and an input stream are taken from the owner's "session" and "stream" parameters, and with
 * -set the result stream is stored back under "stream" so a later exec can use it as input. The
 * reply text holds the return value and the stream's text, and the result stream is cleaned before
 * returning.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.UnknownParameterException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;

/**
 * 지정한 프로젝트의 플로우를 즉시 실행하여 그 결과를 보여주는 명령어.<br>
 * -output 옵션이 있으면 결과 스트림을 파일로 저장하고, -set 옵션이 있으면 결과 스트림을 "stream" 파라미터로 설정한다.
 */
public class Exec extends Command {
    private static final CommandInfo mf = CommandInfo.getInstance();
    private static final String MODE_PREFIX = "-mode:";
    private static final String OUT_PREFIX = "-output:";
    private static final String PARAM_PREFIX = "-p:";
    private static final String SET_OPTION = "-set";
    
    public Exec() {
        this("exec");
    }

    public Exec(String name) {
        super(name);
        setHelp(mf.getMessage(18));

        setUsage(getName() + " PROJECTNAME FLOWNAME [-mode:MODE] [-output:FILE] [-set] [-p:NAME=VALUE]*");
    }
    
    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        FlowControl owner = (FlowControl) getOwner();
        if (!owner.isLogined()) {
            return FlowControl.NOT_LOGINED;
        }
        
        if (args.length < 2) {
            return new CommandResponse(getUsage(), false);
        }
        
        String project = args[0];
        String flow = args[1];

        // Mode stays 1 unless a -mode: option is converted by Trigger.strToMode; when an option
        // repeats, the last one wins.
        int mode = 1;
        String outfile = null;
        boolean bSet = false;
        VariableList params = new VariableList();
        
        for (int i = 2 ; i < args.length ; ++ i){
            String v = args[i];
            
            if( v.startsWith(MODE_PREFIX)){
                mode = Trigger.strToMode(v.substring(MODE_PREFIX.length()));
            } else if( v.startsWith(OUT_PREFIX)){
                outfile = v.substring(OUT_PREFIX.length());
            } else if( v.equals(SET_OPTION)){
                bSet = true;
            } else if( v.startsWith(PARAM_PREFIX)){
                v = v.substring(PARAM_PREFIX.length());
                // Splits at the first '=', so -p:a=b=c sets parameter a to the value b=c; text
                // without '=' ends the command with message 2020 before anything runs.
                int idx = v.indexOf('=');
                if( idx == -1 ){
                    return new CommandResponse(mf.getMessage(2020, v));
                }
                
                params.putValue(v.substring(0, idx), new Value(v.substring(idx+1)));
            }else{
                throw new UnknownParameterException(v);
            }
            
        }
        
        ExecuteClient client = owner.getExecuteClient();
        StreamDataObject stream = null;

        try {
            FlowRequest request = new FlowRequest();
            request.setUserName(owner.getUserName());
            request.setProjectName(project);
            request.setFlowName(flow);
            request.setExecuteMode(mode);
            String session = (String)getOwner().getParam("session");
            // Without a stored session every run gets a fresh UUID, which is not saved back to the
            // owner.
            if( session == null ){
                session = new UUID().toString();
            }

            request.setSessionId(session);
            Set.StreamItem item = (Set.StreamItem)getOwner().getParam("stream");
            if(item != null && item.getStream() != null){
                request.setStream(item.getStream());
            }

            // Parameters are attached only when at least one -p: option was given.
            if( params.size() > 0 ){
                request.setParams(params);
            }

            FlowResponse response = client.execute(request);
            // A flow failure arrives inside the response rather than as an exception and becomes a
            // failed reply with its message.
            if (response.getException() != null) {
                return new CommandResponse(response.getException().getMessage(), false);
            }

            stream = response.getStream();

            if (bSet) {
                // A null result still replaces the stored item with an empty StreamItem, so an
                // older stream is not fed into the next exec.
                if( stream == null ){
                  owner.setParam("stream", new Set.StreamItem(0));
                }else{
                  owner.setParam("stream", new Set.StreamItem(stream.getType(), null, stream));
                }
            }
            
            // The file is written only when a stream came back; the path is resolved through the
            // owner.
            if (outfile != null && stream != null) {
                byte[] data = stream.byteValue();
                FileUtil.writeFile(owner.getFile(outfile), data);
            }

            StringBuilder buf = new StringBuilder(128);
            buf.append("ReturnValue: ").append(response.getReturnValue());

            if (stream != null) {
                buf.append("\n------------------------------------------\n");
                buf.append(stream.strValue());
            }

            return new CommandResponse(buf.toString());
        } catch (IOException e) {
            return new CommandResponse(e.getMessage(), false);
        } catch (StreamException e) {
            return new CommandResponse(e.getMessage(), false);
        } finally {
            // Runs on every exit once a result stream was obtained, including after file or stream
            // errors.
            if (stream != null) {
                stream.clean();
            }
        }
    }
}
