/*
 * Exception raised when a user cannot be found, keeping the name that was looked up; its message
 * reads User not found: followed by that name.
 */
package com.pelvonia.asteria.security.aac;

/**
 * 지정된 사용자를 찾을 수 없을 때 발생하는 예외입니다.
 * 
 */
public class UserNotFoundException extends ASecurityException {
    private static final long serialVersionUID = 3397514316861018907L;

    private String _username;
    
    public UserNotFoundException(String username) {
        super("User not found: "+username);
        _username = username;
    }
    
    public String getUsername() {
        return _username;
    }
    
    /**
     * Shows only the name, not the message, so a null name prints as name="null".
     */
    public String toString() {
        return new StringBuilder(64).append("UserNotFoundException{")
            .append("name=").append('"').append(_username).append('"')
            .append('}').toString();
    }
    
}
