/*
 * Writes a per-component execution trace of a flow into the debug log by rendering Apache Velocity
 * templates, on top of the logging that LogContext provides. Global template paths and the
 * encoding are set through static setters and apply to any flow that does not name its own trace
 * template. init builds one Velocity engine and loads the trace template. It also renders an
 * optional envelope once, printing its head immediately and holding its tail until term. After
 * each component runs, execute and executeLoop render the trace template with a fresh context that
 * holds the request, the variable scopes and the component with its loop status.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.util.velocity.SystemService;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityComponent;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityRequest;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityVariables;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class TraceContext extends LogContext {
    /**
     * Split point in the rendered envelope; no "main" key is put into the context, so Velocity
     * leaves the reference as literal text.
     */
    private static final String MAIN_KEYWORD = "$main";
    
    /**
     * Static and shared by all instances; null means no global trace template, so flows without
     * their own template get no trace.
     */
    private static String _TRACE_TEMPLATE = null;
    private static String _TRACE_ENVELOPE_TEMPLATE = null;
    private static String _TRACE_TEMPLATE_ENCODING = null;
    
    /**
     * Null or empty input is ignored and keeps the previous value; a relative path is resolved
     * against the service path, e.g. "trace.vm" becomes servicePath/trace.vm.
     */
    public static void setTraceEnvelopeTemplate(String v) {
        if(v != null && v.length() > 0) {
            File f = new File(v);
            if(!f.isAbsolute()) {
                f = new File(FlowEngine.getServicePath(), v);
                v = f.toString();
            }
            _TRACE_ENVELOPE_TEMPLATE = v;
        }        
    }
    
    public static void setTraceTemplate(String v) {
        if(v != null && v.length() > 0) {
            File f = new File(v);
            if(!f.isAbsolute()) {
                f = new File(FlowEngine.getServicePath(), v);
                v = f.toString();
            }
            _TRACE_TEMPLATE = v;           
        }        
    }
    
    /**
     * Unlike the path setters, null is stored here as given.
     */
    public static void setTraceTemplateEncoding(String v) {
        _TRACE_TEMPLATE_ENCODING = v;
    }
    
    private Template _template = null;
    private String _envelopeFooter = null;
    
    public TraceContext(FlowWorkInfo info) { super(info); }
    public TraceContext(FlowWorkInfo info, boolean doInheritConnection) { super(info, doInheritConnection); }
    
    /**
     * A flow-level template takes precedence over the global one and is resolved against the
     * project owner's home directory.
     */
    private File getTraceTemplate() {
        String v = getFlow().getTraceTemplate();
        if ( v == null ) {            
            return _TRACE_TEMPLATE == null ? null : new File(_TRACE_TEMPLATE);
        } else {
            return new File(getProjectOwner().getHomeDirectory(), v);
        }        
    }
    
    /**
     * The choice hinges on the flow's trace template, not its envelope: a flow with its own trace
     * template but no envelope gets no envelope, never the global one.
     */
    private File getTraceEnvelopeTemplate() {
        String v = getFlow().getTraceTemplate();
        if ( v == null ) {            
            return _TRACE_ENVELOPE_TEMPLATE == null ? null : new File(_TRACE_ENVELOPE_TEMPLATE);
        } else {
            v = getFlow().getTraceEnvelopeTemplate();
            return v == null ? null : new File(getProjectOwner().getHomeDirectory(), v);
        }
    }
    
    /**
     * Follows the same rule as the template lookup; for flow-level templates a missing encoding
     * defaults to "us-ascii".
     */
    private String getTraceTemplateEncoding() {
        String v = getFlow().getTraceTemplate();
        if(v == null) {          
            return _TRACE_TEMPLATE_ENCODING;
        } else {
            v = getFlow().getTraceTemplateEncoding();
            return v == null ? "us-ascii" : v;
        }
    }
    
    /**
     * The overloads route to LogContext's info; this one uses code 52 with the current component's
     * name.
     */
    public void debugInfo(String m) { info(52, _current.getName(), m); }
    public void debugInfo(int code) { info(code); }
    public void debugInfo(int code, Object o1) { info(code, o1, null, null); }
    public void debugInfo(int code, Object o1, Object o2) { info(code, o1, o2, null); }
    public void debugInfo(int code, Object o1, Object o2, Object o3) { info(code, o1, o2, o3); }
    public void debugInfo(Throwable t) { info("", t); }
    public void debugInfo(String m, Throwable t) { info(m, t); }
    public boolean isDebugInfoEnabled() { return true; }
    
    protected void init() {
        // The isInitialized guard makes repeated calls no-ops.
        if ( isInitialized() ) return;

        super.init();
        
        // Log가 활성화되어 있을 경우에만 Velocity를 수행합니다.
        if ( getDebugLogFile() != null && _template == null ) {
            File template = getTraceTemplate();
            if ( template == null ) return;        
            VelocityEngine engine = new VelocityEngine();
            try {
                // Velocity 로그 출력은 버립니다.
                engine.setProperty("runtime.log.logsystem", new LogSystem() {
                    public void init(RuntimeServices rs) {}
                    public void logVelocityMessage(int level, String message) {}
                    
                });                
                // Only this directory is registered, so the envelope template is also looked up by
                // name in the same directory.
                engine.setProperty("file.resource.loader.path", template.getParent());       // 템플릿 디렉토리 설정
                engine.setProperty("file.resource.loader.cache", Boolean.TRUE);             // 캐쉬 사용
                // With caching on, templates are checked for changes at most every 5 seconds.
                engine.setProperty("file.resource.loader.modificationCheckInterval", "5");  // 5초
                engine.setProperty("velocimacro.library.autoreload", Boolean.TRUE);         // 매크로 자동 reload
                
                engine.init();
                _template = engine.getTemplate(template.getName(), getTraceTemplateEncoding());                
            } catch ( Exception e ) {
                // On failure _template stays null, which turns off per-component tracing, but the
                // envelope below is still attempted with the same engine.
                error(e);
                println(e);                
            }
            
            File envelope = getTraceEnvelopeTemplate();
            if ( envelope == null ) return;
            
            try {
                Template envelopeTemplate = engine.getTemplate(envelope.getName(), getTraceTemplateEncoding());
                VelocityContext vcontext = createVelocityContext();
                String str = getTemplateResult(envelopeTemplate, vcontext);
                // An empty result prints nothing and leaves no footer.
                if ( str == null || str.length() == 0 ) return;
                
                int idx = str.indexOf(MAIN_KEYWORD);
                if ( idx == -1 ) {
                    // $main 키워드가 없으면 전체가 Header가 됩니다. 
                    print(str);
                } else {
                    // E.g. a rendered "<log>$main</log>" prints "<log>" now and keeps "</log>" as
                    // the footer.
                    print(str.substring(0, idx));
                    _envelopeFooter = str.substring(idx + MAIN_KEYWORD.length());
                }                
            } catch ( Exception e ) {
                error(e);
                println(e);                
            }            
        }
    }
    
    protected void term(int connectionMode) {        
        // The footer is null when no envelope was rendered or the envelope had no $main, in which
        // case nothing extra is printed.
        if ( _envelopeFooter != null ) {
            print(_envelopeFooter);            
        }
        super.term(connectionMode);
    }
    
    protected boolean execute(Component c, boolean loopBack) throws FlowException {        
        boolean ret = super.execute(c, loopBack);
        // The boolean result is mapped to loop status 0 for true and 1 for false, so templates get
        // an int as they do from executeLoop.
        processVelocity(c, ret ? 0 : 1);
        return ret;
    }
    
    protected int executeLoop(Component c, boolean loopBack) throws FlowException {        
        int ret = super.executeLoop(c, loopBack);
        // The trace is rendered after the base call, so it reflects the state after the component
        // has run.
        processVelocity(c, ret);
        return ret;        
    }
    
    private void processVelocity(Component c, int loopStatus) {
        if ( _template == null ) return;        
        // A fresh context is built each time, so variable values reflect the moment of rendering.
        VelocityContext vcontext = createVelocityContext();
        vcontext.put("component", new VelocityComponent(c, loopStatus));
        print(getTemplateResult(_template, vcontext));        
    }
    
    private VelocityContext createVelocityContext() {
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("request", new VelocityRequest(getWorkInfo()));
        vcontext.put("flow", new VelocityVariables(getFlowVariables()));
        vcontext.put("project", new VelocityVariables(getProjectVariables()));
        vcontext.put("session", new VelocityVariables(getSessionVariables()));        
        vcontext.put("system", new VelocityVariables(getSystemVariables()));
        vcontext.put("sys", new SystemService(getTraceTemplateEncoding()));
        return vcontext;
    }
    
    private String getTemplateResult(Template template, VelocityContext vcontext) {
        String enc = getTraceTemplateEncoding();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            Writer writer = new OutputStreamWriter(bos, enc);            
            template.merge(vcontext, writer);
            // Closing flushes the writer's buffered characters into bos before its bytes are read.
            writer.close();
            // The bytes are decoded with the same encoding they were written in, which gives back
            // the merged text.
            return new String(bos.toByteArray(), enc);            
        } catch ( Exception e ) {
            // Errors go to both the error log and the trace output, and null is returned to the
            // caller.
            error(e);
            println(e);
            return null;
        }        
    }
}
