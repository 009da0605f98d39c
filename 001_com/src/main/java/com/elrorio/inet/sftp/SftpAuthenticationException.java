package com.elrorio.inet.sftp;

/**
 * An exception is thrown if the user authentication to a server fails.
 *
 */
public class SftpAuthenticationException extends SftpException {

    /**
     * Fixed so serialized instances stay compatible; change it only when the serialized form
     * changes incompatibly.
     */
    private static final long serialVersionUID = 5114292019451265173L;

    private String hostname;
    private String username;


    public SftpAuthenticationException(final String hostname, final String username) {
        super(String.format("Failed to authenticate to host '%s' with user '%s'.", hostname, username));
        this.hostname = hostname;
        this.username = username;
    }
    
    
    public SftpAuthenticationException(final String hostname, final String username, final String errormessage) {
    	// The server or library error text follows the colon. A null errormessage is printed as
    	// "null".
    	super(String.format("Failed to authenticate to host '%s' with user '%s': %s", hostname, username, errormessage));
        this.hostname = hostname;
        this.username = username;
    }


    /**
     * Returns the name of the remote host.
     */
    public String getHostname() {
        return hostname;
    }


    /**
     * Returns the name of the user.
     */
    public String getUsername() {
        return username;
    }
}
