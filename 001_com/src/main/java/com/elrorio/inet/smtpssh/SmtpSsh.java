package com.elrorio.inet.smtpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides SSH functionality. Overrides the connect() and disconnect()
 * methods of the Smtp class.
 */
public class SmtpSsh
    extends Smtp {
    private SshParameters sshParameters;
    private IpClientSsh sshClient;

    /**
       * Constructor - Takes the server name as argument.
       *
       * @param hostname Name of the SMTP server.
       */
    public SmtpSsh(String hostname)  {
        super(hostname);
    }


    /**
       * Sets the SSH parameters and hostname.
       *
       * @param      p    SshParameters object.
       * @param      h    hostname
       */
    public SmtpSsh(SshParameters p, String h)  {
        super(h);
        sshParameters = p;
    }

    /**
       * Constructor
       *
       */
    public SmtpSsh() {
       }

    public void connect()
        throws SmtpException {

        try {
            // The tunnel is built from the SSH parameters, host, port and timeout held at this
            // moment, so set them before calling connect.
            sshClient = new IpClientSsh(sshParameters, hostname, port, timeout);

            sshClient.connect();
            // ISO-8859-1 maps each byte to one char, so the byte-level SMTP exchange passes
            // through unchanged.
            smtpIn = new BufferedReader(new InputStreamReader(sshClient.
                getInputStream(), "8859_1"));
            smtpOut = new BufferedOutputStream(sshClient.getOutputStream());
            fireSmtpConnected(hostname);
            // The server greeting must be read before any command is sent.
            readResponse();

            String ip = null;
            // A blank or whitespace-only HELO address counts as unset: the local host name is
            // used, or "localhost" if it cannot be resolved.
            if (heloAddress != null && heloAddress.trim().length() > 0) {
                ip = heloAddress;
            }
            else {
                try {
                    ip = InetAddress.getLocalHost().getHostName();
                }
                catch (UnknownHostException uh) {
                    ip = "localhost";
                }
            }
            // Fall back to HELO when the server rejects EHLO
            try {
                writeCommand(smtpOut, "EHLO " + ip);
                readResponse();
            }
            catch (Exception ez) {
                // Any exception from the EHLO exchange triggers the HELO retry, not only a
                // rejection reply; a failure here ends connect with SmtpException.
                writeCommand(smtpOut, "HELO " + ip);
                readResponse();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SmtpException(e.getMessage(), e);
        }
    }

    /**
       * Disconnect from the SMTP server.
       *
       */
    public void disconnect()
        throws SmtpException {
        synchronized (this) {
            try {
                // A null output stream means no session is open, so QUIT is skipped.
                if (smtpOut != null) {
                    try {
                        writeCommand(smtpOut, "QUIT");
                        readResponse();
                    }
                    finally {
                        smtpOut = null;
                        smtpIn = null;
                        smtpConn = null;
                        sshClient.disconnect();
                    }
                }
            }
            catch (Exception ioe) {
                throw new SmtpException(ioe.getMessage(), ioe);
            }
        }
        // Fired outside the lock, and also when no session was open.
        fireSmtpDisconnected(hostname);

    }

    /**
       * Get SSH parameters.
       *        This method returns current SSH parameters object
       *
       * @return SSH parameters object
       *
       */
    public SshParameters getSshParameters() {
        return sshParameters;
    }

    /**
       * Set SSH parameters.
       *        This method sets current SSH parameters object
       *
       * @param parameters SSH parameters object
       *
       */
    public void setSshParameters(SshParameters parameters) {
        sshParameters = parameters;
    }
}
