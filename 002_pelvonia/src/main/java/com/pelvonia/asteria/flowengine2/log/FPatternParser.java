/*
 * Extends the base pattern parser with seven conversion letters for flow execution details: p
 * project, f flow, c current component, o project owner, u executing user, s session id and r
 * request id. Each letter yields a converter that reads its value from the ExecuteContext carried
 * by an FLoggingEvent. All other letters go to the parent parser. For any event that is not an
 * FLoggingEvent, these converters return null.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.log.APatternParser;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.log.helpers.FormattingInfo;
import com.pelvonia.log.helpers.PatternConverter;
import com.pelvonia.log.spi.LoggingEvent;

public class FPatternParser extends APatternParser {

    public FPatternParser(String pattern) {
        super(pattern);
    }

    /**
     * Runs when a conversion letter ends. The letters handled here take precedence over any
     * meaning the parent gives them. Each case empties the accumulated literal buffer so the next
     * literal segment starts fresh, then registers its converter.
     */
    public void finalizeConverter(char conversionChar) {
        PatternConverter pc = null;
        switch(conversionChar) {
        case 'p':
            pc = new ProjectPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'f':
            pc = new FlowPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'c':
            pc = new ComponentPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'o':
            pc = new ProjectOwnerPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'u':
            pc = new ExecuteUserPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 's':
            pc = new SessionIdPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'r':
            pc = new RequestIdPatternConverter(formattingInfo);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        default:
            super.finalizeConverter(conversionChar);
        }
    }

    /**
     * Base for the flow converters. It routes FLoggingEvent instances to the typed convert method
     * and returns null for every other event type.
     */
    private abstract static class FPatternConverter extends PatternConverter {
        public FPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(LoggingEvent event) {
            if (event instanceof FLoggingEvent) {
                return convert((FLoggingEvent) event);
            } else {
                return null;
            }
        }
        public abstract String convert(FLoggingEvent event);
    }

    private static class ProjectPatternConverter extends FPatternConverter {
        public ProjectPatternConverter(FormattingInfo f) {
            super(f);
        }

        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            return c.getProjectName();
        }
    }

    private static class FlowPatternConverter extends FPatternConverter {
        public FlowPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            return c.getFlowName();
        }
    }

    private static class ComponentPatternConverter extends FPatternConverter {
        public ComponentPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            Component current = c.getCurrentComponent();
            // Null when the context has no current component.
            return (current != null) ? current.getName() : null;
        }
    }

    private static class ProjectOwnerPatternConverter extends FPatternConverter {
        public ProjectOwnerPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            User user = c.getProjectOwner();
            // Canonical name of the project owner, or null when the context reports none.
            return (user != null) ? user.getCanonicalName() : null;
        }
    }

    private static class ExecuteUserPatternConverter extends FPatternConverter {
        public ExecuteUserPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            User user = c.getUser();
            // Canonical name of the executing user, or null when the context has no user.
            return (user != null) ? user.getCanonicalName() : null;
        }
    }

    private static class SessionIdPatternConverter extends FPatternConverter {
        public SessionIdPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            // The session is dereferenced without a null check, so the context must have one
            // whenever %s is used.
            return c.getSession().getSessionId();
        }
    }

    private static class RequestIdPatternConverter extends FPatternConverter {
        public RequestIdPatternConverter(FormattingInfo f) {
            super(f);
        }
        public String convert(FLoggingEvent event) {
            ExecuteContext c = event.getExecuteContext();
            // The work info is dereferenced without a null check, so %r needs a context that has
            // work info.
            return c.getWorkInfo().getRequestId();
        }
    }
}
