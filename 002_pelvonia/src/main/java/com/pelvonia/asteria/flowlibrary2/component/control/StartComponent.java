/*
 * Entry point of a flow: holds its settings as registered properties (transaction, checkpoint,
 * retry, required role, argument variables, stream storage). When run, it copies the caller's
 * arguments into the flow, checks the user's role, sets the initial output stream and, if enabled,
 * records a checkpoint. Callers hand in per-run state through setArgument and setInitialStream
 * before execute, and term clears the arguments afterwards. The inner compiler checks the
 * checkpoint settings at compile time: it rejects checkpoints combined with a transaction, and
 * retry settings whose count times interval exceeds 259200.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointStartComponent;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

import org.w3c.dom.Element;

public class StartComponent extends SimpleComponent implements CheckPointStartComponent{
    public static final String COMPONENT_NAME = "Start";
    
    /** 再試行回数のシステムデフォルト値 */
    private static final String RETRY_COUNT_SYSTEM_DEFAULT = "SystemDefault";
    /** リトライ間隔のシステムデフォルト値 */
    private static final String RETRY_INTERVAL_SYSTEM_DEFAULT = "SystemDefault";
    /** ユーザ未ログイン時のエラーメッセージコード */
    private static final String USER_NOT_LOGINED = "1";
    /** ユーザ権限無しのエラーメッセージコード */
    private static final String USER_NOT_HAVE_ROLE = "2";
    /** チェックポイント付与失敗時のエラーコード  */
    private static final String CHECKPOINT_PUT_FAILED = "3";
    
    public String getComponentName() {
        return COMPONENT_NAME;
    }
    public String getLicenseStr(){
        return "plan-core";
    }
    
    private StringProperty _queryEncoding = new StringProperty("QueryEncoding", false, false);
    private BooleanProperty _transaction = new BooleanProperty("BeginTransaction", true, false, true);
    private StringProperty _checkPoint = new StringProperty("BeginCheckPoint", true, false, "False");
    private StringProperty _statusProperty = new StringProperty("Status", false, false);
    private StringProperty _retryCountProperty = new StringProperty("RetryCount", false, false);
    private StringProperty _retryIntervalProperty = new StringProperty("RetryInterval", false, false);
    private BooleanProperty _otherServerRetryProperty = new BooleanProperty("OtherServerRetry", false, false, true);
    private SimpleCategoryProperty _argument = new SimpleCategoryProperty("Argument");
    private StringProperty _requiredRole = new StringProperty("RequiredRole", false, false);
    private BooleanProperty _argumentSyncProp = new BooleanProperty("ArgumentSyncFlowVariables", false, false, false);
    private BooleanProperty _useFileBasedStreams = new BooleanProperty("UseHighCapacityStreams", false, false, false);
    
    /**
     * The initial stream handed in through setInitialStream; if it is the empty-stream marker when
     * execute runs, it is replaced by a new empty stream from the factory.
     */
    private StreamDataObject _stream = null;
    /**
     * Argument values supplied for one run by setArgument and cleared in term; null means no
     * arguments were passed.
     */
    private Mapable _argumentParams = null;

    public StartComponent() {
        registerProperty(_queryEncoding);
        registerProperty(_transaction);
        registerProperty(_checkPoint);
        registerProperty(_statusProperty);
        registerProperty(_retryCountProperty);
        registerProperty(_retryIntervalProperty);
        registerProperty(_otherServerRetryProperty);
        registerProperty(_argument);
        registerProperty(_requiredRole);
        registerProperty(_argumentSyncProp);
        registerProperty(_useFileBasedStreams);
    }

    public boolean isStartComponent() {
        return true;
    }

    public void term(ExecuteContext context) {
        _argumentParams = null;
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        Mapable param = _argumentParams;
        if(param != null){
            boolean bSync = _argumentSyncProp.booleanValue();
            // With ArgumentSyncFlowVariables on, the values are written straight into the flow
            // variables; otherwise they go into this component's own Argument category.
            Mapable argument = bSync ? context.getFlowVariables() : _argument;
            Flow flow = getOwnerFlow();
            Iterator<String> it = param.keySet().iterator();
            ComponentException ce = null;
            while(it.hasNext()){
                String key = it.next();
                //public変数のみ外部から設定することができる
                if(!flow.isVariablePublic(key) ){
                    context.debugInfo(62, key);
                    continue;
                }
                Value v = param.getValue(key);
                context.debugInfo(61, key, v);
                // An empty string is turned into null on the passed value itself, so passing ""
                // leaves the variable null rather than empty.
                if(v.getType() == Value.TYPE_STRING){
                    if(v.strValue().length() == 0){
                        v.setNull();
                    }
                }
                Value v2 = argument.getValue(key);
                // A key with no matching variable in the target is skipped, not reported.
                if(v2 == null){
                    //変数削除を行った場合はこの値は設定されないのでエラーにしない
                    context.debugInfo(62, key);
                    continue;
                }
                // A conversion failure does not stop the loop: every remaining key is still
                // assigned, and only the first failure's message is kept and thrown once the loop
                // ends.
                try {
                    v2.assign(v);
                } catch(ValueConvertException e) {
                    String msg = ExecuteInfo.getInstance().getMessage(2101, key, v);
                    if(ce == null){
                        ce = new ComponentException(msg);
                    }
                }
            }
            if(ce != null){
                throw ce;
            }
        }
        //必要なロールを持つユーザかを確認する
        if(!_requiredRole.isNull()){
            User user = context.getUser();
            if(user == null){
                throw new ComponentException(getMessage(USER_NOT_LOGINED));
            }
            if(!user.hasRole(_requiredRole.strValue())){
                throw new ComponentException(getMessage(USER_NOT_HAVE_ROLE));
            }
        }
        
        // The output connector's factory decides the stream type; when it has none and the initial
        // stream is the empty marker, an empty stream is built from StreamFactory.getInstance(1)
        // instead.
        StreamFactory factory = getStreamFactory();
        if(_stream == StreamDataNULL.INSTANCE){
            if(factory == null){
                factory = StreamFactory.getInstance(1);
            }
            _stream = factory.createEmptyStream();
        }
        // An initial stream whose type differs from the connector factory's type is rejected with
        // a StreamException before any output stream is set.
        if(factory != null && factory.getType() != _stream.getType()){
            throw new StreamException(2067, 
                    StreamType.toString(factory.getType()), StreamType.toString(_stream.getType()));
        }
        setOutputStream(_stream);

        try{
            // isEnableCheckPoint also runs the enterprise license check, which is why a
            // LicenseException from this block is wrapped in a ComponentException.
            if(isEnableCheckPoint() ){
                CheckPointData d = new CheckPointData(context);
                d.setStream(_stream);
                boolean isRerunContext = context.isReRunContext();
                d.setCheckPointStatus(isRerunContext, getStatus(), getStatus());
                // Retry settings are written to both the checkpoint data and the context only on a
                // first run; on a rerun they are left untouched.
                if(!isRerunContext){
                    d.setMaxRetryCount(getMaxRetryCount());
                    d.setRetryInterval(getRetryInterval());
                    d.setOtherServerRetry(canOtherServerRetry());
                    context.setMaxRetryCount(getMaxRetryCount());
                    context.setRetryInterval(getRetryInterval());
                    context.setOtherServerRetry(canOtherServerRetry());
                }
                try{
                    // Both flags are true only on a first run. Connection, SQL and IO failures are
                    // each logged to the context and then reported under the same
                    // CHECKPOINT_PUT_FAILED code.
                    context.getCheckPointManager().put(d, !isRerunContext, !isRerunContext);
                    d = null;
                }
                catch(ConnectionException e){
                    context.error(e);
                    throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
                }
                catch(SQLException e){
                    context.error(e);
                    throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
                }
                catch(IOException e){
                    context.error(e);
                    throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
                }
            }
        } catch (LicenseException le) {
            throw new ComponentException(le);
        }
        return true;
    }


    public boolean isTransaction(){
        return _transaction.booleanValue();
    }
    
    public void setTransaction(boolean b){
        _transaction.setValue(b);
    }
    
    BooleanProperty getBeginTransactionProperty(){
        return _transaction;
    }
    
    public String getQueryEncoding(){
        String enc = _queryEncoding.strValue();
        // Null, empty or the "(AutoDetect)" choice all map to JISAutoDetect, so the result is
        // never empty.
        if(enc == null || enc.length() == 0 || enc.equals("(AutoDetect)")){
            enc = "JISAutoDetect";
        }
        return enc;
    }
    
    public void setInitialStream(StreamDataObject stream){
        _stream = stream;
    }
    
    /**
     * Reads the factory from the output connector on each call rather than caching it.
     */
    public StreamFactory getStreamFactory(){
        return getOutputConnector().getStreamFactory();
    }
    
    public void setExceptionParam(FlowException e){
        e.setStream(_stream);
    }

    public void setArgument(Mapable params){
        _argumentParams = params;
    }
    
    public VariableList getDefinedArgument(){
        return _argument.getVariables();
    }
    
    /**
     * Start コンポーネントと連動して使用されるコンポーネントのストリームデータのストア方法を指定します。
     * @return TRUE:ファイルストレージを使用します<br>
     */
    public boolean useFileBasedStreams(){
        return _useFileBasedStreams.booleanValue();
    }
    
    
    public boolean isEnableCheckPoint() throws LicenseException {
        // Only the exact string "True" enables checkpoints; any other value, "true" included,
        // leaves them off. When enabled, the enterprise license is checked on every call, so a
        // missing license throws instead of returning.
        boolean res = _checkPoint.strValue().equals("True");
        if(res){
            ALM.check("plan-enterprise");
        }
        return res;
    }


    public String getStatus() {
        // Falls back to the component's own name when the Status property is empty.
        return StringUtil.isEmpty(_statusProperty.strValue()) ? getName() : _statusProperty.strValue();
    }


    public int getMaxRetryCount() {
        // A null property means 0 retries, and "SystemDefault" defers to the engine's checkpoint
        // manager. Anything else is read as an integer, for example "3" gives 3.
        if(_retryCountProperty.isNull()){
            return 0;
        }else{
            if(_retryCountProperty.strValue().equals(RETRY_COUNT_SYSTEM_DEFAULT)){
                return FlowEngine.getCheckPointManager().getDefaultMaxRetryCount();
            }else{
                return _retryCountProperty.getValue().intValue();
            }
        }
    }


    public int getRetryInterval() {
        // Resolved the same way as the retry count: null gives 0, "SystemDefault" comes from the
        // checkpoint manager, and anything else is read as an integer.
        if(_retryIntervalProperty.isNull()){
            return 0;
        }else{
            if(_retryIntervalProperty.strValue().equals(RETRY_INTERVAL_SYSTEM_DEFAULT)){
                return FlowEngine.getCheckPointManager().getDefaultRetryInterval();
            }else{
                return _retryIntervalProperty.getValue().intValue();
            }
        }
    }


    public boolean canOtherServerRetry() {
        return _otherServerRetryProperty.booleanValue();
    }
    
    
    public void setCheckPointStream(StreamDataObject stream){
    }
    
    public void setSkipStore(){        
    }

    protected ComponentCompiler getCompiler() {
        return new StartComponentCompiler(this);
    }
    
    /**
     * Compiles the component through the base compiler, then validates the checkpoint settings of
     * the owning StartComponent before returning the result.
     */
    private class StartComponentCompiler extends ComponentCompiler{
        public StartComponentCompiler(StartComponent c)
        {
            super(c);
        }
        public Component compile(Element el) throws CompileException{
            Component c = super.compile(el);
            try {
                if(((StartComponent)_component).isEnableCheckPoint() ){
                    if(((StartComponent)_component).isTransaction() ){
                        throw new CompileException(2601);
                    }
                    int maxRetryCount = ((StartComponent)_component).getMaxRetryCount();
                    int retryInterval = ((StartComponent)_component).getRetryInterval();
                    // For example, 10 retries at an interval of 30000 give 300000, which is above
                    // 259200, so compilation fails; 0 retries always passes.
                    if(maxRetryCount * retryInterval >  259200) {
                            throw new CompileException(2610);
                    }
                }
            } catch (LicenseException e) {
                // A license failure while reading the checkpoint setting becomes a compile error
                // instead of escaping as a LicenseException.
                throw new CompileException(9003);
            }
            return c;
        }
    }

}
