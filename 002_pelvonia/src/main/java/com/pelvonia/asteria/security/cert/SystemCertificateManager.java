package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.User;

import java.io.File;

public abstract class SystemCertificateManager extends CertificateManager {
    
    /**
     * The user is not used. Stores live under "data" inside the data directory, as an absolute
     * path.
     */
    public SystemCertificateManager(User user) throws CertificateException {

        // set base directory
        String dataDir = new File(PathManager.getDataDirPath(), "data").getAbsolutePath();
        setBaseDir(dataDir);
        setBaseDirAbsolutePath(true);
    }

    /**
     * <P> Returns the given name, or the password manager's default name when none is given.<BR></P>
     */
    public String getAlias(String name) {
         // May still return null when the password manager has no default name.
         if (name == null) {
             name = this.getPasswordManager().getDefaultName();
         }
        return name;
    }
}
