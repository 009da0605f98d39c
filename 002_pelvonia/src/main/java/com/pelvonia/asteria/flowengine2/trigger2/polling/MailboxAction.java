package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.SimpleFlowFactory;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 메일박스 폴링 액션 추상 클래스 입니다.
 * 
 */
public abstract class MailboxAction implements PollingAction, Serializable
{
    // HTML mail
    public static final int BODY_TEXT = 10;
    public static final int BODY_HTML = 20;
    public static final int BODY_TEXT_HTML_ATTACH = 30;
    
    /**
     * Variable names set on each generated flow. processMessage sets MIME-Filepath and
     * Attachment-Count.
     */
    public static final String ATTACHMENT_CONTENT_TYPE = "Attachment-Content-Type";
    public static final String ATTACHMENT_CHARSET = "Attachment-Charset";
    public static final String ATTACHMENT_FILENAME = "Attachment-Filename";    
    public static final String MIME_FILEPATH = "MIME-Filepath";
    public static final String ATTACHMENT_COUNT = "Attachment-Count";    

    /**
     * Values produced by strToReadedAction. Any text other than "Retry" maps to READED_SKIP.
     */
    public static final int READED_RETRY = 1;
    public static final int READED_SKIP = 2;
    
    /**
     * Delete rules applied in processMessage. A value outside these three never deletes the mail,
     * because the switch default falls into DELETE_NONE.
     */
    public static final int DELETE_NORMALEND = 1;
    public static final int DELETE_RETURNVALUE = 2;
    public static final int DELETE_NONE = 3;
    
    private static final String MAIL_DIR_BASE = "_mails";
    public static final String DEFAULT_MAIL_DIR = "mails";
    public static final String DEFAULT_ERROR_DIR = "errors";

    
    private String  _connectionType;
    private String  _connectionName;
    private TriggerObject _mainFlow;
    
    /**
     * Unknown text maps to DELETE_NORMALEND. A null argument throws NullPointerException.
     */
    public static int strToDeleteCondition(String str)
    {
        if (str.equals("ReturnValue"))
            return DELETE_RETURNVALUE;
        else if (str.equals("None"))
            return DELETE_NONE;
        else
            return DELETE_NORMALEND;
    }
    
    /**
     * Only the three DELETE_ constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    public static String deleteConditionToStr(int condition)
    {
        if (condition == DELETE_NORMALEND)
            return "NormalEnd";
        else if (condition == DELETE_RETURNVALUE)
            return "ReturnValue";
        else if (condition == DELETE_NONE)
            return "None";
        else
            throw new IllegalArgumentException();
    }
    
    /**
     * Unknown text falls back to BODY_TEXT, so this never fails on a bad value, while
     * htmlMailToStr rejects unknown codes.
     */
    public static int strToHtmlMail(String str)
    {
        if (str.equals("Text"))
            return BODY_TEXT;
        else if (str.equals("HTML"))
            return BODY_HTML;
        else if (str.equals("Attachment"))
            return BODY_TEXT_HTML_ATTACH;
        else
            return BODY_TEXT;
    }
    
    public static String htmlMailToStr(int type)
    {
        if (type == BODY_TEXT)
            return "Text";
        else if (type == BODY_HTML)
            return "HTML";
        else if (type == BODY_TEXT_HTML_ATTACH)
            return "Attachment";
        else
            throw new IllegalArgumentException();
    }
    
    /**
     * The key is the connection name alone, so two actions with the same connection name share a
     * key whatever their connection type.
     */
    @Override
    public String[] getKeyStrings()
    {
    	String[] ret = new String[1];
    	ret[0] = getConnectionName();
    	return ret;
    }

    public static int strToReadedAction(String str)
    {
        if (str.equals("Retry"))
            return READED_RETRY;
        else
            return READED_SKIP;
    }

    public static String readedActionToStr(int action)
    {
        if (action == READED_SKIP)
            return "Skip";
        else if (action == READED_RETRY)
            return "Retry";
        else
            throw new IllegalArgumentException();
    }

    private int _deleteCondition = DELETE_NORMALEND;
    private String  _deleteValue = null;
    private TriggerObject _attachmentFlow = null;
    private TriggerObject _exceptionFlow = null;
    /**
     * Not serialized. execute sets it before processMessage reads it, so processMessage must only
     * run from within execute.
     */
    private transient PollingTrigger  _trigger = null;
    private boolean _bTransaction = true;
    /**
     * Recomputed at the end of each execute from the whole error directory, so it also counts
     * mails left there by earlier runs.
     */
    private int _errorCount = 0;
    
    private int _htmlmail = BODY_TEXT;

    static final long serialVersionUID = 3319139533637832866L;

    /**
     * 메일박스 폴링 액션
     * @param connectionType 커넥션 타입
     * @param connectionName 커넥션 이름
     * @param main 실행 플로우
     */
    public MailboxAction(String connectionType, String connectionName, TriggerObject main)
    {
        _connectionType = connectionType;
        _connectionName = connectionName;
        _mainFlow = main;
    }

    /**
     * 커넥션 타입을 리턴합니다.
     * @return 커넥션 타입
     */
    public String getConnectionType()
    {
        return _connectionType;
    }

    public String getConnectionName()
    {
        return _connectionName;
    }

    /**
     * 실행 플로우를 리턴합니다.
     * @return 실행 플로우
     */
    public TriggerObject getMainFlow()
    {
        return _mainFlow;
    }
    
    @Override
    public TriggerObject getTriggerObject()
    {
        return _mainFlow;
    }

    /**
     * 플로우 실행완료후 메일 삭제 조건을 리턴합니다.<br/>
     * @return 삭제 조건
     * @see #strToDeleteCondition(String)
     */
    public int getDeleteCondition()
    {
        return _deleteCondition;
    }

    /**
     * 플로우 실행완료후 메일 삭제 조건을 지정합니다.<br/>
     * 트리거 정의의 "deleteCondition" 값을 설정합니다.<br/>
     * @param condition
     * @see #strToDeleteCondition(String)
     */
    public void setDeleteCondition(int condition)
    {
        _deleteCondition = condition;
    }

    /**
     * mainFlow 실행완료후 삭제조건(deleteCondition)이 ReturnValue 일때 설정된 리턴값을 리턴합니다.<br/>
     * @return 삭제조건의 returnValue
     */
    public String getReturnValueForDelete()
    {
        return _deleteValue;
    }

    /**
     * mainFlow 실행완료후 삭제조건(deleteCondition)이 ReturnValue 일때 설정된 리턴값을 지정합니다.<br/>
     * 트리거 정의의 "deleteValue" 값을 설정합니다.<br/>
     * @param value
     */
    public void setReturnValueForDelete(String value)
    {
        _deleteValue = value;
    }

    /**
     * 메일에 첨부파일이 있을때 실행할 플로우를 리턴합니다.<br/>
     * @return 첨부파일 플로우
     */
    public TriggerObject getAttachmentFlow()
    {
        return _attachmentFlow;
    }

    /**
     * 메일에 첨부파일이 있을때 실행할 플로우를 지정합니다.<br/>
     * 트리거 정의의 "attachmentFlow" 값을 설정합니다.<br/>
     * @param flowobj
     */
    public void setAttachmentFlow(TriggerObject flowobj)
    {
        _attachmentFlow = flowobj;
    }

    /**
     * mainFlow 실행중 예외가 발생했을 때 실행할 플로우를 리턴합니다.<br/>
     * @return 예외처리 플로우
     */
    public TriggerObject getExceptionFlow()
    {
        return _exceptionFlow;
    }

    /**
     * mainFlow 실행중 예외가 발생했을 때 실행할 플로우를 지정합니다.<br/>
     * 트리거 정의의 "exceptionFlow" 값을 설정합니다.
     * @param flowobj
     */
    public void setExceptionFlow(TriggerObject flowobj)
    {
        _exceptionFlow = flowobj;
    } 

    /**
     * 메일의 BODY 처리 방법을 지정합니다.<br/>
     * @param type 
     */
    public void setHtmlMail(int type)
    {
        _htmlmail = type;
    }
    
    public int getHtmlMail()
    {
        return _htmlmail;
    }

    /**
     * Strips a trailing "Connection" from the type. For example, "POP3Connection" with connection
     * name "inbox" gives "_mails/POP3/inbox", a relative path resolved against the user's home
     * directory.
     */
    private String getMailDirBase()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(MAIL_DIR_BASE).append('/');
        
        String type = _connectionType;
        if (_connectionType.endsWith("Connection"))
            type = type.substring(0, type.length() - "Connection".length());
        
        buf.append(type).append('/');
        buf.append(_connectionName);
        return buf.toString();
    }

    /**
     * 유저의 홈디렉토리를 기준으로 메일이 저장될 디렉토리를 리턴합니다.<br/>
     * 형식은 (Home Directory)/_mails/(ConnectionType)/(MailConnectionName)/mails 가 됩니다.
     * @return 메일 디렉토리
     */
    public String getMailDirectory()
    {
        return getMailDirBase() + '/' + DEFAULT_MAIL_DIR;
    }

    /**
     * 유저의 홈디렉토리를 기준으로 에러 메일이 저장될 디렉토리를 리턴합니다.<br/>
     * 형식은 (Home Directory)/_mails/(ConnectionType)/(MailConnectionName)/errors 가 됩니다.
     * @return 에러 메일 디렉토리
     */
    public String getErrorDirectory()
    {
        return getMailDirBase() + '/' + DEFAULT_ERROR_DIR;
    }

    /**
     * 메일에 대해서 트랜잭션 처리할지 여부를 리턴합니다.
     * @return 트랜잭션 처리 여부
     */
    public boolean isTransaction()
    {
        return _bTransaction;
    }

    /**
     * 메일에 대해서 트랜잭션 처리할지 여부를 설정합니다.
     * @param transaction
     */
    public void setTransaction(boolean transaction)
    {
        _bTransaction = transaction;
    }

    /**
     * 에러 메일 개수를 리턴합니다.
     * @return 에러 메일 개수
     */
    public int getErrorMailCount()
    {
        return _errorCount;
    }

    protected abstract void init(User user)
        throws ConnectionException, ResourceNotFoundException;

    protected abstract void term();

    /**
     * 메일박스에서 읽을 수 있는 총 메일 개수를 리턴합니다.
     * @return 메일 개수
     * @throws ConnectionException
     */
    protected abstract int getMessageCount() throws ConnectionException;

    /**
     * 지정된 번호에 해당하는 메일을 읽어옵니다.
     * @param msgNum 메일 번호(0-base)
     * @return 메일
     * @throws ConnectionException
     */
    protected abstract EmailMessage getMessage(int msgNum)
        throws ConnectionException;

    /**
     * 메일을 삭제합니다.
     * @param msgNum 메일 번호(0-base)
     * @throws ConnectionException
     */
    protected abstract void deleteMessage(int msgNum) throws ConnectionException;

    /**
     * 메일의 uid를 얻어옵니다.
     * @param msgNum 메일 번호(0-base)
     * @return 메일의 uid
     * @throws ConnectionException
     */
    protected abstract String getUid(int msgNum) throws ConnectionException;
        
    /**
     * Each character here is replaced by 'A' plus its index, so '/' becomes 'A', ':' becomes 'C'
     * and '.' becomes 'K'. For example, uid "a.b/c" gives "aKbAc.mbx", and ".mbx" holds the only
     * dot.
     */
    private final static String INVALID_CHAR = "/\\:*?\"'<>|.";
    
    private static String generateFilename(String uid)
    {
        StringBuilder buf = new StringBuilder(uid.length() + 4);
        for (int i = 0; i < uid.length(); i++)
        {
            char c = uid.charAt(i);
            int idx = INVALID_CHAR.indexOf(c);
            if (idx != -1)
                c = (char) ('A' + idx);
            buf.append(c);
        }
        buf.append(".mbx");

        return buf.toString();
    }
    
    @Override
    public String getOwnerName()
    {
        return _mainFlow.getOwnerName();
    }
    
    /**
     * 메일을 읽어들여서 플로우에 전달해서 처리한다
     * @param trigger
     */
    @Override
    public void execute(PollingTrigger trigger)
    {
        _trigger = trigger;
        AACClient aac = FlowEngine.getAACClient();
        User user = null;
        try {
            // Any failure to resolve the owner or to open the connection ends the run before
            // anything is read or written locally.
            user = aac.getUser(FlowEngine.getSuperUser(), _mainFlow.getOwnerName());
            init(user);
        } catch (ConnectionException e){
            MailUtil.log.error(2403, _connectionName, trigger);
            return;
        } catch (AACException e) {
            MailUtil.log.error(2130, _mainFlow.getOwnerName());
            return;
        } catch (ResourceNotFoundException e){ 
            MailUtil.log.error(2137, _mainFlow.getOwnerName());
            return;
        }
        
        File mailDir = new File(user.getHomeDirectory(), getMailDirectory());
        File errorDir = new File(user.getHomeDirectory(), getErrorDirectory());        
        mailDir.mkdirs();
        errorDir.mkdirs();
        

        /*--------------------------------------------------
         * 첫번째 단계 : 서버에서 메일을 읽어와서 로컬에 저장한다.
         *--------------------------------------------------*/
        File[] files = mailDir.listFiles();
        // Files left in mailDir come from a run whose final delete step did not finish. Their
        // server copies are deleted first so they are not downloaded and processed again, and the
        // directory is emptied.
        if (files != null && files.length > 0)
        {
            try {
                processDeleteFiles(mailDir);
            }catch (ConnectionException e){
                MailUtil.log.error(2403, _connectionName, trigger);
            }
        }
        
        // The server session is closed in finally before any flow runs, so it is not held open
        // during flow execution. Step three opens a new one with init.
        files = null;
        try {
        	// 메일을 읽어온다.
        	files = processStoreFiles(mailDir, errorDir);
        }catch(ConnectionException e) {
        	MailUtil.log.error(e);        	
        } finally {
        	// 메일서버 세션 종료
            term();
        }
        
        /*----------------------------------------------------------------------
         * 두번째 단계 : 로컬에 저장된 메일을 플로우에 전달해서 처리하도록 한다.
         * 플로우의 처리 결과에 따라서 error 디렉토리로 이동하거나 mails 디렉토리에 그대로 둔다.
         *----------------------------------------------------------------------*/
        if (files != null )
        {
	        // A file rejected by processMessage moves to errorDir, where its name stops
	        // processStoreFiles from downloading that message again. Accepted files stay in
	        // mailDir for step three.
	        for (int i = 0; i < files.length; i++)
	        {
	            if (!processMessage(files[i], user, trigger))
	            {
	                // false 로 리턴되었다면 error 디렉토리에 메일을 이동한다.
	                files[i].renameTo(new File(errorDir, files[i].getName()));
	            }
	        }
        }
        
        /*----------------------------------------------------------------------
         * 세번째 단계 : mails 디렉토리에 남아 있는 메일을 서버에서 삭제한다.
         *----------------------------------------------------------------------*/
        try {
        	// 메일서버에 연결
        	init(user);
            // Deletes on the server exactly the messages whose files are still in mailDir, which
            // are those processMessage accepted, then empties mailDir. If this fails, the files
            // stay and step one retries the deletion on the next run.
            processDeleteFiles(mailDir);
        } catch(ConnectionException | ResourceNotFoundException e) {
        	MailUtil.log.error(e);
        }finally{
        	// 메일서버 세션 종료
        	term();
        }
        
        // 네번째 단계...
        // error 폴더에 저장된 메일 개수를 _errorCount에 저장한다.
        files = errorDir.listFiles();
        if (files != null )
        {
            _errorCount = files.length;
        }
    }
    
    /**
     * 서버로 부터 메일을 읽어들여서 지정된 디렉토리에 저장횸. 
     * error 디렉토리에 이미 uid명의 파일이 존재할경우 다시 받지 않는다.
     * @param mailDir
     * @param errorDir
     * @return 저장된 메일 파일
     * @throws ConnectionException
     */
    private File[] processStoreFiles(File mailDir, File errorDir) throws ConnectionException {
        // Only a getMessageCount failure propagates. A failure on one message is logged and the
        // loop goes on to the next.
        List<File> list = new ArrayList<File>();
        int numMsgs = getMessageCount();
        for (int i = 0; i < numMsgs; i++)
        {
            try {
                String uid = getUid(i);
                String filename = generateFilename(uid);
                
                // error 폴더에 이미 해당 uid로 만들어진 errorfile 있다면
                // 이미 읽어들인 메일이며, 에러가 발생했음을 의미한다.
                // 따라서 다시 해당 메일을 처리하지 않도록 한다
                File tempFile = new File(errorDir, filename);
                // A failed mail is neither downloaded nor processed again while its error file
                // exists.
                if (tempFile.exists() == true) continue;
                
                EmailMessage msg = getMessage(i);
                
                byte[] data = msg.getMessage();
                
                File f = new File(mailDir, filename);
                FileUtil.writeFile(f, data);
                list.add(f);
            } catch (MimeException e) {
                MailUtil.log.error(e);
            } catch (IOException e) {
                MailUtil.log.error(e);
            } catch (ConnectionException e) {
                MailUtil.log.error(e);
            }
        }
        
        File[] ret = new File[list.size()];
        return list.toArray(ret);
    }
    
    /**
     * 로컬에 저장된 메일을 서버에서 삭제하고, 메일 디렉토리의 파일들을 삭제한다
     * @param mailDir
     * @throws ConnectionException
     */
    private void processDeleteFiles(File mailDir) throws ConnectionException {
        // Message numbers are 0-based. The loop assumes that deleting message i does not renumber
        // later messages within the same session.
        boolean failed = false;
        int numMsgs = getMessageCount();
        for (int i = 0; i < numMsgs; i++)
        {
            try {
                String uid = getUid(i);
                File f = new File(mailDir, generateFilename(uid));
                if (f.exists())
                {
                    deleteMessage(i);
                    f.delete();
                }
            } catch (ConnectionException e) {
                failed = true;
                MailUtil.log.error(e);
            }
        }
        
        // When no server step failed, every file left in mailDir is removed, including ones with
        // no matching message on the server. The error directory is not touched.
        File[] files = mailDir.listFiles();
        if (!failed && files != null )
        {
            for (int i = 0; i < files.length; i++) 
            {
                files[i].delete();
            }
        }
    }
    
    /**
     * Returns true only when the mail may be deleted from the server. Any false, including
     * DELETE_NONE and a return value mismatch, makes execute move the file to the error directory.
     */
    private boolean processMessage(File f, User user, PollingTrigger trigger)
    {
    	MailUtil.log.info("MailboxAction#processMessage: " + f);
        StreamDataMIME mime = null;
        try {
            byte[] data = FileUtil.readFile(f);
            // 메일을 읽어온다
            mime = new StreamDataMIME(data, StreamDataMIME.TYPE_MIME);
        }catch (IOException e) {
             MailUtil.log.error(e);
             return false;
        }
        
        // Resolved for every mail. A missing main flow rejects the mail.
        Flow mainFlow = FlowEngine.getProjectManager().getFlow(_mainFlow);
        if (mainFlow == null){
            MailUtil.log.error(2127, _mainFlow);
            return false;
        }
        
        // A fresh project named after the connection wraps the main and attachment flows for this
        // one mail.
        Project project = new Project(new ProjectId(user.getCanonicalName(), "Mailbox-Polling-" + _connectionName), user);
        SimpleFlowFactory factory = new SimpleFlowFactory(project, "Main");
        
        if (_exceptionFlow != null){
            factory.setExceptionFlow(_exceptionFlow.getProjectId().getName(), _exceptionFlow.getFlowName());
        }
        
        MailProcessComponent mpc = new MailProcessComponent("MailProcess1");
        mpc.setFilePath(f.getAbsolutePath());
        mpc.setFlow(mainFlow);
        mpc.setHtmlMail(getHtmlMail());
        factory.addComponent(mpc);
        
        // attachement process flow
        AttachmentProcessComponent apc = null;
        if (_attachmentFlow != null)
        {
            Flow attachmentFlow = FlowEngine.getProjectManager().getFlow(_attachmentFlow);
            if (attachmentFlow == null) {
                MailUtil.log.error(2127, _attachmentFlow);
                return false;
            }
            apc = new AttachmentProcessComponent("AttachmentProcess1");
            apc.setFlow(attachmentFlow);
            apc.setHtmlMail(getHtmlMail());
            factory.addComponent(apc);
        }
        
        factory.end();
        
        Flow flow = factory.getFlow();
        StartComponent start = flow.getStartComponent();
        start.setTransaction(_bTransaction); // start transaction
        flow.getVariables().putValue(MIME_FILEPATH, new Value(f.getAbsolutePath()));
        
        try {
        	// 첨부파일 개수를 저장한다.
            flow.getVariables().putValue(ATTACHMENT_COUNT, new Value(mime.getPart().getPartCount() - 1));
        } catch (StreamException e)
        {
            MailUtil.log.error(e);            
            return false;
        }
        
        FlowSession session = (FlowSession)FlowEngine.getSessionManager().createSession();
        StreamDataObject resultStream = null;
        try{
            // The session user is set only when the trigger names an execute user. If that lookup
            // fails, the flow still runs without it.
            if (_trigger.getExecuteUserName() != null){
                // 세션의 유저 정보 설정
                AACClient aac = FlowEngine.getAACClient();
                try {
                    session.setUser(aac.getUser(FlowEngine.getSuperUser(), _trigger.getExecuteUserName()));
                }catch (AACException e) {
                    MailUtil.log.error(2130, _trigger.getExecuteUserName());
                }
            }
            
            FlowWorkInfo info = new FlowWorkInfo();
            info.setFlow(flow);
            info.setMode(_trigger.getMode());
            info.setSession(session);
            info.setStream(mime);
            info.setTrigger(trigger);

            // High Priority Queue에 추가 
            if(info.getMode() == 6) {
                info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY); 
            }
            
            FlowEngine.getRequestQueueManager().addWorkInfo(info);
            // Blocks up to the flow timeout. Null means no result, logged with code 2141 when
            // status is 0 and with 2152 otherwise.
            ExecuteResult result = info.waitExecute(flow.getTimeout());
            if (result == null){
                if (info.status() == 0)
                    MailUtil.log.error(2141, session, flow.getFullName());
                else
                    MailUtil.log.error(2152, flow.getFullName());
                return false;
            }
            
            // Exceptions recorded in the result reject the mail even when none was thrown.
            if (result.getExceptionCount() > 0) return false; // throw가 되지 않은 예외가 발생되면 여기서 처리.    
            
            // 실행 결과 스트림
            resultStream = result.getStream();
            
            boolean bExceptionFlowResult = isExceptionFlowResult(flow, result);
            
            boolean bDelete = true;
            // DELETE_NORMALEND deletes whenever the flow completed without recorded exceptions.
            switch (_deleteCondition)
            {
            default:
            case DELETE_NONE: // 절대로 삭제하지 않는다.
                bDelete = false;
                return bDelete;
            case DELETE_NORMALEND:
            	break;
            case DELETE_RETURNVALUE:            	
                // When the exception flow ended the run, the mail is kept. Otherwise the main
                // flow's return value must equal _deleteValue, and so must every attachment flow
                // result. A null setting, a null main result or a null attachment result keeps the
                // mail.
                String deleteValue = null;
                
                // exceptionFlow를 호출한 경우, 지워주지 않는다.
	           	if (bExceptionFlowResult) 
	           	{
	           		bDelete = false; 
	           		return bDelete;
	           	}
                // return값 비교
                deleteValue = _deleteValue;
                ExecuteResult er = mpc.getExecuteResult();
                if (er != null && deleteValue != null)
                {
                    String returnValue = er.getReturnValue();
                    bDelete = deleteValue.equals(returnValue);
                    
                    // attachment가 있다면 그 플로우의 return 값도 모두 delete 대상이 되는지 검사한다.
                    if (bDelete && apc != null)
                    {
                        List<ExecuteResult> list = apc.getResultList();
                        for (int i = 0; i < list.size(); i++)
                        {
                            er = list.get(i);
                            if (er == null) // attachment 플로우 실행중에 에러가 발생
                            {
                                bDelete = false;
                                break;
                            }
                            returnValue = er.getReturnValue();
                            if (!deleteValue.equals(returnValue))
                            {
                                bDelete = false;
                                break;
                            }
                        } // end of for
                    }
                }
                else
                {
                    bDelete = false;
                }
                break;
            } // end of switch
            
            return bDelete;
        }finally{
            // Runs on every return once the session exists, so the result stream is cleaned and
            // the session removed even after a timeout or rejection.
            if (resultStream != null) resultStream.clean();
            FlowEngine.getSessionManager().removeSession(session.getSessionId());
        }
    }

    @Override
    public boolean isRelated(ProjectId id)
    {
        // Compared by project id only; the flow name is ignored.
        if (_mainFlow != null && id.equals(_mainFlow.getProjectId()))
            return true;
        
        if (_attachmentFlow != null && id.equals(_attachmentFlow.getProjectId()))
            return true;
        
        if (_exceptionFlow != null && id.equals(_exceptionFlow.getProjectId()))
            return true;
        
        return false;
    }

    @Override
    public TriggerObject[] getAllTriggerObjects()
    {
        ArrayList<TriggerObject> list = new ArrayList<TriggerObject>();
        
        if (_mainFlow != null)
            list.add(_mainFlow);
        if (_attachmentFlow != null)
            list.add(_attachmentFlow);
        if (_exceptionFlow != null)
            list.add(_exceptionFlow);
        
        // Returns null rather than an empty array when no flows remain.
        if (list.size() == 0)
            return null;
        
        TriggerObject[] ret = new TriggerObject[list.size()];
        return list.toArray(ret);
    }

    @Override
    public void removeTriggerObject(TriggerObject triggerObject)
    {
        // Matches by reference and clears every field holding that same object.
        if (_mainFlow == triggerObject)
            _mainFlow = null;
        if (_attachmentFlow == triggerObject)
            _attachmentFlow = null;
        if (_exceptionFlow == triggerObject)
            _exceptionFlow = null;
    }
    
    /**
     * result 객체 내에 실행된 End Component의 Owner Flow와 Main Flow를 비교해서, ExceptionFlow를 호출했는지 여부를 확인한다.
     * @param mailflow
     * @param result
     * @return ExceptionFlow가 호출되었으면 true
     */
    protected boolean isExceptionFlowResult(Flow mailflow, ExecuteResult result)
    {
    	EndComponent endCmp = result.getEndComponent();
    	Flow checkFlow = null;
        // Without an end component the result counts as a normal main flow end.
        if(endCmp == null) return false;
    	  
        checkFlow = endCmp.getOwnerFlow();
        
        // Exception Flow가 호출된 경우, Owner Flow가 Main Flow와 다를 수 밖에 없다.
    	return (mailflow != checkFlow); 
    }
}
