/*
 * Holds the SFTP server settings (port, idle timeout, connection limit, default group,
 * authentication type, host key fingerprint and passphrase, DSA support, and disabled cipher and
 * MAC algorithm names), starting from built-in defaults. parse fills the fields from an XML tree
 * rooted at SFTPConfiguration, and build writes them back into a new document; both override hooks
 * of the base Configuration. Most getters first call check, which re-reads the named resource when
 * its last-modified time is newer than the last read, so values can change between calls. Setters
 * write fields directly without that check.
 */
package com.pelvonia.asteria.asftp.sftpserver;

import com.pelvonia.asteria.asftp.UserManagerAdapter;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUserConfig;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;
import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.security.aac.IRealm;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.XmlUtility;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SftpConfiguration extends Configuration implements FtpUserConfig {
    /**
     * Resource name used by both check and read to locate and time-stamp the stored configuration.
     */
    public static final String CONF_RESOURCE_NAME = "FLOW_CONF_SFTP_SERVICE_XCONF";
    public static final String ROOT_ELEMENT = "SFTPConfiguration";
    public static final String PORT = "SftpPort";
    public static final String IDLE_TIMEOUT = "IdleTimeout";
    public static final String MAX_CONNECTIONS = "MaximumConnections";
    public static final String DEFAULT_GROUP = "DefaultGroup";
    public static final String AUTHENTICATION_TYPE = "AuthenticationType";
    public static final String PK_FINGERPRINT = "Fingerprint";
    public static final String PK_PASSPHRASE = "Passphrase";
    public static final String SUPPORT_DSA = "SupportDsa";
    public static final String DISABLED_MAC_ALGORITHMS = "DisabledMacAlgorithms";
    public static final String DISABLED_CIPHER_ALGORITHMS = "DisabledCipherAlgorithms";
    /**
     * Tag of each entry inside the DisabledCipherAlgorithms and DisabledMacAlgorithms containers.
     */
    public static final String ALGORITHM_NAME = "Name";
    public static final int DEFAULT_IDLE_TIMEOUT = 300;
    public static final int DEFAULT_MAX_CONNECTIONS = 100;
    public static final int DEFAULT_SFTP_PORT = 22;
    public static final AuthenticationType DEFAULT_AUTH_TYPE = AuthenticationType.PASSWORD;
    public enum AuthenticationType { PASSWORD, PUBLICKEY, PASSWORDANDKEY };

    /**
     * Host key lives under the data directory as data/keystore/sftpserver.key.
     */
    private static final String HOME_DATA_PATH = PathManager.getDataDirPath() + 
                                                PathManager.separator + "data";
    private static final String HOME_KEYSTORE_PATH = HOME_DATA_PATH + 
                                                PathManager.separator + "keystore";

    private static final String SERVER_KEY_FILE_NAME = "sftpserver.key";

    /**
     * getByName(null) yields a loopback address and may throw UnknownHostException, an
     * IOException, which is why the constructor declares IOException.
     */
    private InetAddress _localhost = InetAddress.getByName(null);
    private int _sftpPort;
    private int _idleTimeout  = DEFAULT_IDLE_TIMEOUT;
    private int _maximumConnections = DEFAULT_MAX_CONNECTIONS;
    private String _defaultGroup = null;
    private AuthenticationType _authenticationType;
    private String _fingerprint;
    private String _passphrase;
    private boolean _supportDsa;
    private List<String> _disabledCipherAlgorithms;
    private List<String> _disabledMacAlgorithms;

    private UserManagerAdapter _userManager = new UserManagerAdapter(this, SftpLogger.instance);
    /**
     * Starting at 0 makes the first check re-read whenever the resource reports any positive
     * modification time.
     */
    private long _lastRead = 0L;

    public static File getHostKeyFile() {
        return new File(HOME_KEYSTORE_PATH, SERVER_KEY_FILE_NAME);
    }
    
    /**
     * Sets defaults: port 22, PASSWORD authentication, empty fingerprint and passphrase, DSA off,
     * and empty algorithm lists.
     */
    SftpConfiguration() throws IOException {
        _sftpPort = DEFAULT_SFTP_PORT;
        _authenticationType = DEFAULT_AUTH_TYPE;
        _fingerprint = "";
        _passphrase = "";
        _supportDsa = false;
        _disabledCipherAlgorithms = new ArrayList<String>();
        _disabledMacAlgorithms = new ArrayList<String>();
    }

    @Override
    protected void build(Document doc) throws ConfigurationBuildException {
        Element root = doc.createElement(ROOT_ELEMENT);
        doc.appendChild(root);
        // All settings are written as direct children of the single root element.
        buildGlobalConfiguration(root);
    }

    private void buildGlobalConfiguration(Element elem) {
        appendValueTag(PORT, Integer.toString(_sftpPort), elem);
        appendValueTag(IDLE_TIMEOUT, Integer.toString(_idleTimeout), elem);
        appendValueTag(MAX_CONNECTIONS, Integer.toString(_maximumConnections), elem);

        // appendValueTag skips null, so DefaultGroup is omitted while it keeps its initial null.
        appendValueTag(DEFAULT_GROUP, _defaultGroup, elem);
        appendValueTag(AUTHENTICATION_TYPE, _authenticationType.toString(), elem);

        appendValueTag(PK_FINGERPRINT, _fingerprint, elem);
        appendValueTag(PK_PASSPHRASE, _passphrase, elem);
        // Only true is written; a missing SupportDsa tag leaves the false default when parsed.
        if (_supportDsa) {
            appendValueTag(SUPPORT_DSA, Boolean.toString(_supportDsa), elem);
        }

        // Empty lists produce no container element at all.
        if (!_disabledCipherAlgorithms.isEmpty()) {
            Element child = XmlUtility.appendChildElement(elem, DISABLED_CIPHER_ALGORITHMS);
            for (String algorithm : _disabledCipherAlgorithms) {
                appendValueTag(ALGORITHM_NAME, algorithm, child);
            }
        }
        if (!_disabledMacAlgorithms.isEmpty()) {
            Element child = XmlUtility.appendChildElement(elem, DISABLED_MAC_ALGORITHMS);
            for (String algorithm : _disabledMacAlgorithms) {
                appendValueTag(ALGORITHM_NAME, algorithm, child);
            }
        }
    }

    /**
     * A null value writes nothing, not even an empty tag.
     */
    private void appendValueTag(String tagName, String value, Element parent) {
        if (value != null) {
            Element child = XmlUtility.appendChildElement(parent, tagName);
            XmlUtility.setText(child, value);
        }
    }

    @Override
    protected boolean parse(Element root) throws ConfigurationParseException {
        try {
            String name = root.getLocalName();
            if (!name.equals(ROOT_ELEMENT)) {
                throw new ConfigurationParseException
                    ("Root element [" + name + "] is invalid");
            }

            NodeList children = root.getChildNodes();
            // With no children every field keeps its current value.
            if (children == null) {
                return true;
            }

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Text and comment nodes between tags are skipped.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                String childName = child.getLocalName();
                String value = XmlUtility.getText((Element)child);
                try {
                    // Tag names are matched case-insensitively, so sftpport also sets the port;
                    // unknown tags are ignored.
                    if (childName.equalsIgnoreCase(PORT)) {
                        _sftpPort = Integer.parseInt(value);
                    } else if (childName.equalsIgnoreCase(IDLE_TIMEOUT)) {
                        _idleTimeout = Integer.parseInt(value);
                    } else if (childName.equalsIgnoreCase(MAX_CONNECTIONS)) {
                        _maximumConnections = Integer.parseInt(value);
                    } else if (childName.equalsIgnoreCase(DEFAULT_GROUP)) {
                        _defaultGroup = value;
                    } else if (childName.equalsIgnoreCase(AUTHENTICATION_TYPE)) {
                        // A missing or unrecognised value falls back to PASSWORD; matching ignores
                        // case, so publickey selects PUBLICKEY.
                        if (value == null) {
                            _authenticationType = AuthenticationType.PASSWORD;
                        } else if (value.equalsIgnoreCase(AuthenticationType.PASSWORDANDKEY.toString())) {
                            _authenticationType = AuthenticationType.PASSWORDANDKEY;
                        } else if (value.equalsIgnoreCase(AuthenticationType.PUBLICKEY.toString())) {
                            _authenticationType = AuthenticationType.PUBLICKEY;
                        } else {
                            _authenticationType = AuthenticationType.PASSWORD;
                        }
                    } else if (childName.equalsIgnoreCase(PK_FINGERPRINT)) {
                        _fingerprint = value;
                    } else if (childName.equalsIgnoreCase(PK_PASSPHRASE)) {
                        // The stored passphrase is run through IRealm.decryptString before being
                        // kept.
                        _passphrase = IRealm.decryptString(value);
                    } else if (childName.equalsIgnoreCase(SUPPORT_DSA)) {
                        _supportDsa = Boolean.parseBoolean(value);
                    } else if (childName.equalsIgnoreCase(DISABLED_CIPHER_ALGORITHMS)) {
                        parseAlgorithmChildNodes(child, true);
                    } else if (childName.equalsIgnoreCase(DISABLED_MAC_ALGORITHMS)) {
                        parseAlgorithmChildNodes(child, false);
                    }
                } catch (NumberFormatException e) { }
            }
            return true;
        } catch (Exception e) {
            // Any other failure, including the invalid-root exception above, is rewrapped with the
            // original exception text.
            throw new ConfigurationParseException
                ("SFtpConfiguration.parse() caught exception : " + e.toString());
        }

    }

    public int getPort() {
        check();
        return _sftpPort;
    }

    public String getServerAddress() {
        check();
        // Returns the host name of the loopback address resolved at construction, not an external
        // interface.
        return _localhost.getHostName();
    }

    public int getIdleTimeout() {
        check();
        return _idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        _idleTimeout = idleTimeout;
    }

    public int getMaximumConnections() {
        check();
        return _maximumConnections;
    }

    public void setMaximumConnections(int maximumConnections) {
        _maximumConnections = maximumConnections;
    }

    @Override
    public UserManager getUserManager() {
        return _userManager;
    }

    @Override
    public String getAnonymousHome() {
        // Empty string for both anonymous home and virtual root; neither calls check.
        return "";
    }

    @Override
    public String getDefaultGroup() {
        check();
        return _defaultGroup;
    }

    @Override
    public String getVirtualRootDirectoryName() {
        return "";
    }

    public void setAuthenticationType(AuthenticationType authType) {
        _authenticationType = authType;
    }

    public AuthenticationType getAuthenticationType() {
        check();
        return _authenticationType;
    }

    public String getHostKeyPassphrase() {
        check();
        return _passphrase;
    }

    public boolean supportDsa() {
        check();
        return _supportDsa;
    }

    public List<String> getDisabledCipherAlgorithms() {
        // The live list is returned, so callers see the same list that later parses append to.
        check();
        return _disabledCipherAlgorithms;
    }

    public List<String> getDisabledMacAlgorithms() {
        check();
        return _disabledMacAlgorithms;
    }

    public void dispose() {
        // Releases the user manager created with this configuration.
        if (_userManager != null) {
            _userManager.dispose();
        }
    }

    // Re-reads the configuration when the resource has changed since the last read.
    private void check() {
        // A change is detected only when the resource time is strictly later than the last
        // recorded read.
        long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
        if (lastModified > _lastRead) {
            // The boolean result is ignored, so a failed read still advances _lastRead and is not
            // retried until the resource changes again.
            read();
            // The time is fetched again after reading so the recorded value reflects the resource
            // as just read.
            _lastRead = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
        }
    }

    /**
     * Loads the named resource through the inherited read; a ConfigurationException is logged and
     * reported as false rather than thrown.
     */
    public boolean read() {
        try {
            read(CONF_RESOURCE_NAME);
        } catch (ConfigurationException e) {
            e.log();
            return false;
        }

        return true;
    }

    /**
     * The cipher flag picks the target list: true for ciphers, false for MACs; entries are
     * appended without clearing earlier ones.
     */
    private void parseAlgorithmChildNodes(Node element, boolean cipher) {
        NodeList children = element.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                String childName = child.getLocalName();
                String value = XmlUtility.getText((Element)child);
                // Only Name tags with non-empty text are kept; other tags and blank names are
                // dropped.
                if (!StringUtil.isEmpty(value) && childName.equalsIgnoreCase(ALGORITHM_NAME)) {
                    if (cipher) {
                        _disabledCipherAlgorithms.add(value);
                    } else {
                        _disabledMacAlgorithms.add(value);
                    }
                }
            }
        }
    }

}
