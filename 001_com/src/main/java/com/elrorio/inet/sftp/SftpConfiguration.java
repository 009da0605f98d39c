/*
 * Immutable pair of an SshConfiguration, which must not be null, and a subsystemResponseRequired
 * flag. The factories build the pair from SshConfiguration's default client configuration, with or
 * without a software version string, and set the flag to true. toString prints both fields.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.util.Parameters;

public class SftpConfiguration {

    /**
     * The two factories differ only in whether softwareVersion is passed on to
     * SshConfiguration.defaultClientConfiguration.
     */
    public static SftpConfiguration defaultConfiguration(String softwareVersion) {
        return new SftpConfiguration(SshConfiguration.defaultClientConfiguration(softwareVersion), true);
    }

    public static SftpConfiguration defaultConfiguration() {
        return new SftpConfiguration(SshConfiguration.defaultClientConfiguration(), true);
    }

    public final SshConfiguration sshConfiguration;
    public final boolean subsystemResponseRequired;

    public SftpConfiguration(SshConfiguration sshConfiguration, boolean subsystemResponseRequired) {
        Parameters.assertNotNull(sshConfiguration);
        this.sshConfiguration = sshConfiguration;
        this.subsystemResponseRequired = subsystemResponseRequired;
    }

    @Override
    public String toString() {
        return "SftpConfiguration {" +
                "sshConfiguration=" + sshConfiguration +
                ", subsystemResponseRequired=" + subsystemResponseRequired +
                '}';
    }

}
