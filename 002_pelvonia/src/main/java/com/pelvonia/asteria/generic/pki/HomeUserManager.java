/*
 * Manages one user's key material in the keystore folder under that user's home directory: a
 * personal certificate store, a CA store and a partner store, each wrapped in a file-backed store
 * object when the manager is built. Most public methods forward to one of the three store objects
 * and turn any PKIException into an AdminException with a stock message info and the cause
 * attached. Backup copies a store file to a timestamp-prefixed file beside it. Restore copies such
 * a file back after first backing up the current store. getCertList names the personal stores in
 * the folder and skips the backup copies.
 */
package com.pelvonia.asteria.generic.pki;

import com.pelvonia.asteria.generic.admin.AdminException;
import com.pelvonia.asteria.generic.pki.config.ResourceManager;
import com.pelvonia.asteria.pki.CertificateInformation;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.pki.TypeCA;
import com.pelvonia.asteria.pki.TypeCert;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.imime.ByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class HomeUserManager {
    
    /**
     * Personal certificate store. Import, export and the two-password check pass ALIAS_USER_STORE
     * as the alias, while getCertInfo and getCertificateChainInfo take the caller's alias.
     */
    private TypeCert myCert = null;
    
    private TypeCA myCA = null;
    
    /**
     * Partner store: the same store type as myCA, driven through the same calls but on a different
     * file.
     */
    private TypeCA PartnerCA = null;
    
    public static String ALIAS_USER_STORE = "type_cert";
    
    public static int iTYPE_X509 = 1;
    public static int iTYPE_PKCS7 = 2;
    
    public static int iTYPE_CERT = 1;
    public static int iTYPE_CA = 2;
    public static int iTYPE_CERT_AND_CA = 3;
    
    /**
     * Default password that the importCA overloads without a password hand to the CA store.
     */
    public static String CA_PASSWORD = "no-password";
    
    /**
     * Default password that the importPartner overloads without a password hand to the partner
     * store.
     */
    public static String PARTNER_PASSWORD = "no-password";
    
    /**
     * The three store files, kept so backup and restore can copy them; init builds all three in
     * fTargetDir.
     */
    private File fBackupUserStore = null;
    private File fBackupCAStore = null;
    private File fBackupPartnerStore = null;
    
    private File fTargetDir = null;
    
    ResourceManager RM = null;
    
    private static final String RESTORE_CERT = "cert";
    private static final String RESTORE_CA = "ca";
    private static final String RESTORE_Partner = "partner";

    /**
     * With no name, the personal store file is just the user-cert suffix, which getCertList
     * reports as an empty name.
     */
    public HomeUserManager(User user) {
        init(user, "");
    }
    
    public HomeUserManager(User user, String strCertName) {
        init(user, strCertName);
    }
    
    /**
     * Builds the keystore folder path and creates the folder if absent. The personal store file is
     * the cert name followed by the resource manager's user-cert suffix. The CA and partner files
     * have fixed names from the resource manager, so every cert name of the same user shares them.
     */
    private void init(User user, String strCertName) {
        RM = new ResourceManager();
        String strDirPath = user.getHomeDirectory()+ File.separator + "keystore";
        fTargetDir = new File(strDirPath);
        if (!fTargetDir.exists()) fTargetDir.mkdir();

        File fUserStore =  new File(strDirPath + File.separator + strCertName + RM.getUserCert());
        File fCAStore = new File(strDirPath + File.separator + RM.getUserCA());
        File fPartnerStore = new File(strDirPath + File.separator + RM.getUserPartner());
        myCert = new TypeCert(fUserStore);
        myCA = new TypeCA(fCAStore);
        PartnerCA = new TypeCA(fPartnerStore);
        this.fBackupUserStore = fUserStore;
        this.fBackupCAStore   = fCAStore;
        this.fBackupPartnerStore = fPartnerStore;
    }
    
    /**
     * Scans the keystore folder for files whose name contains the user-cert suffix and returns the
     * part before it. For example, "shop" plus the suffix yields "shop", and the bare suffix
     * yields "". Files without the suffix give an index of -1 and are left out.
     */
    public ArrayList<String> getCertList() {
        ArrayList<String> names = new ArrayList<String>();
        File[] fs = this.fTargetDir.listFiles();
        for (int i=0; i<fs.length; i++) {
            if (fs[i].isFile()) {
                String strFileName = fs[i].getName();
                int iStart = strFileName.indexOf(RM.getUserCert());
                // Backup copies start with 17 timestamp digits and a hyphen (see
                // createBackUpFile), so they are skipped even though their names also contain the
                // suffix.
                if (strFileName.matches("\\d{17}-.*")) {
                    continue;
                } else if (iStart >0) {
                    names.add(strFileName.substring(0, iStart));
                } else if (iStart ==0) {
                    names.add("");
                }
            }
        }
        return names;
    }
    
    public boolean exist() {
        return myCert.exist();
    }
    
    public boolean existCA() {
        return myCA.exist();
    }

    public boolean existPartner() {
        return PartnerCA.exist();
    }
    
    /**
     * Like the wrappers below, turns a PKIException into an AdminException built from PKIXMessage
     * info "E", 4000. The exception's message then ends with the cause's message in brackets.
     */
    public boolean existPartner(String _strPassword, String _strAliasName) throws AdminException {
        try {
            return PartnerCA.existAlias(_strPassword, _strAliasName);        
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }  
    }
    
    /**
     * Returns the backup file's name, or an empty string when the store file is missing or the
     * copy fails; restore treats the empty string as failure.
     */
    public String backup() {
        File f = createBackUpFile(fBackupUserStore);
        if (backup(fBackupUserStore, f)) {
            return f.getName();
        } else {
            return ""; 
        }
    }

    public String backupCA() {
        File f = createBackUpFile(fBackupCAStore);
        if (backup(fBackupCAStore, f)) {
            return f.getName();
        } else {
            return "";
        }
    }

    public String backupPartner() {
        File f = createBackUpFile(fBackupPartnerStore);
        if (backup(fBackupPartnerStore, f)) {
            return f.getName();
        } else {
            return "";
        }
    }
    
    /**
     * Names the copy with the pattern yyyyMMddhhmmssSSS and a hyphen before the original name,
     * putting 17 digits before the hyphen, which is the shape getCertList filters out. The copy
     * stays in the same folder, and two calls in the same millisecond produce the same name.
     */
    private File createBackUpFile(File targetFile) {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddhhmmssSSS-");
        String newFileName = SDF.format(date) + targetFile.getName();
        return new File(targetFile.getParentFile(), newFileName);
    }
    
    /**
     * Copies targetFile to backupFile by reading it fully into memory in 2048-byte chunks and
     * writing the bytes out at once, replacing any existing backupFile. Returns false when the
     * source is missing, or when a read or write throws IOException, in which case the stack trace
     * is printed.
     */
    private boolean backup(File targetFile, File backupFile) {
        if (targetFile.exists()) {
            try {
                FileInputStream is = new FileInputStream(targetFile);                   
                int res = 0; 
                byte[] b = new byte[2048];
                ByteBuffer bb = new ByteBuffer();
                // read returns -1 at end of file, which ends the loop; only positive counts are
                // appended, so only bytes actually read are copied.
                while(res != -1) {
                    res = is.read(b);
                    if (res > 0) bb.append(b, 0, res);
                }
                is.close();
                FileOutputStream os = new FileOutputStream(backupFile);
                os.write(bb.toByteArray());
                os.close();
                bb = null;
                b = null;
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
    
    public boolean restore(String strBackupFileName) {
        return restore(RESTORE_CERT, strBackupFileName);
    }
    
    public boolean restoreCA(String strBackupFileName) {
        return restore(RESTORE_CA, strBackupFileName);
    }

    public boolean restorePartner(String strBackupFileName) {
        return restore(RESTORE_Partner, strBackupFileName);
    }
    
    private boolean restore(String strtype, String strBackupFileName) {
        // The three stores share one folder, so the user store's parent serves every restore type.
        // A name such as "../other" resolves outside that folder and is rejected by isInDirectory.
        File f = new File(fBackupUserStore.getParentFile(), strBackupFileName);
        if (!isInDirectory(fBackupUserStore.getParentFile(), f)) {
            return false;
        }
        if (f.exists()) {
            // The current store is backed up first so a restore can itself be undone, then the
            // copy overwrites it.
            if (strtype.equals(RESTORE_CERT)) {
                // A missing current store needs no safety copy. If one exists but cannot be
                // copied, the restore is abandoned before anything is overwritten.
                if (fBackupUserStore.exists() && backup().length() == 0) return false;
                return backup(f, fBackupUserStore);
            } else if (strtype.equals(RESTORE_CA)) {
                if (fBackupCAStore.exists() && backupCA().length() == 0) return false;
                return backup(f, fBackupCAStore);
            } else {
                // Any type other than cert or CA lands here; only the three private constants are
                // passed in.
                if (fBackupPartnerStore.exists() && backupPartner().length() == 0) return false;
                return backup(f, fBackupPartnerStore);
            }
        } else {
            return false;
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".", ".." and links. The trailing separator added to
     * the base keeps a sibling such as keystore2 from passing as inside keystore. A path that
     * cannot be canonicalised counts as outside.
     */
    private boolean isInDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Any PKIException comes back as false, so a wrong password and an unreadable store look the
     * same to the caller.
     */
    public boolean checkPassword(String strKeyStorePassword, String strPrivateKeyPassword) {
        try {
            return myCert.checkPassword(strKeyStorePassword, strPrivateKeyPassword, ALIAS_USER_STORE);
        } catch(PKIException ex) {
            return false;
        }
    }
    
    public boolean checkPassword(String strKeyStorePassword) {
        try {
            return myCert.checkPassword(strKeyStorePassword);
        } catch(PKIException ex) {
            return false;
        }
    }
    
    public void importCAReturn(Object[] _certs, String _strFilePassword, String _strPrivatePassword) throws AdminException {
        try {
            myCert.importCAReturn(_certs, _strFilePassword, _strPrivatePassword, ALIAS_USER_STORE);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    @Deprecated
    public void importServer(File _Fnew, String _strFilePassword, String _strPrivatePassword, String _strPassword) throws AdminException {
        try {
            myCert.importKeyStore(_Fnew, _strFilePassword, _strPrivatePassword, _strPassword, ALIAS_USER_STORE);      
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    /**
     * The extra last argument is passed through to the store's importKeyStore; the deprecated
     * overload above omits it.
     */
    public void importServer(File _Fnew, String _strFilePassword, String _strPrivatePassword, String _strPassword, String _strNewPrivatePassword) throws AdminException {
        try {
            myCert.importKeyStore(_Fnew, _strFilePassword, _strPrivatePassword, _strPassword, ALIAS_USER_STORE, _strNewPrivatePassword);      
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public void exportServer(String _strPassword, File _fOut) throws AdminException {
        try {
            myCert.exportKeyStore(_strPassword, _fOut, ALIAS_USER_STORE);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public void exportServer(String _strPassword, File _fOut, int _iFileType, int _iType, boolean _bComment, int _iOutputCertType) throws AdminException {
         try {
            myCert.exportKeyStoreAny(_strPassword, _fOut, ALIAS_USER_STORE, _iFileType, _iType, _bComment, _iOutputCertType);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public CertificateInformation getCertInfo(String _strPassword, String _strAlias) throws AdminException {
        try {
            return myCert.getCertInfo(_strPassword, _strAlias);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public Vector<CertificateInformation> getCertificateChainInfo(String _strPassword, String _strAlias) throws AdminException {
        try {
            return myCert.getCertificateChainInfo(_strPassword, _strAlias);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public CertificateInformation getCACertInfo(String _strPassword, String _strAlias) throws AdminException {
        try {
            return myCA.getCACertInfo(_strPassword, _strAlias);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    /**
     * The CA and partner lookups use the same store type and calls, differing only in file and
     * password.
     */
    public Enumeration<String> getCACertList(String _strPassword) throws AdminException {
        try {
            return myCA.getCACertList(_strPassword);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public void importCA(File _Fnew, String _strFilePassword, String _strPassword) throws AdminException {
         try {
            myCA.importCA(_Fnew, _strFilePassword, _strPassword);   
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    /**
     * _bAll is forwarded unchanged; the partner imports below always pass false for it.
     */
    public void importCA(File _Fnew, boolean _bAll, String _strPassword) throws AdminException {
        try {
           myCA.importCA(_Fnew, _bAll, _strPassword);   
       } catch(PKIException pkiex) {
           throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
       }
   }
    
    /**
     * Takes the alias first but forwards it last, matching the store's parameter order.
     */
    public void importCA(String _strAliasName, File _Fnew, boolean _bAll, String _strPassword) throws  AdminException {
        try {
           myCA.importCA(_Fnew, _bAll, _strPassword, _strAliasName);   
       } catch(PKIException pkiex) {
           throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
       }
   }
    
    public void importCA(File _Fnew, boolean _bAll) throws AdminException {
        importCA(_Fnew, _bAll, CA_PASSWORD);
    }
    
    public void importCA(String _strAliasName, File _Fnew, boolean _bAll) throws AdminException {
        importCA(_strAliasName, _Fnew, _bAll, CA_PASSWORD);
    }
    
    public void deleteCA(String _strPassword, String _strAlias) throws AdminException {
        try {
            myCA.deleteCA(_strPassword, _strAlias);   
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public int CASize(String _strPassword) throws AdminException {
        try {
            return myCA.CASize(_strPassword);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public CertificateInformation getPartnerCertInfo(String _strPassword, String _strAlias) throws AdminException {
        try {
            return PartnerCA.getCACertInfo(_strPassword, _strAlias);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public Enumeration<String> getPartnerCertList(String _strPassword) throws AdminException {
        try {
            return PartnerCA.getCACertList(_strPassword);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public void importPartner(File _Fnew, String _strFilePassword, String _strPassword) throws AdminException {
        try {
           PartnerCA.importCA(_Fnew, _strFilePassword, _strPassword);
       } catch(PKIException pkiex) {
           throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
       }
    }
    
    /**
     * Returns the string the partner store's importCA yields, unchanged.
     */
    public String importPartner(File _Fnew, String _strPassword) throws AdminException {
        try {
            return PartnerCA.importCA(_Fnew, false, _strPassword);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public String importPartner(String _strAliasName, File _Fnew, String _strPassword) throws AdminException {
        try {
            return PartnerCA.importCA(_Fnew, false, _strPassword, _strAliasName);
       } catch(PKIException pkiex) {
           throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
       }
    }
    
    public String importPartner(File _Fnew) throws AdminException {
        return importPartner(_Fnew, PARTNER_PASSWORD);
    }
    
    public String importPartner(String _strAliasName, File _Fnew) throws AdminException {
        return importPartner(_strAliasName, _Fnew, PARTNER_PASSWORD);
    }
    
    public void deletePartner(String _strPassword, String _strAlias) throws AdminException {
        try {
            PartnerCA.deleteCA(_strPassword, _strAlias);   
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
    
    public int PartnerSize(String _strPassword) throws AdminException {
        try {
            return PartnerCA.CASize(_strPassword);
        } catch(PKIException pkiex) {
            throw new AdminException(PKIXMessage.getInstance().getInfo("E", 4000), pkiex);
        }
    }
}
