package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.inet.sftp.util.StatusCode;

/**
 * Exception is thrown if current user has not enough privileges to create or access requested resource.
 *
 */
public class SftpPermissionDeniedException extends RequestException {

	private static final long serialVersionUID = -2367538266753808312L;

	private String _resource;


    public SftpPermissionDeniedException(final String resource) {
        // The code is always SSH_FX_PERMISSION_DENIED. The resource is embedded in the message,
        // and a null resource prints as 'null'.
        super(StatusCode.SSH_FX_PERMISSION_DENIED.code, String.format("Unable to create or access resource '%s'.", resource));
        _resource = resource;
    }


    /**
     * Returns the name of the remote resource.
     */
    public String getResource() {
        return _resource;
    }

}
