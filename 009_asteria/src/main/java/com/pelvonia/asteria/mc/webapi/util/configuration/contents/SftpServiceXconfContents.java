/*
 * Gives typed get and set access to SFTP service settings stored as child elements of one root
 * element. Each getter falls back to a fixed default when its child is absent, and setters create
 * missing children in the framework namespace. Installing a server key validates the key file and
 * copies it to the host key file from SftpConfiguration. It then records the key's fingerprint and
 * its encrypted passphrase as children of the root.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.asftp.sftpserver.SftpConfiguration;
import com.pelvonia.asteria.asftp.sftpserver.SshPublicKeyUtil;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.security.aac.IRealm;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.sftp.util.KeyPairAssembler;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.w3c.dom.Element;

public class SftpServiceXconfContents implements ConfigurationConst {
    private static final KeyPairAssembler KEY_ASSEMBLER    = new KeyPairAssembler();
    private static final String           FINGERPRINT_ALGORITHM = "SHA256";
    private Element _root = null;

    public SftpServiceXconfContents(Element elem) {
        _root = elem;        
    }


    // convenient methods
    private String getChildText(String key, String def) {
        // The default is returned only when getChild finds no child named key; an existing child's
        // text is returned even if it is empty.
        Element child = DOMUtil.getChild(_root, key);
        return child == null ? def : DOMUtil.getChildText(child);
    }
    
    private int getChildTextAsInt(String key, int def) throws DataParseException {
        // The default is turned into text and parsed the same way as a stored value. A missing
        // child therefore yields def, while a present child with non-numeric text throws
        // DataParseException naming key.
        return CommonUtils.getIntegerByString(getChildText(key, String.valueOf(def)), key);
    }
    
    private void setChildText(String key, Object value) {
        Element child = DOMUtil.getChild(_root, key);
        if (child == null) {
            child = _root.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", key);
            _root.appendChild(child);
        }
        DOMUtil.setChildText(child, String.valueOf(value));
    }
    
    
    // Public method
    public int getSftpPort() throws DataParseException {
        return getChildTextAsInt("SftpPort", 22);
    }
    public void setSftpPort(int port) {
        setChildText("SftpPort", port);
    }
    public int getIdleTimeOut() throws DataParseException {
        return getChildTextAsInt("IdleTimeout", 300);
    }
    public void setIdleTimeOut(int timeout) {
        setChildText("IdleTimeout", timeout);
    }
    public int getMaxConnectionCount() throws DataParseException {
        return getChildTextAsInt("MaximumConnections", 100);
    }
    public void setMaxConnectionCount(int count) {
        setChildText("MaximumConnections", count);
    }
    public String getDefaultDomainName() {
        return getChildText("DefaultGroup", "/");
    }
    public void setDefaultDomainName(String group) {
        setChildText("DefaultGroup", group);
    }
    public String getAuthenticationType() {
        return getChildText("AuthenticationType", DEFAULT_AUTHENTICATION_TYPE);
    }
    public void setAuthenticationType(String type) {
        setChildText("AuthenticationType", type);
    }
    public String getServerKeyFingerprint() {
        // The stored fingerprint has no algorithm prefix and is returned as "SHA256:" followed by
        // the stored text. An absent or empty value stays empty rather than becoming a bare
        // prefix.
        String value = getChildText("Fingerprint", "");
        if (!StringUtil.isEmpty(value)) {
            value = String.format("%s:%s", FINGERPRINT_ALGORITHM, value);    
        }
        return value;
    }
    
    public void setServerKey(File key, String keyPass) throws IOException {
        KeyPair keyPair;
        try {
            // Restoring the key pair first checks that the file can be read with keyPass before
            // anything is written. An IOException from this step or from the copy is replaced by a
            // single message covering both a bad format and a wrong passphrase.
            keyPair = KEY_ASSEMBLER.restoreKeyPair(key, keyPass);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(SftpConfiguration.getHostKeyFile()))) {
                Files.copy(key.toPath(), os);
            } 
        } catch (IOException e) {
            throw new IOException("Sftp host key format not supported or passphrase incorrect.");
        }
        
        try {
            // The fingerprint comes from the restored public key, not from the file bytes, and
            // uses the same algorithm name that getServerKeyFingerprint puts in front of it.
            String fingerprint = SshPublicKeyUtil.getSshFingerprint(keyPair.getPublic(), FINGERPRINT_ALGORITHM);  
            setChildText("Fingerprint", fingerprint);
        } catch (IOException | GeneralSecurityException e) {
            throw new IOException("Could not process sftp host key", e);
        }
        // A null passphrase is stored as the encryption of an empty string, so the Passphrase
        // child is written by every call that gets this far.
        if (keyPass == null) {
            keyPass = "";
        }
        setChildText("Passphrase", IRealm.encryptString(keyPass));
    }
}
