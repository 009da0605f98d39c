package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.soap.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * タイマーコンポーネント。
 * スケジューラを使って、指定した時間後に他のフローを実行するコンポーネント。
 * 0指定はフローエンジンのスケジューラをバイパスして即時実行する。
 *
 */
public class TimerComponent extends SimpleComponent {
  /**
   * パスワードの暗号キー。
   */
  private static final String ENCRYPTION_KEY = "TimerRequest";
  /**
   * コンポーネントの名前。
   */
  public static final String COMPONENT_NAME = "TimerRequest";
  /**
   * 実行許可エラーコード。
   */
  private static final String INVOKE_NOT_ALLOWED = "1";
  /**
   * 親フローの実行モードを引き継ぐことを示す実行モード。
   */
  private static final String PROP_MODE_INHERIT = "inherit";
  /**
   * 通常モード。
   */
  private static final String PROP_MODE_NORMAL = "normal";
  /**
   * デバッグモード。
   */
  private static final String PROP_MODE_DEBUG = "debug";
  /**
   * プロファイルモード。
   */
  private static final String PROP_MODE_PROFILE = "profile";
  /**
   * 高負荷モード。
   */
  private static final String PROP_MODE_HIGH = "high";
  
  /*
   * (非 Javadoc)
   * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#getComponentName()
   */
  public String getComponentName() {
    return COMPONENT_NAME;
  }

  /*
   * (非 Javadoc)
   * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#getLicenseStr()
   */
  public String getLicenseStr() {
    return "plan-standard";
  }

  /**
   * 実行ユーザプロパティ。
   */
  private StringProperty _usernameProp = new StringProperty("UserName", false, true);
  /**
   * 後の実行までの時間を設定するプロパティ。
   */
  private IntegerProperty _time = new IntegerProperty("Time", true, true, 0L);
  /**
   * 実行するフローを設定するプロパティ。
   */
  private SubFlowProperty _flow = new SubFlowProperty("Flow", true, true);
  /**
   * フローを実行するときにわたす引数をセットするプロパティ。
   */
  private SimpleCategoryProperty _argument = new SimpleCategoryProperty("Argument");
  /**
   * セッションの引き継がれるかどうかを決定するプロパティ。
   */
  private BooleanProperty _keepSession = new BooleanProperty("KeepSession", false, false, false);
  /**
   * 実行が許可されたユーザを指定するプロパティ。
   */
  private StringProperty _execUserProp = new StringProperty("ExecuteUser", false, true);
  /**
   * 実行が許可されたユーザのパスワードを指定するプロパティ。
   */
  private PasswordProperty _passwordProp = new PasswordProperty("Password", false, true);
  /**
   * 実行モードを設定するプロパティ。
   */
  private EnumProperty _execMode = new EnumProperty("ExecMode", false, true, PROP_MODE_NORMAL);
  
  /**
   * コンストラクタ。
   */
  public TimerComponent() {
    // Only one link may be attached to the input connector.
    getInputConnector().setAcceptType(511);
    getInputConnector().setAcceptLinkCount(1);
    getOutputConnector().setAcceptType(511);
    
    // The property does not check that the named flow exists; the only check is the permission
    // check in execute, and a target that cannot be found still gets posted.
    _flow.setCheckTarget(false);
    
    _passwordProp.setKey(ENCRYPTION_KEY);
    
    _execMode.addEnumeration(PROP_MODE_INHERIT);
    _execMode.addEnumeration(PROP_MODE_NORMAL);
    _execMode.addEnumeration(PROP_MODE_DEBUG);
    _execMode.addEnumeration(PROP_MODE_PROFILE);
    _execMode.addEnumeration(PROP_MODE_HIGH);
    
    registProperty(_time);
    registProperty(_flow);
    registProperty(_argument);
    registProperty(_keepSession);
    registProperty(_usernameProp);
    registProperty(_execUserProp);
    registProperty(_passwordProp);
    registProperty(_execMode);
  }
  
  /*
   * (非 Javadoc)
   * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
   */
  public boolean execute(ExecuteContext context) throws FlowException {
    String ownername = context.getProjectOwner().getCanonicalName();
    
    String username = _usernameProp.strValue();
    // A blank user name means the target runs under the project owner. A leading "/" is added so
    // "name" and "/name" compare alike against the owner's canonical name.
    if (username == null || username.length() == 0) {
      username = ownername;
    }
    if (!username.startsWith("/")) {
      username = "/" + username;
    }
    
    String projectName = _flow.getProjectName();
    // A flow setting without a project name refers to a flow in the calling project.
    if (projectName == null) {
      projectName = context.getProjectName();
    }
    
    String flowName = _flow.getFlowName();
    
    // Invocation permission is checked only when the target belongs to another user. If that
    // user's project or flow is not found, no check is made here and the request is still sent.
    if (!ownername.equals(username)) {
      ProjectId pid = new ProjectId(username, projectName);
      Project project = FlowEngine.getProjectManager().getProject(pid);
      
      if (project != null) {
        Flow flow = project.getFlow(flowName);
        
        if (flow != null && !flow.isInvokeAllowed(ownername)) {
          throw new ComponentExceptionByMessageCode(this, INVOKE_NOT_ALLOWED, flow.getFullName());
        }
      }
    }
    
    FlowRequest request = new FlowRequest();
    request.setUserName(username);
    request.setProjectName(projectName);
    request.setFlowName(flowName);
    request.setStream(getInputConnector().getStream());
    request.setLifetime(FlowEngine.getSessionManager().getDefaultLifeTime());
    // "inherit" copies the calling flow's current mode, ignoring case; any other value goes
    // through Trigger.strToMode.
    if (_execMode.strValue().equalsIgnoreCase(PROP_MODE_INHERIT)) {
      request.setExecuteMode(context.getWorkInfo().getMode());
    }
    else {
      request.setExecuteMode(Trigger.strToMode(_execMode.strValue()));
    }
    
    // Arguments are rebuilt by name into a new VariableList, so the request does not hold the
    // property's own list.
    if (_argument.size() > 0) {
      VariableList oldList = _argument.getVariables();
      VariableList list = new VariableList();
      for (int i = 0; i < oldList.size(); i++) {
        String name = oldList.getName(i);
        list.putValue(name, new Value(oldList.getValue(name)));
      }
      // フローに与えるパラメータを設定
      request.setParams(list);
    }
    
    // The session is handed over only when the target runs as the owner; for any other user
    // KeepSession is ignored.
    if (ownername.equals(username)
        && _keepSession.booleanValue()) {
      // セッションを引き継ぐ
      request.setSessionId(context.getSession().getSessionId());
    }
    
    String execUser = _execUserProp.strValue();
    if (execUser != null && execUser.length() > 0) {
      if (!execUser.startsWith("/")) {
        execUser = "/" + execUser;
      }
      // Running as the owner needs no password. Any other user must pass the AAC lookup with the
      // given password, and a failure aborts this component.
      if (execUser.equals(ownername)) {
        // 同一ユーザなので許可
      }
      else {
        try {
          FlowEngine.getAACClient().getUser(execUser, new Password(_passwordProp.strValue().toCharArray()));
        }
        catch (AACException e) {
          throw new ComponentException(e);
        }
      }
      request.setExecuteUserName(execUser);
    }
    
    int time = _time.intValue();
    // Negative times are clamped to 0, which means immediate execution.
    if (time < 0) {
      time = 0;
    }
    
    // The request is serialized on both paths. The scheduler needs bytes for postByBytes, and the
    // immediate path reads them back, so the posted request is a separate object from the one
    // built here.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      try {
        oos.writeObject(request);
      }
      finally {
        // Closing flushes the object stream, so toByteArray below sees the complete data.
        oos.close();
      }
    }
    catch (IOException ex) {
      throw new ComponentException(ex);
    }
    
    // Zero bypasses the scheduler and posts in this thread.
    if (time == 0) {
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(bis);
        try {
          FlowRequest req = (FlowRequest) ois.readObject();
          FlowExecuteInterface.post(req);
        }
        finally {
          ois.close();
        }
      }
      catch (CommunicationException ex) {
        throw new ComponentException(ex);
      }
      catch (EngineException ex) {
        throw new ComponentException(ex);
      }
      catch (IOException e) {
        throw new ComponentException(e);
      }
      catch (ClassNotFoundException e) {
        throw new ComponentException(e);
      }
    }
    else {
      // Otherwise a one-shot schedule is registered under the target user. When it fires it calls
      // FlowExecuteInterface.postByBytes with the serialized request.
      ScheduleStart start = new ScheduleStart(time);
      ScheduleInfo info = new ScheduleInfo(username, start);
      info.setServicename(FlowEngine.getServiceName());
      
      FlowSchedulerAction action = new FlowSchedulerAction("urn:asteria-service-flowservice-execute", FlowExecuteInterface.class, "postByBytes");
      action.addArgument(bos.toByteArray());
      
      try {
        FlowEngine.getSchedulerClient().post(info, action.getSchedulerAction());
      }
      catch (SchedulerException e) {
        throw new ComponentException(e);
      }
    }
    
    // The input stream is passed through as soon as the request is posted or scheduled; this flow
    // never waits for the target flow.
    passStream();
    return true;
  }

}
