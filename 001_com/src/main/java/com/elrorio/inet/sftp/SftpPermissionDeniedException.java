/*
 * Reports an SFTP permission-denied failure: the constructor passes SSH_FX_PERMISSION_DENIED and a
 * message naming the resource to RequestException, and keeps the resource for getResource.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.v3.messages.StatusCode;
import com.elrorio.util.SuppressObfuscation;

/**
 * SFTP permission denied exception.
 */
@SuppressObfuscation
public class SftpPermissionDeniedException extends RequestException {

    private String resource;

    public SftpPermissionDeniedException(String resource) {
        super(StatusCode.SSH_FX_PERMISSION_DENIED.code, String.format("Unable to create or access resource '%s'.", resource));
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }
}
