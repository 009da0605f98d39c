/*
 * Builds component exceptions whose text comes from the component's own message lookup for a code,
 * and uses that same code as the error code. Each constructor hands zero to three arguments to
 * getMessage with the code, and each has a twin that also passes a state to the parent.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.Component;

/**
 * A ComponentException whose message is looked up from the component by the message code.
 */
public class ComponentExceptionByMessageCode extends ComponentException {

	private static final long serialVersionUID = 5092783116264932583L;

	/**
	 * The message code is used twice: as the lookup key for c.getMessage and as the error code.
	 * Since c is dereferenced inside the super call, a null component fails before the parent
	 * exception exists.
	 */
	public ComponentExceptionByMessageCode(Component c, String messageCode){
		super(c.getMessage(messageCode), messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, int state){
        super(c.getMessage(messageCode), state, messageCode);
    }
    
    /**
     * arg1 is passed to getMessage together with the code, so how it appears in the text is up to
     * the component's lookup.
     */
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1){
		super(c.getMessage(messageCode, arg1), messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1, int state){
        super(c.getMessage(messageCode, arg1), state, messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1, Object arg2){
		super(c.getMessage(messageCode, arg1, arg2), messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1, Object arg2, int state){
        super(c.getMessage(messageCode, arg1, arg2), state, messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1, Object arg2, Object arg3){
		super(c.getMessage(messageCode, arg1, arg2, arg3), messageCode);
    }
    
    public ComponentExceptionByMessageCode(Component c, String messageCode, Object arg1, Object arg2, Object arg3, int state){
        super(c.getMessage(messageCode, arg1, arg2, arg3), state, messageCode);
    }
}
