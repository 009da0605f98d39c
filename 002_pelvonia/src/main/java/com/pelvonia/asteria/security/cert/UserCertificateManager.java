/*
 * Manages one user's certificates in files under that user's home directory, with the passwords
 * kept as attributes of that user through a UserStorePasswordManager that reads the server on
 * every call. Each alias maps to its own key store file named alias plus "my_cert.store", while
 * partner and trusted certificates share one fixed file each.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.util.AACClientManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserCertificateManager extends CertificateManager {
    public UserCertificateManager(User targetUser) {
        this(targetUser, null);
    }

    /**
     * With masterUser null, the password manager writes attributes as targetUser itself; a given
     * master performs the writes against the target's canonical name instead.
     */
    public UserCertificateManager(User targetUser, User masterUser) {
        String home = targetUser.getHomeDirectory();

        // set base directory
        setBaseDir(home);
        setBaseDirAbsolutePath(true);

        // set password manager
        setPasswordManager(new UserStorePasswordManager(targetUser, false, masterUser));
    }

    protected String getKeyStoreFileName(String name) {
        // The alias is a prefix, so "abc" maps to "abcmy_cert.store"; a null name gives
        // "nullmy_cert.store" through string concatenation.
        return name + "my_cert.store";
    }

    /**
     * Every name maps to the same value, whatever is passed.
     */
    public String getAlias(String name) {
        return "type_cert";
    }
    
    /**
     * Reverses getKeyStoreFileName by stripping the suffix from files in the store directory, so
     * "abcmy_cert.store" gives "abc"; if that path is not a directory, the list is empty.
     */
    public List<String> getAliasList() {
        File storePath = new File(getStorePath(""));
        List<String> aliasList = new ArrayList<String>();
        if (storePath.isDirectory()) {
            for (File storeFile: storePath.listFiles()) {
                String fileName = storeFile.getName();
                if (fileName.endsWith("my_cert.store")) {
                    aliasList.add(fileName.substring(0, fileName.length() - "my_cert.store".length()));
                }
            }
        }
        return aliasList;
    }
    
    protected String getPartnerStoreFileName() {
        return "partner_cert.store";
    }

    protected String getTrustedStoreFileName() {
        return "partner_ca.store";
    }

    /**
     * Manual check that logs in a guest user, loads keys and chains for two aliases, and prints
     * the partner and trusted counts; the client is terminated even if a lookup throws.
     */
    public static void main(String[] args) throws Exception {
        PathManager.initialize("c:\\Program Files\\asteria3fdxsnode");

        AACClient aac = AACClientManager.getAACClient();

        try {
            User user = aac.getUser("/", "guest", new Password("guest".toCharArray()));

            UserCertificateManager um = new UserCertificateManager(user);

            System.out.println("private key = " + um.getPrivateKey("test11").getAlgorithm());
            System.out.println("cert = " + um.getCertificate("test11").toString());
            System.out.println("chain = " + um.getCertificateChain("test11").length);

            System.out.println("private key = " + um.getPrivateKey("test22").getAlgorithm());
            System.out.println("cert = " + um.getCertificate("test22").toString());
            System.out.println("chain = " + um.getCertificateChain("test22").length);

            System.out.println("partner = " + um.getAllPartnerCertificates().length);

            System.out.println("trusted = " + um.getTrustedCertificates().length);

        } finally {
            aac.terminate();
        }
    }


}
